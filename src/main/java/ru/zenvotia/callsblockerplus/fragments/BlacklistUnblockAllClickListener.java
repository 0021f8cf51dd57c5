/*
 * Keeps the Blacklist fragment given at construction and passes it, with the clicked view, to the
 * fragment's static unblock-all handler on every click.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.view.View;

/**
 * Forwards clicks to Blacklist.onUnblockAllButton together with the captured fragment.
 */
public final class BlacklistUnblockAllClickListener implements View.OnClickListener {
    public final Blacklist blacklist;

    public BlacklistUnblockAllClickListener(Blacklist blacklist) {
        this.blacklist = blacklist;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Blacklist.onUnblockAllButton(this.blacklist, view);
    }
}
