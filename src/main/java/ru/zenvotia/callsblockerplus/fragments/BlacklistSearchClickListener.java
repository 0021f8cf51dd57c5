package ru.zenvotia.callsblockerplus.fragments;

import android.view.View;

/**
 * Forwards clicks to Blacklist.onScheduleButtonClick with the captured fragment and the clicked
 * view.
 */
public final class BlacklistSearchClickListener implements View.OnClickListener {
    public final Blacklist blacklist;

    public BlacklistSearchClickListener(Blacklist blacklist) {
        this.blacklist = blacklist;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Blacklist.onScheduleButtonClick(this.blacklist, view);
    }
}
