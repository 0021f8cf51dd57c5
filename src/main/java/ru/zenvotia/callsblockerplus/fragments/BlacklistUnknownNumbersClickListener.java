/*
 * Keeps one Blacklist fragment, given at construction, and on every click calls the static handler
 * for unknown numbers with that fragment and the clicked view.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.view.View;

/**
 * Forwards clicks to Blacklist.onUnknownNumbersClick with the captured fragment and the clicked
 * view.
 */
public final class BlacklistUnknownNumbersClickListener implements View.OnClickListener {
    public final Blacklist blacklist;

    public BlacklistUnknownNumbersClickListener(Blacklist blacklist) {
        this.blacklist = blacklist;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Blacklist.onUnknownNumbersClick(this.blacklist, view);
    }
}
