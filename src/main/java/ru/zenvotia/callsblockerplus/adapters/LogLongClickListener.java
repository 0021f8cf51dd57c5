/*
 * Forwards a long click to ListAdaptLog.onItemLongClick with the position captured at creation,
 * returning its result so Android knows whether the press was consumed.
 */
package ru.zenvotia.callsblockerplus.adapters;

import android.view.View;

public final class LogLongClickListener implements View.OnLongClickListener {
    public final ListAdaptLog adapter;
    public final int position;

    public LogLongClickListener(ListAdaptLog adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final boolean onLongClick(View v) {
        return adapter.onItemLongClick(position, v);
    }
}
