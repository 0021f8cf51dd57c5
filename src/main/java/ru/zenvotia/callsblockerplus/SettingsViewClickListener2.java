package ru.zenvotia.callsblockerplus;

import android.view.View;

public final class SettingsViewClickListener2 implements View.OnClickListener {

    public final SettingsActivity settingsActivity;

    public SettingsViewClickListener2(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final void onClick(View view) {
        // Passes the stored activity and the clicked view to
        // SettingsActivity.forwardPurchaseClick.
        SettingsActivity.forwardPurchaseClick(settingsActivity, view);
    }
}
