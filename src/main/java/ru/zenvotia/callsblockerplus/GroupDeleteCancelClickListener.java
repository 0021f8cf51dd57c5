/*
 * One instance can serve any number of dialogs, and the button index reaches the handler
 * unchanged.
 */
package ru.zenvotia.callsblockerplus;

import android.content.DialogInterface;

/**
 * Holds no state, and every click goes to GroupActivity.onDialogDismiss.
 */
public final class GroupDeleteCancelClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GroupActivity.onDialogDismiss(dialog, which);
    }
}
