/*
 * Holds the menu owner, host activity and number fixed when the dialog was built. On a click it
 * passes them, with the dialog and the chosen index, to the static
 * BlacklistGroupMenuClickListener.onMethodChosen.
 */
package ru.zenvotia.callsblockerplus.adapters;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

public final class BlacklistGroupMethodChoiceListener implements DialogInterface.OnClickListener {
    public final BlacklistGroupMenuClickListener owner;
    public final FragmentActivity activity;
    public final String number;

    public BlacklistGroupMethodChoiceListener(BlacklistGroupMenuClickListener owner, FragmentActivity activity, String number) {
        this.owner = owner;
        this.activity = activity;
        this.number = number;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BlacklistGroupMenuClickListener.onMethodChosen(owner, activity, number, dialog, which);
    }
}
