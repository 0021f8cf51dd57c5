/*
 * Forwards the passcode field's editor actions to LockerActivity, which checks the code on Done.
 */
package ru.zenvotia.callsblockerplus.locker;

import android.view.KeyEvent;
import android.widget.TextView;

public final class PasscodeEditorActionListener implements TextView.OnEditorActionListener {
    public final LockerActivity activity;

    public PasscodeEditorActionListener(LockerActivity lockerActivity) {
        this.activity = lockerActivity;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // The returned value tells the editor whether the action was consumed.
        return LockerActivity.onPasscodeEditorAction(this.activity, textView, actionId, keyEvent);
    }
}
