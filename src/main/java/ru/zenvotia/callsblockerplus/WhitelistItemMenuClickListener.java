/*
 * Forwards a dialog item choice to onItemDialogChoice on the WhitelistActivity captured at
 * construction. It passes the values saved when the dialog was built, plus the tapped index.
 */
package ru.zenvotia.callsblockerplus;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Captures the delete label, id, call label, number and SMS label when the dialog is built. The list
 * is held by reference, so later changes to it are seen on click.
 */
public final class WhitelistItemMenuClickListener implements DialogInterface.OnClickListener {

    public final WhitelistActivity whitelistActivity;
    public final ArrayList list;
    public final String delete;
    public final long id;
    public final String call;
    public final String number;
    public final String sms;

    /**
     * delete, call, number and sms are all Strings, so their order here and in the forwarding call
     * must match; a swap would still compile.
     */
    public WhitelistItemMenuClickListener(WhitelistActivity whitelistActivity, ArrayList list, String delete, long id, String call, String number, String sms) {
        this.whitelistActivity = whitelistActivity;
        this.list = list;
        this.delete = delete;
        this.id = id;
        this.call = call;
        this.number = number;
        this.sms = sms;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        whitelistActivity.onItemDialogChoice(list, delete, id, call, number, sms, dialog, which);
    }
}
