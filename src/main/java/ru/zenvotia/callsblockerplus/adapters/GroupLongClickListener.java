/*
 * Holds a GroupActivityAdapter plus the row position and id captured when the listener is made. A
 * long click calls onItemLongClick and returns its boolean, telling Android whether the press was
 * consumed.
 */
package ru.zenvotia.callsblockerplus.adapters;

import android.view.View;

public final class GroupLongClickListener implements View.OnLongClickListener {
    public final GroupActivityAdapter adapter;
    public final int position;
    public final long id;

    public GroupLongClickListener(GroupActivityAdapter adapter, int position, long id) {
        this.adapter = adapter;
        this.position = position;
        this.id = id;
    }

    @Override
    public final boolean onLongClick(View v) {
        return adapter.onItemLongClick(position, id, v);
    }
}
