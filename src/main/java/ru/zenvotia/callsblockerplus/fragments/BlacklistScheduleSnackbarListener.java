/*
 * Has no fields, so one instance can serve any number of views; the fragment's static handler
 * receives only the tapped view.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.view.View;

/**
 * Stateless; every click goes straight to Blacklist.onScheduleSnackbarClick.
 */
public final class BlacklistScheduleSnackbarListener implements View.OnClickListener {
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Blacklist.onScheduleSnackbarClick(view);
    }
}
