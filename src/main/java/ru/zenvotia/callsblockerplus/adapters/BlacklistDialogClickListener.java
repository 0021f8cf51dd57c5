package ru.zenvotia.callsblockerplus.adapters;

import android.content.DialogInterface;

/**
 * Stateless. It forwards the dialog and pressed button to onMethodDialogDismiss.
 */
public final class BlacklistDialogClickListener implements DialogInterface.OnClickListener {
    public BlacklistDialogClickListener() {}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MenuItemClickListener.onMethodDialogDismiss(dialog, which);
    }
}
