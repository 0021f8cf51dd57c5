/*
 * Binds a Blacklist fragment to a View click: the constructor stores it once, and each click
 * passes it with the tapped view to a static method of Blacklist.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.view.View;

/**
 * Forwards clicks to Blacklist.onScheduleButtonClick with the captured fragment and the clicked
 * view.
 */
public final class BlacklistScheduleClickListener implements View.OnClickListener {
    public final Blacklist blacklist;

    public BlacklistScheduleClickListener(Blacklist blacklist) {
        this.blacklist = blacklist;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Blacklist.onScheduleButtonClick(this.blacklist, view);
    }
}
