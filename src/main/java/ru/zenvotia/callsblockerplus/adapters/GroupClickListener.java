package ru.zenvotia.callsblockerplus.adapters;

import android.view.View;

/**
 * Attached to a group row. It forwards the values bound with the row to
 * BlacklistAdapter.handleGroupClick (flip flag false).
 */
public final class GroupClickListener implements View.OnClickListener {
    public final BlacklistAdapter adapter;
    public final String profName;
    public final int position;
    public final long id;
    public final String sch;
    public final String schFrom;
    public final String schTill;
    public final String number;
    public final boolean notBlocked;

    public GroupClickListener(BlacklistAdapter adapter, String profName, int position, long id, String sch, String schFrom, String schTill, String number, boolean notBlocked) {
        this.adapter = adapter;
        this.profName = profName;
        this.position = position;
        this.id = id;
        this.sch = sch;
        this.schFrom = schFrom;
        this.schTill = schTill;
        this.number = number;
        this.notBlocked = notBlocked;
    }

    @Override
    public final void onClick(View v) {
        BlacklistAdapter.handleGroupClick(adapter, profName, position, id, sch, schFrom, schTill, number, notBlocked, v);
    }
}
