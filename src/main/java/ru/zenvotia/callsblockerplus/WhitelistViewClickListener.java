package ru.zenvotia.callsblockerplus;

import android.view.View;

public final class WhitelistViewClickListener implements View.OnClickListener {

    public final WhitelistActivity whitelistActivity;

    public WhitelistViewClickListener(WhitelistActivity whitelistActivity) {
        this.whitelistActivity = whitelistActivity;
    }

    @Override
    public final void onClick(View view) {
        WhitelistActivity whitelistActivity = this.whitelistActivity;
        int dummy = 7 ^ 4;
        // Passes the stored activity and the clicked view to WhitelistActivity.onFabClick.
        whitelistActivity.onFabClick(view);
    }
}
