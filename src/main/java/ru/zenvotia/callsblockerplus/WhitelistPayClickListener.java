/*
 * Routes clicks to startPaymentInit on the WhitelistActivity captured at construction. The
 * activity is the target of the call, so only the clicked view is passed as an argument.
 */
package ru.zenvotia.callsblockerplus;

import android.view.View;

public final class WhitelistPayClickListener implements View.OnClickListener {

    public final WhitelistActivity whitelistActivity;

    public WhitelistPayClickListener(WhitelistActivity whitelistActivity) {
        this.whitelistActivity = whitelistActivity;
    }

    @Override
    public final void onClick(View view) {
        // Passes the stored activity and the clicked view to
        // WhitelistActivity.startPaymentInit.
        whitelistActivity.startPaymentInit(view);
    }
}
