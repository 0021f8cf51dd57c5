/*
 * Routes clicks to the static GroupActivity.onInitPayClick. The static handler receives the
 * activity as an argument, so the one captured at construction is passed in.
 */
package ru.zenvotia.callsblockerplus;

import android.view.View;

public final class GroupPayClickListener implements View.OnClickListener {

    public final GroupActivity groupActivity;

    public GroupPayClickListener(GroupActivity groupActivity) {
        this.groupActivity = groupActivity;
    }

    @Override
    public final void onClick(View view) {
        // Passes the stored activity and the clicked view to GroupActivity.onInitPayClick.
        GroupActivity.onInitPayClick(groupActivity, view);
    }
}
