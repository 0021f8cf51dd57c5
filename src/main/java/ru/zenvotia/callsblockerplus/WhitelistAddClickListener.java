/*
 * Routes clicks to onFabClick on the WhitelistActivity captured at construction. This is an
 * instance call that receives only the clicked view.
 */
package ru.zenvotia.callsblockerplus;

import android.view.View;

public final class WhitelistAddClickListener implements View.OnClickListener {

    public final WhitelistActivity whitelistActivity;

    public WhitelistAddClickListener(WhitelistActivity whitelistActivity) {
        this.whitelistActivity = whitelistActivity;
    }

    @Override
    public final void onClick(View view) {
        // Passes the stored activity and the clicked view to WhitelistActivity.onFabClick.
        whitelistActivity.onFabClick(view);
    }
}
