/*
 * Since nothing is captured, one instance can be reused for any dialog, and the button index
 * reaches dismissDialog unchanged.
 */
package ru.zenvotia.callsblockerplus;

import android.content.DialogInterface;

public final class WhitelistItemMenuCancelClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Holds no state, and every click goes to WhitelistActivity.dismissDialog.
        WhitelistActivity.dismissDialog(dialog, which);
    }
}
