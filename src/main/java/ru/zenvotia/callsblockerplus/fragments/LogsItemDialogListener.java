/*
 * Carries what a journal row's action menu needs from the moment the menu is built until an entry
 * is tapped: the fragment, the label list, the row id and number, the SMS text and the label
 * strings. Nothing is read again from the row later, so the action uses the values as they were
 * when the menu opened.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Item menu of a journal row. The labels and the row's values are captured when the menu is
 * built, and the tapped index goes to Logs.itemActionFromDialog.
 */
public final class LogsItemDialogListener implements DialogInterface.OnClickListener {
    public final Logs logs;
    public final ArrayList items;
    public final String delete;
    public final long id;
    public final String call;
    public final String number;
    public final String sendSMS;
    public final String add2blacklist;
    public final String text;

    public LogsItemDialogListener(Logs logs, ArrayList items, String delete, long id, String call, String number, String sendSMS, String add2blacklist, String text) {
        this.logs = logs;
        this.items = items;
        this.delete = delete;
        this.id = id;
        this.call = call;
        this.number = number;
        this.sendSMS = sendSMS;
        this.add2blacklist = add2blacklist;
        this.text = text;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The argument order must match the parameters of Logs.itemActionFromDialog; most of them
        // are Strings, so a swapped pair would still compile.
        Logs.itemActionFromDialog(this.logs, this.items, this.delete, this.id, this.call, this.number, this.sendSMS, this.add2blacklist, this.text, dialogInterface, i);
    }
}
