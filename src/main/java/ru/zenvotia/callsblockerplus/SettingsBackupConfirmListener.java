package ru.zenvotia.callsblockerplus;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Keeps the values captured when the dialog was built and hands them to forwardBackupConfirm,
 * together with the dialog and the button.
 */
public final class SettingsBackupConfirmListener implements DialogInterface.OnClickListener {

    public final boolean flag;
    public final String text1;
    public final String text2;
    public final Context context;
    public final String text3;
    public final Activity activity;

    public SettingsBackupConfirmListener(boolean flag, String text1, String text2, Context context, String text3, Activity activity) {
        this.flag = flag;
        this.text1 = text1;
        this.text2 = text2;
        this.context = context;
        this.text3 = text3;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The argument order must match forwardBackupConfirm. text1, text2 and text3 are all
        // Strings, so a swap would still compile.
        SettingsActivity.forwardBackupConfirm(flag, text1, text2, context, text3, activity, dialog, which);
    }
}
