/*
 * With no fields, one instance can be shared between dialogs; the dialog and button index reach
 * forwardDismissPrompt unchanged.
 */
package ru.zenvotia.callsblockerplus;

import android.content.DialogInterface;

/**
 * Holds no state, and every click goes to SettingsActivity.forwardDismissPrompt.
 */
public final class SettingsRestoreCancelListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SettingsActivity.forwardDismissPrompt(dialog, which);
    }
}
