/*
 * Routes clicks to the static GroupActivity.onAddClick. The static handler has no instance of its
 * own, so the activity held since construction is passed to it.
 */
package ru.zenvotia.callsblockerplus;

import android.view.View;

public final class GroupAddClickListener implements View.OnClickListener {

    public final GroupActivity groupActivity;

    public GroupAddClickListener(GroupActivity groupActivity) {
        this.groupActivity = groupActivity;
    }

    @Override
    public final void onClick(View view) {
        // Passes the stored activity and the clicked view to GroupActivity.onAddClick.
        GroupActivity.onAddClick(groupActivity, view);
    }
}
