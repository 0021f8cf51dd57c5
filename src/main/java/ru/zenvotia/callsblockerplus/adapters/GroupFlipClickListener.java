package ru.zenvotia.callsblockerplus.adapters;

import android.view.View;

/**
 * Attached to a group's flip icon. It forwards the values bound with the row to
 * BlacklistAdapter.handleGroupClickFlip (flip flag true).
 */
public final class GroupFlipClickListener implements View.OnClickListener {
    public final BlacklistAdapter adapter;
    public final String profName;
    public final int position;
    public final long id;
    public final String sch;
    public final String schFrom;
    public final String schTill;
    public final String number;
    public final boolean notBlocked;
    public final BlacklistAdapter.GroupAndItemViewHolder holder;

    public GroupFlipClickListener(BlacklistAdapter adapter, String profName, int position, long id, String sch, String schFrom, String schTill, String number, boolean notBlocked, BlacklistAdapter.GroupAndItemViewHolder holder) {
        this.adapter = adapter;
        this.profName = profName;
        this.position = position;
        this.id = id;
        this.sch = sch;
        this.schFrom = schFrom;
        this.schTill = schTill;
        this.number = number;
        this.notBlocked = notBlocked;
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        BlacklistAdapter.handleGroupClickFlip(adapter, profName, position, id, sch, schFrom, schTill, number, notBlocked, holder, v);
    }
}
