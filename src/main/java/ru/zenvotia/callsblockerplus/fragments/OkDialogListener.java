package ru.zenvotia.callsblockerplus.fragments;

import android.content.DialogInterface;

/**
 * OK listener for the common-schedule notice; it only dismisses and never uses optionsListener.
 */
class OkDialogListener implements DialogInterface.OnClickListener {
    final BlacklistRecordOptionsListener optionsListener;

    OkDialogListener(BlacklistRecordOptionsListener optionsListener) {
        this.optionsListener = optionsListener;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
