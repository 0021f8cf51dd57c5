/*
 * Dialog button adapter that adds the fragment and the context given at construction to each press
 * before calling the static handler. Both stay referenced for as long as the dialog holds this
 * listener.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Passes the fragment, the captured context, the dialog and the button index to
 * Blacklist.onBatteryDialogPositive. The context is fixed when the listener is built.
 */
public final class BlacklistEnergyExemptionListener implements DialogInterface.OnClickListener {
    public final Blacklist blacklist;
    public final Context context;

    public BlacklistEnergyExemptionListener(Blacklist blacklist, Context context) {
        this.blacklist = blacklist;
        this.context = context;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Blacklist.onBatteryDialogPositive(this.blacklist, this.context, dialogInterface, i);
    }
}
