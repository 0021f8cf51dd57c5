/*
 * One instance can be attached to any number of views, since only the clicked view is passed on.
 */
package ru.zenvotia.callsblockerplus;

import android.view.View;

public final class SettingsNoopClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View view) {
        // Holds no state, and every click goes to SettingsActivity.forwardNoopClick.
        SettingsActivity.forwardNoopClick(view);
    }
}
