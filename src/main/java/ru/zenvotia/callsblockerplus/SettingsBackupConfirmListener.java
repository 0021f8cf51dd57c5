/*
 * Carries a backup outcome and its file details from the point where a dialog is built to the
 * moment its button is pressed. It then hands all of them to the static
 * SettingsActivity.forwardBackupConfirm.
 */
package ru.zenvotia.callsblockerplus;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Keeps the values captured when the dialog was built and hands them to forwardBackupConfirm,
 * together with the dialog and the button.
 */
public final class SettingsBackupConfirmListener implements DialogInterface.OnClickListener {

    /**
     * Fixed at construction, so the click always reports the outcome known when the dialog was
     * built, never a later one.
     */
    public final boolean success;
    public final String fileName;
    public final String pathName;
    /**
     * Both a Context and an Activity are kept; they are separate arguments and need not be the
     * same object.
     */
    public final Context context;
    public final String backupDatabasePath;
    public final Activity activity;

    public SettingsBackupConfirmListener(boolean success, String fileName, String pathName, Context context, String backupDatabasePath, Activity activity) {
        this.success = success;
        this.fileName = fileName;
        this.pathName = pathName;
        this.context = context;
        this.backupDatabasePath = backupDatabasePath;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The argument order must match forwardBackupConfirm. fileName, pathName and
        // backupDatabasePath are all Strings, so a swap would still compile.
        SettingsActivity.forwardBackupConfirm(success, fileName, pathName, context, backupDatabasePath, activity, dialog, which);
    }
}
