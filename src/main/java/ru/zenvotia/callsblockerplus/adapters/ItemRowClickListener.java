package ru.zenvotia.callsblockerplus.adapters;

import android.view.View;

/**
 * Attached to a record's row. It forwards the values bound with the row to
 * BlacklistAdapter.handleItemClick (flip flag false).
 */
public final class ItemRowClickListener implements View.OnClickListener {
    public final BlacklistAdapter adapter;
    public final int position;
    public final long id;
    public final String number;
    public final String name;
    public final String sch;
    public final String schFrom;
    public final String schTill;
    public final boolean notBlocked;
    public final BlacklistAdapter.GroupAndItemViewHolder holder;

    public ItemRowClickListener(BlacklistAdapter adapter, int position, long id, String number, String name, String sch, String schFrom, String schTill, boolean notBlocked, BlacklistAdapter.GroupAndItemViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.id = id;
        this.number = number;
        this.name = name;
        this.sch = sch;
        this.schFrom = schFrom;
        this.schTill = schTill;
        this.notBlocked = notBlocked;
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        BlacklistAdapter.handleItemClick(adapter, position, id, number, name, sch, schFrom, schTill, notBlocked, holder, v);
    }
}
