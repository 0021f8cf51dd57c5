/*
 * Holds the Logs fragment from construction, because the static handler it calls needs that
 * fragment as well as the dialog and the pressed button's index.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.content.DialogInterface;

/**
 * Passes the captured Logs instance, the dialog and the button index to Logs.disableLogFromDialog.
 */
public final class LogsDisableLogConfirmListener implements DialogInterface.OnClickListener {
    public final Logs logs;

    public LogsDisableLogConfirmListener(Logs logs) {
        this.logs = logs;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Logs.disableLogFromDialog(this.logs, dialogInterface, i);
    }
}
