package ru.zenvotia.callsblockerplus.adapters;

import android.view.View;

/**
 * Attached to a record's schedule block. It forwards the record's schedule values to
 * BlacklistAdapter.openScheduleStatic.
 */
public final class ItemScheduleClickListener implements View.OnClickListener {
    public final BlacklistAdapter adapter;
    public final long id;
    public final String number;
    public final String name;
    public final String sch;
    public final String schFrom;
    public final String schTill;

    public ItemScheduleClickListener(BlacklistAdapter adapter, long id, String number, String name, String sch, String schFrom, String schTill) {
        this.adapter = adapter;
        this.id = id;
        this.number = number;
        this.name = name;
        this.sch = sch;
        this.schFrom = schFrom;
        this.schTill = schTill;
    }

    @Override
    public final void onClick(View v) {
        BlacklistAdapter.openScheduleStatic(adapter, id, number, name, sch, schFrom, schTill, v);
    }
}
