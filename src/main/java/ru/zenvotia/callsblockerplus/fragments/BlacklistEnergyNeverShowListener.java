/*
 * Dialog button adapter with no fields whose only job is to call one static Blacklist method, so
 * any number of dialogs can share it.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.content.DialogInterface;

/**
 * Stateless; hands the dialog and button index to Blacklist.onNeverShowEnergyButton.
 */
public final class BlacklistEnergyNeverShowListener implements DialogInterface.OnClickListener {
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Blacklist.onNeverShowEnergyButton(dialogInterface, i);
    }
}
