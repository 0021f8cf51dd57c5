/*
 * Stores the adapter, the unfiltered position, id, number, name and holder from bind time. On a
 * click it passes them, with the clicked view, to WhitelistActivityAdapter.dispatchItemSelect.
 */
package ru.zenvotia.callsblockerplus.adapters;

import android.view.View;

/**
 * Attached to the flip icon, and it routes to dispatchItemSelect (selection flag true).
 */
public final class WhitelistItemSelectClickListener implements View.OnClickListener {
    public final WhitelistActivityAdapter adapter;
    /**
     * Index in the unfiltered list that the adapter's selection state uses.
     */
    public final int position;
    public final long id;
    public final String number;
    public final String name;
    /**
     * The handler flips this holder's icon once the selection has changed.
     */
    public final WhitelistActivityAdapter.WhitelistViewHolder holder;

    public WhitelistItemSelectClickListener(WhitelistActivityAdapter adapter, int position, long id, String number, String name, WhitelistActivityAdapter.WhitelistViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.id = id;
        this.number = number;
        this.name = name;
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        WhitelistActivityAdapter.dispatchItemSelect(adapter, position, id, number, name, holder, v);
    }
}
