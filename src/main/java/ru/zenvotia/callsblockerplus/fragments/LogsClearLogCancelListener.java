/*
 * Dialog button listener with no state: whatever button index the dialog reports is passed
 * unchanged, with the dialog, to a static Logs method.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.content.DialogInterface;

/**
 * Stateless; passes the dialog and button index to Logs.dismissDialogFromButton.
 */
public final class LogsClearLogCancelListener implements DialogInterface.OnClickListener {
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Logs.dismissDialogFromButton(dialogInterface, i);
    }
}
