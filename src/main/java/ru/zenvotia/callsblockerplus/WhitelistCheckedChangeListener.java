package ru.zenvotia.callsblockerplus;

import android.widget.CompoundButton;

public final class WhitelistCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final WhitelistActivity whitelistActivity;

    public WhitelistCheckedChangeListener(WhitelistActivity whitelistActivity) {
        this.whitelistActivity = whitelistActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Forwards every checked change, including those made by setChecked from code, to
        // onToggleWhiteInBlack.
        whitelistActivity.onToggleWhiteInBlack(buttonView, isChecked);
    }
}
