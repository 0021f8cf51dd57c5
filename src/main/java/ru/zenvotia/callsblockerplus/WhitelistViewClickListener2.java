package ru.zenvotia.callsblockerplus;

import android.view.View;

public final class WhitelistViewClickListener2 implements View.OnClickListener {

    public final WhitelistActivity whitelistActivity;

    public WhitelistViewClickListener2(WhitelistActivity whitelistActivity) {
        this.whitelistActivity = whitelistActivity;
    }

    @Override
    public final void onClick(View view) {
        // Passes the stored activity and the clicked view to
        // WhitelistActivity.startPaymentInit.
        whitelistActivity.startPaymentInit(view);
    }
}
