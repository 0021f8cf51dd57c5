/*
 * Keeps a context, a paths list and an index until a dialog button is pressed. It then passes all
 * of them, with the dialog and the button, to SettingsActivity.forwardRestoreConfirm.
 */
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
    /**
     * Held by reference, so the handler gets the list as it stands at click time, not a copy.
     */
    public final ArrayList<String> pathsList;
    public final int index;

    public SettingsRestoreConfirmListener(Context context, ArrayList<String> pathsList, int index) {
        this.context = context;
        this.pathsList = pathsList;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SettingsActivity.forwardRestoreConfirm(context, pathsList, index, dialog, which);
    }
}
