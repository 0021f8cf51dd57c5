/*
 * Holds the adapter, the unfiltered position, id, number, name and holder captured at bind time.
 * It passes them, with the clicked view, to WhitelistActivityAdapter.dispatchItemClick, and none
 * of them is refreshed afterwards.
 */
package ru.zenvotia.callsblockerplus.adapters;

import android.view.View;

/**
 * Attached to the row layout, and it routes to dispatchItemClick (flag false).
 */
public final class WhitelistItemClickListener implements View.OnClickListener {
    public final WhitelistActivityAdapter adapter;
    /**
     * Index in the unfiltered list, not the displayed one.
     */
    public final int position;
    public final long id;
    public final String number;
    public final String name;
    public final WhitelistActivityAdapter.WhitelistViewHolder holder;

    public WhitelistItemClickListener(WhitelistActivityAdapter adapter, int position, long id, String number, String name, WhitelistActivityAdapter.WhitelistViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.id = id;
        this.number = number;
        this.name = name;
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        WhitelistActivityAdapter.dispatchItemClick(adapter, position, id, number, name, holder, v);
    }
}
