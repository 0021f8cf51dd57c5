/*
 * Forwards a dialog button press to the static GroupActivity.onDeleteGroupConfirm, paired with the
 * activity captured at construction. The listener itself makes no decision about which button was
 * pressed.
 */
package ru.zenvotia.callsblockerplus;

import android.content.DialogInterface;

public final class GroupDeleteConfirmClickListener implements DialogInterface.OnClickListener {

    public final GroupActivity groupActivity;

    public GroupDeleteConfirmClickListener(GroupActivity groupActivity) {
        this.groupActivity = groupActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Passes the stored activity, the dialog and the chosen button to
        // GroupActivity.onDeleteGroupConfirm.
        GroupActivity.onDeleteGroupConfirm(groupActivity, dialog, which);
    }
}
