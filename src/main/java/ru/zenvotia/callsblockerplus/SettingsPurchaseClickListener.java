/*
 * Routes clicks to the static SettingsActivity.forwardPurchaseClick. The static handler needs the
 * activity as an argument, so it is captured at construction and reused for every click.
 */
package ru.zenvotia.callsblockerplus;

import android.view.View;

public final class SettingsPurchaseClickListener implements View.OnClickListener {

    public final SettingsActivity settingsActivity;

    public SettingsPurchaseClickListener(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final void onClick(View view) {
        // Passes the stored activity and the clicked view to
        // SettingsActivity.forwardPurchaseClick.
        SettingsActivity.forwardPurchaseClick(settingsActivity, view);
    }
}
