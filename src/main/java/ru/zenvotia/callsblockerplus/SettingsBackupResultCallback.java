/*
 * Receives the ActivityResult of a launched activity and hands it to the static
 * forwardBackupUriResult, together with the SettingsActivity captured at construction. That method
 * must unpack the result itself.
 */
package ru.zenvotia.callsblockerplus;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class SettingsBackupResultCallback implements ActivityResultCallback<ActivityResult> {

    public final SettingsActivity settingsActivity;

    public SettingsBackupResultCallback(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        SettingsActivity.forwardBackupUriResult(settingsActivity, result);
    }
}
