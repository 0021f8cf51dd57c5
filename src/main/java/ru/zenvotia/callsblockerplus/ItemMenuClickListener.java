/*
 * Bridges a dialog item choice to the static GroupActivity.onItemActionSelected, passing every
 * captured value plus the dialog and the tapped index.
 */
package ru.zenvotia.callsblockerplus;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Item menu of a group member. The labels and the record are captured when the menu is built, and
 * the chosen index goes to GroupActivity.onItemActionSelected.
 */
public final class ItemMenuClickListener implements DialogInterface.OnClickListener {

    public final GroupActivity groupActivity;
    /**
     * This is a raw ArrayList held by reference, so the handler sees any changes made to it after
     * construction.
     */
    public final ArrayList actionsList;
    public final String delete;
    public final long recId;
    public final String call;
    public final String fullnumber;
    public final String send_sms;
    public final String remove_from_group;

    /**
     * The five String parameters share one type, so their order here and in the forwarding call
     * must stay in step; a swap would still compile.
     */
    public ItemMenuClickListener(GroupActivity groupActivity, ArrayList actionsList, String delete, long recId, String call, String fullnumber, String send_sms, String remove_from_group) {
        this.groupActivity = groupActivity;
        this.actionsList = actionsList;
        this.delete = delete;
        this.recId = recId;
        this.call = call;
        this.fullnumber = fullnumber;
        this.send_sms = send_sms;
        this.remove_from_group = remove_from_group;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GroupActivity.onItemActionSelected(groupActivity, actionsList, delete, recId, call, fullnumber, send_sms, remove_from_group, dialog, which);
    }
}
