/*
 * View click adapter that binds one Blacklist fragment to a static close handler and passes the
 * clicked view along unchanged.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.view.View;

/**
 * Forwards clicks to Blacklist.onEnergySnackbarDismissClick with the captured fragment and the clicked
 * view.
 */
public final class BlacklistEnergySnackbarCloseListener implements View.OnClickListener {
    public final Blacklist blacklist;

    public BlacklistEnergySnackbarCloseListener(Blacklist blacklist) {
        this.blacklist = blacklist;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Blacklist.onEnergySnackbarDismissClick(this.blacklist, view);
    }
}
