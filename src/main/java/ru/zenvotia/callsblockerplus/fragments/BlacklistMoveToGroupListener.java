/*
 * Item listener for the group picker that carries the options listener, the shown group names and
 * the record id into handleGroupSelected. It only forwards. Choosing the name by index, updating
 * the record and reporting failures all happen in BlacklistRecordOptionsListener.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.content.DialogInterface;

/**
 * Picker item listener. The tapped index selects a name from groups, so the array must follow the
 * shown item order. recordId is the record being moved.
 */
public final class BlacklistMoveToGroupListener implements DialogInterface.OnClickListener {
    public final BlacklistRecordOptionsListener listener;
    public final String[] groups;
    public final long recordId;

    public BlacklistMoveToGroupListener(BlacklistRecordOptionsListener listener, String[] groups, long recordId) {
        this.listener = listener;
        this.groups = groups;
        this.recordId = recordId;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        BlacklistRecordOptionsListener.handleGroupSelected(this.listener, this.groups, this.recordId, dialogInterface, i);
    }
}
