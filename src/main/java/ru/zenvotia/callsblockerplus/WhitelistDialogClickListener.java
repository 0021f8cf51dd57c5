package ru.zenvotia.callsblockerplus;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Captures the contact's name, id, number, label and details when the dialog is built. The list is
 * held by reference, so later changes to it are seen on click.
 */
public final class WhitelistDialogClickListener implements DialogInterface.OnClickListener {

    public final WhitelistActivity whitelistActivity;
    public final ArrayList list;
    public final String name;
    public final long id;
    public final String number;
    public final String label;
    public final String details;

    public WhitelistDialogClickListener(WhitelistActivity whitelistActivity, ArrayList list, String name, long id, String number, String label, String details) {
        this.whitelistActivity = whitelistActivity;
        this.list = list;
        this.name = name;
        this.id = id;
        this.number = number;
        this.label = label;
        this.details = details;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        whitelistActivity.onItemDialogChoice(list, name, id, number, label, details, dialog, which);
    }
}
