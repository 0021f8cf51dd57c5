/*
 * Passes a PopupMenu dismissal, with the dismissed menu, to the static
 * BlacklistAdapter.dismissPopupMenu; it keeps no state.
 */
package ru.zenvotia.callsblockerplus.adapters;

import androidx.appcompat.widget.PopupMenu;

public final class BlacklistPopupDismissListener implements PopupMenu.OnDismissListener {
    public BlacklistPopupDismissListener() {}

    @Override
    public final void onDismiss(PopupMenu menu) {
        BlacklistAdapter.dismissPopupMenu(menu);
    }
}
