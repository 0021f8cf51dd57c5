/*
 * With no fields, one instance can be shared across dialogs; the dialog and button index reach
 * forwardDismissDialog unchanged.
 */
package ru.zenvotia.callsblockerplus;

import android.content.DialogInterface;

/**
 * Holds no state, and every click goes to SettingsActivity.forwardDismissDialog.
 */
public final class SettingsBackupCancelListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SettingsActivity.forwardDismissDialog(dialog, which);
    }
}
