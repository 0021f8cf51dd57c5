/*
 * Connects a dialog click to MainActivity.onThemeSelected. The activity is fixed at construction,
 * and which passes through exactly as the dialog reported it.
 */
package ru.zenvotia.callsblockerplus;

import android.content.DialogInterface;

public final class ThemeDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity mainActivity;

    public ThemeDialogClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Passes the dialog and the chosen item to MainActivity.onThemeSelected.
        mainActivity.onThemeSelected(dialog, which);
    }
}
