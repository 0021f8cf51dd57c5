package ru.zenvotia.callsblockerplus;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * index is fixed when the listener is built and is passed next to the dialog's own which. The two
 * are separate values, and neither replaces the other.
 */
public final class SettingsRestoreConfirmListener implements DialogInterface.OnClickListener {

    public final Context context;
    public final ArrayList list;
    public final int index;

    public SettingsRestoreConfirmListener(Context context, ArrayList list, int index) {
        this.context = context;
        this.list = list;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SettingsActivity.forwardRestoreConfirm(context, list, index, dialog, which);
    }
}
