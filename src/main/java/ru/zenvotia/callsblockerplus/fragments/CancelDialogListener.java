/*
 * Dialog button listener that dismisses its dialog on a click, whichever button index it receives.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    final BlacklistRecordOptionsListener optionsListener;

    CancelDialogListener(BlacklistRecordOptionsListener optionsListener) {
        this.optionsListener = optionsListener;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        // The dismiss call is the only action; the options listener is left untouched.
        dialogInterface.dismiss();
    }
}
