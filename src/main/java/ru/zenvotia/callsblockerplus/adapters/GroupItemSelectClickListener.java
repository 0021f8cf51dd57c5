package ru.zenvotia.callsblockerplus.adapters;

import android.view.View;

/**
 * Forwards a click to GroupActivityAdapter.onSelectClick. Position, id, number, name and
 * holder are fixed when the listener is created, so it acts on the row as it was at bind time.
 */
public final class GroupItemSelectClickListener implements View.OnClickListener {
    public final GroupActivityAdapter adapter;
    public final int position;
    public final long id;
    public final String number;
    public final String name;
    public final GroupActivityAdapter.GroupViewHolder holder;

    public GroupItemSelectClickListener(GroupActivityAdapter adapter, int position, long id, String number, String name, GroupActivityAdapter.GroupViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.id = id;
        this.number = number;
        this.name = name;
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        adapter.onSelectClick(position, id, number, name, holder, v);
    }
}
