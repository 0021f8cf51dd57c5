/*
 * Forwards a click on the recovery icon to LockerActivity, which opens the passcode recovery
 * dialog.
 */
package ru.zenvotia.callsblockerplus.locker;

import android.view.View;

import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;

public final class PassRecoveryClickListener implements View.OnClickListener {
    public final LockerActivity activity;
    /**
     * Preferences given by the activity at setup, passed on with each click.
     */
    public final MultiprocessPreferences.MultiprocessSharedPreferences preferences;

    public PassRecoveryClickListener(LockerActivity lockerActivity, MultiprocessPreferences.MultiprocessSharedPreferences multiprocessSharedPreferences) {
        this.activity = lockerActivity;
        this.preferences = multiprocessSharedPreferences;
    }

    @Override
    public final void onClick(View view) {
        LockerActivity.onPassRecoveryClick(this.activity, this.preferences, view);
    }
}
