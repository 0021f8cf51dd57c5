/*
 * View click adapter that binds one Blacklist fragment to the static full-block-off handler and
 * passes the clicked view through unchanged.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.view.View;

/**
 * Forwards clicks to Blacklist.onFullBlockOffButton together with the captured fragment.
 */
public final class BlacklistFullBlockOffClickListener implements View.OnClickListener {
    public final Blacklist blacklist;

    public BlacklistFullBlockOffClickListener(Blacklist blacklist) {
        this.blacklist = blacklist;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Blacklist.onFullBlockOffButton(this.blacklist, view);
    }
}
