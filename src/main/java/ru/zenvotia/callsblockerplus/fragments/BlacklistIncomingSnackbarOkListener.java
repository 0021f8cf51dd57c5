/*
 * View click adapter that binds one Blacklist fragment to the static dismiss handler and passes
 * the clicked view along untouched.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.view.View;

/**
 * Forwards clicks to Blacklist.onDismissIncomingButton with the captured fragment and the clicked
 * view.
 */
public final class BlacklistIncomingSnackbarOkListener implements View.OnClickListener {
    public final Blacklist blacklist;

    public BlacklistIncomingSnackbarOkListener(Blacklist blacklist) {
        this.blacklist = blacklist;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Blacklist.onDismissIncomingButton(this.blacklist, view);
    }
}
