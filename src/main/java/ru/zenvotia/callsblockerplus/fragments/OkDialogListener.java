package ru.zenvotia.callsblockerplus.fragments;

import android.content.DialogInterface;

/**
 * OK listener for the common-schedule notice; it only dismisses and never uses this$1.
 */
class OkDialogListener implements DialogInterface.OnClickListener {
    final BlacklistGroupClickListener this$1;

    OkDialogListener(BlacklistGroupClickListener this$1) {
        this.this$1 = this$1;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
