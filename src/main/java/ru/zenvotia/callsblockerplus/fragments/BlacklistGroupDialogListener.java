package ru.zenvotia.callsblockerplus.fragments;

import android.content.DialogInterface;

/**
 * Picker item listener. The tapped index selects a name from groups, so the array must follow the
 * shown item order. recordId is the record being moved.
 */
public final class BlacklistGroupDialogListener implements DialogInterface.OnClickListener {
    public final BlacklistGroupClickListener listener;
    public final String[] groups;
    public final long recordId;

    public BlacklistGroupDialogListener(BlacklistGroupClickListener blacklistGroupClickListener, String[] strArr, long j) {
        this.listener = blacklistGroupClickListener;
        this.groups = strArr;
        this.recordId = j;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        BlacklistGroupClickListener.handleGroupSelected(this.listener, this.groups, this.recordId, dialogInterface, i);
    }
}
