/*
 * Receives an ActivityResult and hands it to the static forwardExportResult, together with the
 * SettingsActivity captured at construction. Checking the result code and data is left to that
 * method.
 */
package ru.zenvotia.callsblockerplus;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class SettingsExportLogResultCallback implements ActivityResultCallback<ActivityResult> {

    public final SettingsActivity settingsActivity;

    public SettingsExportLogResultCallback(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        SettingsActivity.forwardExportResult(settingsActivity, result);
    }
}
