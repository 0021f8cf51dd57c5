/*
 * Acts on a group's popup menu for BlacklistAdapter, and onMenuItemClick switches on the item id.
 * Delete and block-mode toggling go to whichever of the Blacklist or BlacklistOut fragments the
 * adapter holds, while rename goes to Utility. The schedule action is gated first by the paid
 * check and then by the shared schedule preference. The blocking method is picked in a second
 * dialog, whose choice listener returns to applyMethodBlock through the static onMethodChosen.
 * Every click reads shared state from the adapter: its fragment, context, prefs and block arrays.
 */
package ru.zenvotia.callsblockerplus.adapters;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.fragments.Blacklist;
import ru.zenvotia.callsblockerplus.fragments.BlacklistOut;
import ru.zenvotia.callsblockerplus.utils.Logger;
import ru.zenvotia.callsblockerplus.utils.Utility;

/**
 * Handles the group popup menu. It keeps the row values captured when the menu was shown, so each
 * action uses that record even if the list changes meanwhile.
 */
class BlacklistGroupMenuClickListener implements PopupMenu.OnMenuItemClickListener {
    final FragmentActivity activity;
    /**
     * The adapter is read on every click rather than copied, so fragment, context, prefs,
     * blockEntries and blockValues are the adapter's values at click time.
     */
    final BlacklistAdapter adapter;
    final long recordId;
    final String number;
    final String name;
    final String sch;
    final String schFrom;
    final String schTill;
    final String profName;
    final boolean notBlocked;

    BlacklistGroupMenuClickListener(final BlacklistAdapter adapter, final FragmentActivity activity, final long recordId, final String number, final String name, final String sch, final String schFrom, final String schTill, final String profName, final boolean notBlocked) {
        this.adapter = adapter;
        this.activity = activity;
        this.recordId = recordId;
        this.number = number;
        this.name = name;
        this.sch = sch;
        this.schFrom = schFrom;
        this.schTill = schTill;
        this.profName = profName;
        this.notBlocked = notBlocked;
    }

    /**
     * Static entry points let the dialog listener classes reach the private handlers.
     */
    public static void onMethodChosen(BlacklistGroupMenuClickListener listener, FragmentActivity activity, String profName, DialogInterface dialog, int which) {
        // The activity and profName given as arguments are used, not this listener's fields. The
        // choice listener is built from this listener's own activity and profName, so the two
        // match.
        listener.applyMethodBlock(activity, profName, dialog, which);
    }

    public static void onMethodDialogDismiss(DialogInterface dialog, int which) {
        // which is ignored, so any button on the method dialog simply closes it.
        dismissDialog(dialog, which);
    }

    /**
     * which is the index of the tapped dialog item from blockEntries. The value stored is
     * blockValues at the same index. Only the incoming list is updated and refreshed, but the
     * dialog is dismissed in every case.
     */
    private void applyMethodBlock(FragmentActivity activity, String profName, DialogInterface dialog, int which) {
        // With a BlacklistOut fragment, or none, nothing is written, so the choice is dropped and
        // only the dismissal below happens.
        if (adapter.fragment != null && adapter.fragment instanceof Blacklist) {
            Logger.d("JSS_ more_grp_methodblock_call setItems");
            // Index example: tapping the third entry gives which 2, and blockValues[2] is stored.
            // blockEntries and blockValues must therefore line up in length and order, or the
            // index can run past the end.
            Utility.updateGrpMethod(0, activity, adapter.context, profName, DBManager.getDataSource(adapter.context),
                    adapter.blockValues[which]);
            ((Blacklist) adapter.fragment).refreshList();
        }
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.more_grp_delete:
                Logger.d("DEG more_grp_delete clicked");
                // Deletion takes a list of profile names; here it holds just this one group.
                ArrayList<String> recordNames = new ArrayList<>();
                recordNames.add(profName);
                if (adapter.fragment != null && adapter.fragment instanceof Blacklist) {
                    // A null first argument is passed. If the fragment matches neither type,
                    // nothing is deleted, but the click still returns true.
                    Blacklist.deleteRecords(null, recordNames);
                }
                if (adapter.fragment != null && adapter.fragment instanceof BlacklistOut) {
                    BlacklistOut.deleteRecords(null, recordNames, activity);
                }
                return true;
            case R.id.rename_grp:
                // Unlike the other actions, renaming does not depend on the fragment type.
                Utility.renameGrp(activity, adapter.context, profName, true, null, null);
                return true;
            case R.id.more_grp_mode_block:
                // The current notBlocked state is passed on, so the fragment can switch it to the
                // other state.
                if (adapter.fragment != null && adapter.fragment instanceof Blacklist) {
                    ((Blacklist) adapter.fragment).onDisableBlockingGrp(adapter.context, profName, notBlocked);
                }
                if (adapter.fragment != null && adapter.fragment instanceof BlacklistOut) {
                    ((BlacklistOut) adapter.fragment).onDisableBlockingGrp(adapter.context, profName, notBlocked);
                }
                return true;
            case R.id.more_grp_schedule:
                Logger.d("DEG more_grp_schedule clicked");
                // Unpaid users get the upgrade dialog. With the shared schedule on, an information
                // dialog is shown instead of the per-group editor.
                if (!Utility.isPaid(adapter.context)) {
                    // The upgrade dialog replaces the action entirely; no schedule is opened or
                    // changed.
                    Utility.paidVersionDialog(activity);
                } else {
                    // commonsch defaults to false, so while the preference is unset the per-group
                    // editor opens.
                    if (adapter.prefs.getBoolean("commonsch", false)) {
                        AlertDialog.Builder altDialog = new AlertDialog.Builder(activity);
                        TextView myMsg = new TextView(activity);
                        myMsg.setText(activity.getResources().getString(R.string.disable_schedule_for_all_phone_numbers));
                        // getDimension already returns pixels, so the size is set in PX units to
                        // avoid a second scaling.
                        myMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.very_big));
                        // setPadding takes raw pixels, not dp, so these gaps shrink visually on
                        // dense screens.
                        myMsg.setPadding(12, 20, 12, 20);
                        myMsg.setGravity(Gravity.CENTER);
                        // The colour is resolved from a theme attribute, so the message follows
                        // the current theme.
                        myMsg.setTextColor(Utility.getAttr(activity, R.attr.textColor));
                        altDialog.setView(myMsg);
                        altDialog.setPositiveButton(android.R.string.ok, new DismissClickListener(this));
                        AlertDialog show = altDialog.create();
                        // The window feature must be requested before show().
                        show.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        show.show();
                        // getButton returns null until the dialog has been shown, so colouring
                        // must follow show().
                        Button okButton = show.getButton(Dialog.BUTTON_POSITIVE);
                        okButton.setTextColor(ContextCompat.getColor(adapter.context, R.color.colorAlertDialogButtonText));

                    } else {
                        // Reached only for paid users with commonsch off. The values captured at
                        // construction are passed as they were when the menu opened.
                        Utility.openPersonalSchedule(activity, recordId, number, name, sch, schFrom, schTill, profName, "BlacklistAdapter");
                    }
                }
                return true;
            // Choosing a blocking method is offered only on the incoming list. Any exception is
            // logged, and the click still counts as handled.
            case R.id.more_grp_methodblock_call:
                try {
                    if (adapter.fragment != null && adapter.fragment instanceof Blacklist) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                        alertDialog.setTitle(adapter.context.getResources().getString(R.string.methodblock_call));
                        // The items come from adapter.blockEntries, so the tapped position is the
                        // index that applyMethodBlock uses into blockValues.
                        alertDialog.setItems(adapter.blockEntries,
                                new BlacklistGroupMethodChoiceListener(this, activity, profName));
                        alertDialog.setNegativeButton(android.R.string.cancel,
                                new BlacklistGroupMethodCancelListener());
                        AlertDialog show = alertDialog.create();
                        show.show();
                        // As with the schedule dialog, getButton is called after show(), when the
                        // button exists.
                        show.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                                ContextCompat.getColor(adapter.context, R.color.colorAlertDialogButtonText));
                    }
                } catch (Exception ex) {
                    // getMessage can return null for some exceptions, and whatever it returns is
                    // what gets logged.
                    Logger.e(ex.getMessage());
                }
                // Returning true even when no dialog was shown, for example with a BlacklistOut
                // fragment, still marks the click as handled.
                return true;
        }
        // Ids not listed above are reported as not handled.
        return false;
    }
}
