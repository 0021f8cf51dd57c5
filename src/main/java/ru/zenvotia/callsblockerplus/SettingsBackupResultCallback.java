package ru.zenvotia.callsblockerplus;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class SettingsBackupResultCallback implements ActivityResultCallback {

    public final SettingsActivity settingsActivity;

    public SettingsBackupResultCallback(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final void onActivityResult(Object result) {
        // The result is cast to ActivityResult. The register contract must produce one, or this
        // throws ClassCastException.
        SettingsActivity.forwardBackupUriResult(settingsActivity, (ActivityResult) result);
    }
}
