/*
 * Button listener bound to one Logs instance; a click passes that instance, the dialog and the
 * button index to the static Logs.clearLogFromDialog.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.content.DialogInterface;

public final class LogsDeleteDialogListener implements DialogInterface.OnClickListener {
    public final Logs logs;

    public LogsDeleteDialogListener(Logs logs) {
        this.logs = logs;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The Logs reference is passed explicitly because clearLogFromDialog is static.
        Logs.clearLogFromDialog(this.logs, dialogInterface, i);
    }
}
