/*
 * Dialog button handler that simply closes its dialog whenever any button is pressed, whatever
 * button index it receives.
 */
package ru.zenvotia.callsblockerplus.adapters;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final BlacklistGroupMenuClickListener listener;

    DismissClickListener(final BlacklistGroupMenuClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
