package ru.zenvotia.callsblockerplus.fragments;

import android.content.DialogInterface;

/**
 * Cancel listener for the move-to-group picker; it only dismisses and leaves the record unchanged.
 */
class CancelDialogListener implements DialogInterface.OnClickListener {
    final BlacklistGroupClickListener this$1;

    CancelDialogListener(BlacklistGroupClickListener this$1) {
        this.this$1 = this$1;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
