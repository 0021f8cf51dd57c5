/*
 * Receives an ActivityResult and hands it to the static forwardImportResult, together with the
 * SettingsActivity captured at construction. Every check of the result is left to that method.
 */
package ru.zenvotia.callsblockerplus;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class SettingsRestoreResultCallback implements ActivityResultCallback<ActivityResult> {

    public final SettingsActivity settingsActivity;

    public SettingsRestoreResultCallback(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        SettingsActivity.forwardImportResult(settingsActivity, result);
    }
}
