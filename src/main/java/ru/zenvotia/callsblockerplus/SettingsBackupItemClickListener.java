/*
 * Forwards a dialog click, with its which index, to SettingsActivity.forwardRestoreWarning
 * alongside the values kept at construction.
 */
package ru.zenvotia.callsblockerplus;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Keeps the activity, the context and the list given at construction. The list is held by
 * reference, and all three are passed to forwardRestoreWarning on click.
 */
public final class SettingsBackupItemClickListener implements DialogInterface.OnClickListener {

    public final Activity activity;
    public final Context context;
    public final ArrayList<String> pathsList;

    /**
     * No argument is checked for null here; any null reaches forwardRestoreWarning as is.
     */
    public SettingsBackupItemClickListener(Activity activity, Context context, ArrayList<String> pathsList) {
        this.activity = activity;
        this.context = context;
        this.pathsList = pathsList;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SettingsActivity.forwardRestoreWarning(activity, context, pathsList, dialog, which);
    }
}
