/*
 * Captures the adapter, the unfiltered row position and the holder at bind time. It sends a row
 * click to WorldAdapter.dispatchItemClick, which notifies the host fragment and flips the row's
 * icon.
 */
package ru.zenvotia.callsblockerplus.adapters;

import android.view.View;

public final class WorldClickListener implements View.OnClickListener {
    public final WorldAdapter adapter;
    public final int position;
    public final WorldAdapter.WorldViewHolder holder;

    public WorldClickListener(WorldAdapter adapter, int position, WorldAdapter.WorldViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        WorldAdapter.dispatchItemClick(adapter, position, holder, v);
    }
}
