/*
 * Routes clicks to the static GroupActivity.onScheduleClick, supplying the activity captured at
 * construction; the listener adds no checks of its own before forwarding.
 */
package ru.zenvotia.callsblockerplus;

import android.view.View;

public final class GroupScheduleClickListener implements View.OnClickListener {

    public final GroupActivity groupActivity;

    public GroupScheduleClickListener(GroupActivity groupActivity) {
        this.groupActivity = groupActivity;
    }

    @Override
    public final void onClick(View view) {
        // Passes the stored activity and the clicked view to GroupActivity.onScheduleClick.
        GroupActivity.onScheduleClick(groupActivity, view);
    }
}
