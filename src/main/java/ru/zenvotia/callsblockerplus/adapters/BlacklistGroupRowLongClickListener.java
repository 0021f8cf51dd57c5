/*
 * Holds a BlacklistAdapter and a row position fixed at creation. A long click calls the static
 * BlacklistAdapter.handleGroupLongClick and returns its result, which tells Android whether the
 * press was consumed.
 */
package ru.zenvotia.callsblockerplus.adapters;

import android.view.View;

public final class BlacklistGroupRowLongClickListener implements View.OnLongClickListener {
    public final BlacklistAdapter adapter;
    public final int position;

    public BlacklistGroupRowLongClickListener(BlacklistAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final boolean onLongClick(View v) {
        return BlacklistAdapter.handleGroupLongClick(adapter, position, v);
    }
}
