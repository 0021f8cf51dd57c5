/*
 * Holds the adapter and the unfiltered row position and forwards a long click to
 * dispatchItemLongClick. Its handler always returns false, so the press is never consumed.
 */
package ru.zenvotia.callsblockerplus.adapters;

import android.view.View;

public final class WhitelistLongClickListener implements View.OnLongClickListener {
    public final WhitelistActivityAdapter adapter;
    public final int position;

    public WhitelistLongClickListener(WhitelistActivityAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final boolean onLongClick(View v) {
        return WhitelistActivityAdapter.dispatchItemLongClick(adapter, position, v);
    }
}
