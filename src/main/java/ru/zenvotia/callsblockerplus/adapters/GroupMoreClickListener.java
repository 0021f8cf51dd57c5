package ru.zenvotia.callsblockerplus.adapters;

import android.view.View;

/**
 * Attached to a group's more button. It forwards the group's values to
 * BlacklistAdapter.showRecordMenu, which opens the group's popup menu at the clicked view.
 */
public final class GroupMoreClickListener implements View.OnClickListener {
    public final BlacklistAdapter adapter;
    public final long id;
    public final String number;
    public final String sch;
    public final String schFrom;
    public final String schTill;
    public final String profName;
    public final boolean notBlocked;

    public GroupMoreClickListener(BlacklistAdapter adapter, long id, String number, String sch, String schFrom, String schTill, String profName, boolean notBlocked) {
        this.adapter = adapter;
        this.id = id;
        this.number = number;
        this.sch = sch;
        this.schFrom = schFrom;
        this.schTill = schTill;
        this.profName = profName;
        this.notBlocked = notBlocked;
    }

    @Override
    public final void onClick(View v) {
        BlacklistAdapter.showRecordMenu(adapter, id, number, sch, schFrom, schTill, profName, notBlocked, v);
    }
}
