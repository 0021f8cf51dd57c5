/*
 * Passes a dialog button click, with the dialog and button index unchanged, to the static
 * BlacklistGroupMenuClickListener.onMethodDialogDismiss; it keeps no state.
 */
package ru.zenvotia.callsblockerplus.adapters;

import android.content.DialogInterface;

public final class BlacklistGroupMethodCancelListener implements DialogInterface.OnClickListener {
    public BlacklistGroupMethodCancelListener() {}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BlacklistGroupMenuClickListener.onMethodDialogDismiss(dialog, which);
    }
}
