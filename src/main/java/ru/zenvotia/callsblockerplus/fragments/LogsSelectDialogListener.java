package ru.zenvotia.callsblockerplus.fragments;

import android.content.DialogInterface;

/**
 * Passes the captured Logs instance, the dialog and the button index to Logs.disableLogFromDialog.
 */
public final class LogsSelectDialogListener implements DialogInterface.OnClickListener {
    public final Logs logs;

    public LogsSelectDialogListener(Logs logs) {
        this.logs = logs;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Logs.disableLogFromDialog(this.logs, dialogInterface, i);
    }
}
