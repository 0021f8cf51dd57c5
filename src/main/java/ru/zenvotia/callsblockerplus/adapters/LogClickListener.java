package ru.zenvotia.callsblockerplus.adapters;

import android.view.View;

/**
 * Forwards a click to ListAdaptLog.onItemClick. The bound values are passed in the order number,
 * name, id, which differs from the Group listeners.
 */
public final class LogClickListener implements View.OnClickListener {
    public final ListAdaptLog adapter;
    public final int position;
    public final String number;
    public final String name;
    public final long id;
    public final ListAdaptLog.LogViewHolder holder;

    public LogClickListener(ListAdaptLog adapter, int position, String number, String name, long id, ListAdaptLog.LogViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.number = number;
        this.name = name;
        this.id = id;
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        adapter.onItemClick(position, number, name, id, holder, v);
    }
}
