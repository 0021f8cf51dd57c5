/*
 * Forwards a dialog click to the static SettingsActivity.forwardChooseBackup, adding the Activity
 * captured at construction; the button index passes through unchanged.
 */
package ru.zenvotia.callsblockerplus;

import android.app.Activity;
import android.content.DialogInterface;

public final class SettingsChooseAnotherBackupListener implements DialogInterface.OnClickListener {

    public final Activity activity;

    public SettingsChooseAnotherBackupListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SettingsActivity.forwardChooseBackup(activity, dialog, which);
    }
}
