/*
 * With no fields, a single instance can be shared, and the dialog and button index reach
 * onInfoDismiss unchanged.
 */
package ru.zenvotia.callsblockerplus;

import android.content.DialogInterface;

/**
 * Holds no state, and every click goes to GroupActivity.onInfoDismiss.
 */
public final class GroupItemMenuCancelClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GroupActivity.onInfoDismiss(dialog, which);
    }
}
