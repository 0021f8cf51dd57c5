/*
 * Bridges a View click to the fragment's static add handler. The fragment is fixed at
 * construction, so each listener serves one fragment instance.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.view.View;

/**
 * Forwards clicks to Blacklist.onAddButtonClick together with the captured fragment.
 */
public final class BlacklistAddFabClickListener implements View.OnClickListener {
    public final Blacklist blacklist;

    public BlacklistAddFabClickListener(Blacklist blacklist) {
        this.blacklist = blacklist;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Blacklist.onAddButtonClick(this.blacklist, view);
    }
}
