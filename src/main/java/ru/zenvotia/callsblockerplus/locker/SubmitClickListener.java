/*
 * Forwards submit button clicks to LockerActivity, which checks the entered passcode.
 */
package ru.zenvotia.callsblockerplus.locker;

import android.view.View;

public final class SubmitClickListener implements View.OnClickListener {
    public final LockerActivity activity;

    public SubmitClickListener(LockerActivity lockerActivity) {
        this.activity = lockerActivity;
    }

    @Override
    public final void onClick(View view) {
        LockerActivity.onSubmitClick(this.activity, view);
    }
}
