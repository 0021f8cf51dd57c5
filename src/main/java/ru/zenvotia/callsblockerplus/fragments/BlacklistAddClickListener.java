package ru.zenvotia.callsblockerplus.fragments;

import android.view.View;

/**
 * Forwards clicks to Blacklist.onUnknownNumbersClick with the captured fragment and the clicked
 * view.
 */
public final class BlacklistAddClickListener implements View.OnClickListener {
    public final Blacklist blacklist;

    public BlacklistAddClickListener(Blacklist blacklist) {
        this.blacklist = blacklist;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Blacklist.onUnknownNumbersClick(this.blacklist, view);
    }
}
