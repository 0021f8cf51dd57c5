/*
 * Captures a BlacklistAdapter and a row position at creation and forwards a long click to
 * BlacklistAdapter.handleItemLongClick, returning its result as the consumed flag.
 */
package ru.zenvotia.callsblockerplus.adapters;

import android.view.View;

public final class ItemRowLongClickListener implements View.OnLongClickListener {
    public final BlacklistAdapter adapter;
    public final int position;

    public ItemRowLongClickListener(BlacklistAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final boolean onLongClick(View v) {
        return BlacklistAdapter.handleItemLongClick(adapter, position, v);
    }
}
