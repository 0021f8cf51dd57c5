/*
 * With no fields, a single instance can be reused; the dialog and the pressed button index pass to
 * forwardDismissAlert unchanged.
 */
package ru.zenvotia.callsblockerplus;

import android.content.DialogInterface;

/**
 * Holds no state, and every click goes to SettingsActivity.forwardDismissAlert.
 */
public final class SettingsBackupListCancelListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SettingsActivity.forwardDismissAlert(dialog, which);
    }
}
