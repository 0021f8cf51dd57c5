/*
 * Dialog button adapter that stores nothing, so any dialog can share one instance to reach the
 * static cancel handler.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.content.DialogInterface;

/**
 * Stateless; passes the dialog and button index to Blacklist.onCancelClick.
 */
public final class BlacklistEnergyDialogCancelListener implements DialogInterface.OnClickListener {
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Blacklist.onCancelClick(dialogInterface, i);
    }
}
