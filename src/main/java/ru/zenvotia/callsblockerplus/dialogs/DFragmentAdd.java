/*
 * Shows a list of ways to add entries to a blacklist, a group or a whitelist, and routes the
 * chosen option to a follow-up dialog, a new group screen or a block-all switch. onCreateDialog
 * reads the caller type, direction, profile name and several string lists from the fragment
 * arguments into fields, picks the option set from the caller type, starts loading a rewarded ad
 * and builds the list dialog. A tap goes to onOptionSelected, which matches the tapped index
 * against label positions and calls one open… helper, which packs the stored lists into a Bundle
 * for the next dialog fragment. For unpaid users, group creation is limited by counters in
 * "MainPref", and a rewarded ad raises that limit.
 */
package ru.zenvotia.callsblockerplus.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.Collections;

import ru.zenvotia.callsblockerplus.GroupActivity;
import ru.zenvotia.callsblockerplus.Interfaces;
import ru.zenvotia.callsblockerplus.MainActivity;
import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.databases.ContactsDBDataSource;
import ru.zenvotia.callsblockerplus.databases.ContactsDBManager;
import ru.zenvotia.callsblockerplus.utils.Logger;
import ru.zenvotia.callsblockerplus.utils.Utility;

/**
 * Must be created through newInstance and given arguments with setArguments before it is shown,
 * because onCreateDialog reads "who" without a default and calls equalsIgnoreCase on it.
 */
public class DFragmentAdd extends DialogFragment {
    /**
     * Option labels are read from string resources in onCreateDialog. onOptionSelected finds each
     * label's position with indexOf, which returns the first match, so two labels with the same
     * text would make the second one unreachable.
     */
    String createGroupLabel;
    String addFromContactsLabel;
    String addFromCallsLabel;
    String addFromBlockedLabel;
    String addByHandLabel;
    String addByHandLettersLabel;
    String addStartsWithLabel;
    String blockAllIncomingLabel;
    String blockAllOutgoingLabel;
    /**
     * The option set chosen for the current caller type. It is copied into dialogOptionList, and
     * from there into dialogItems, which is the array actually shown.
     */
    String[] dialogOptions;
    String[] dialogItems;

    /**
     * Caller type from the argument "who". The values "blacklist", "groupactivity" and
     * "wlactivity" select the title, the option set and the callbacks in applyBlockAll. Any other
     * value gets the blacklist option set and no title.
     */
    String callerType;
    /**
     * "in" or "out" from the argument "direction", defaulting to "in" when absent. It is compared
     * case-insensitively and forwarded unchanged to every follow-up dialog and to GroupActivity.
     */
    String direction;
    /**
     * Group name shown in the title for a group caller. It is cleared to an empty string for the
     * blacklist-style option set before being forwarded.
     */
    String profileName;
    /**
     * Read from the arguments and only forwarded to the follow-up dialogs; nothing in this class
     * branches on it.
     */
    boolean isDisabled;

    Context appContext;
    /**
     * Null until the load started in onCreateDialog succeeds, and set back to null if that load
     * fails. showRewardedAd does nothing while it is null.
     */
    private RewardedAd rewardedAd;


    /**
     * Activity taken in onCreateDialog. It is used to build the nested dialogs, read preferences,
     * show the ad and start GroupActivity.
     */
    FragmentActivity hostActivity;
    /**
     * Private "MainPref" preferences. They hold the per-direction group counters and the unpaid
     * group limit read in onOptionSelected and raised in onRewardEarned.
     */
    SharedPreferences prefs;

    /**
     * Lists are named by their argument keys: A is the call log, B the blocked entries with names
     * and types, C the phone book and L the application log. onCreateDialog replaces these empty
     * lists with the argument lists, which are null when a key is absent. The open… helpers pass
     * them on under the same keys.
     */
    private ArrayList<String> callLogNumbers = new ArrayList<>();
    private ArrayList<String> callLogNames = new ArrayList<>();
    private ArrayList<String> blockedNumbers = new ArrayList<>();
    private ArrayList<String> blockedNames = new ArrayList<>();
    private ArrayList<String> blockedTypes = new ArrayList<>();
    private ArrayList<String> phoneBookNumbers = new ArrayList<>();
    private ArrayList<String> phoneBookNames = new ArrayList<>();
    private ArrayList<String> appLogNumbers = new ArrayList<>();
    private ArrayList<String> appLogNames = new ArrayList<>();

    String emptyValue = null;
    /**
     * Set by the first option that is handled, so any later tap handled by the same instance opens
     * nothing.
     */
    boolean actionTaken = false;
    /**
     * Holds the shown options in display order, so a tapped index maps back to its label through
     * indexOf.
     */
    ArrayList<String> dialogOptionList = new ArrayList<>();

    // блокировка всех входящих / исходящих недоступна
    boolean inBlockDisabled = false;
    /**
     * Both flags come from the "isBlockInDisabled" and "isBlockOutDisabled" arguments and default
     * to false. When one is set, applyBlockAll shows a toast for that direction instead of
     * switching block-all on.
     */
    boolean outBlockDisabled = false;

    // side thread that selects data from phone book
    private void loadPhoneBook(Context context) {
        Logger.d("SSE getPhoneBook");
        // Returns at once and the lists fill later on the new thread, so a caller cannot rely on
        // their contents right after this call.
        new Thread(() -> {
            readPhoneBookLists(context);
        }).start();
    }

    /**
     * Refills the phone-book lists in place on the calling thread. Clearing first means a repeated
     * read does not duplicate entries. When no data source is returned, the lists keep their
     * previous contents.
     */
    private void readPhoneBookLists(Context context) {
        ContactsDBDataSource dataSource = ContactsDBManager.getDataSource(context);
        if (dataSource != null) {
            phoneBookNumbers.clear();
            phoneBookNames.clear();
            phoneBookNumbers.addAll(dataSource.readAllNumbers());
            phoneBookNames.addAll(dataSource.readAllNames());
        }
        
        Logger.d("FTA_ FRT_ numberListC=" + phoneBookNumbers.toString());

    }

    private static void dismissDialog(DialogInterface di, int i) {
        di.dismiss();
    }

    /**
     * OK action of the group-limit dialog. It tries to show the rewarded ad, and the reward from
     * that ad raises the limit.
     */
    private void onWatchAdClicked(DialogInterface di, int i) {
        showRewardedAd();
    }

    /**
     * option is the block-all label captured in onCreateDialog. Each block compares the tapped
     * index i with one label's position. A label that is not in the current option set gives
     * indexOf -1, which never equals a tapped index, so that block is skipped. Example for a
     * blacklist with direction "out": index 0 is create group and index 6 is block all outgoing,
     * so tapping 6 reaches only the last block and calls applyBlockAll("out").
     */
    private void onOptionSelected(String option, DialogInterface di, int i) {

        // 1. Create group --------------------------------------------------------------------------

        if (i == dialogOptionList.indexOf(createGroupLabel)) {
            // Each matching block closes the options list first. It starts its action only while
            // actionTaken is still false.
            di.dismiss(); // important one !!!
            if (!actionTaken) {
                actionTaken = true;

                try {

                    // Paid users skip the limit check and go straight to the name dialog.
                    if (!Utility.isPaid(appContext)) {
                        // если счётчик на максимуме, то дальше действовать нельзя
                        // т.е. для незарегистрированных пользователей
                        // Each list stores the count of its own groups.
                        String groupsKey = direction.equalsIgnoreCase("out") ? "number_of_groups_current_out" : "number_of_groups_current";
                        // With a current count of 3 and the default limit of 3, 3 >= 3 shows the
                        // limit dialog. After one rewarded view the limit is 4, so 3 < 4 opens the
                        // name dialog on a later attempt.
                        if (prefs.getInt(groupsKey, 0) >= prefs.getInt("number_of_groups_that_paid", 3)) {

                            // Limit dialog with fixed black-on-white text. OK tries the rewarded
                            // ad and cancel only closes it. Nothing here opens the name dialog
                            // after a reward, so the group has to be created on a later attempt.
                            AlertDialog.Builder builderx = new AlertDialog.Builder(hostActivity);
                            TextView message = new TextView(getActivity());
                            message.setText(R.string.to_create_another_group);
                            message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.very_big));
                            message.setPadding(12, 20, 12, 20);
                            message.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                            message.setTextColor(Color.BLACK);
                            message.setBackgroundColor(Color.WHITE);
                            LinearLayout layout = new LinearLayout(getActivity());
                            layout.setOrientation(LinearLayout.VERTICAL);
                            layout.addView(message);

                            builderx.setView(layout);
                            builderx.setNegativeButton(android.R.string.cancel, (di1, i1) -> dismissDialog(di1, i1));
                            builderx.setPositiveButton(android.R.string.ok, (di1, i1) -> onWatchAdClicked(di1, i1));
                            AlertDialog dialog = builderx.create();
                            dialog.show();
                            // Buttons exist only after show(), so their colours are set here
                            // rather than through the builder.
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAlertDialogButtonText));
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAlertDialogButtonText));

                        } else {  // нажимаем "создать группу" для не зарегистрированного пользователя

                            showGroupNameDialog();
                        }

                    } else { // нажимаем "создать группу" для зарегистрированного пользователя

                        showGroupNameDialog();
                    }

                } catch (Exception e) {
                    // Any failure while checking the limit or opening the dialogs is logged and
                    // shown as a short error toast. The toast has its own try, so a failure there
                    // is only logged.
                    Logger.e("ERR:" + e.getMessage(), e.getCause());
                    try {
                        Toast.makeText(appContext, R.string.error, Toast.LENGTH_SHORT).show();
                    } catch (Exception e1) {
                        Logger.e("ERR:" + e1.getMessage());
                    }
                }
            }
        }

        // 2. Add from contacts ---------------------------------------------------------------------

        if (i == dialogOptionList.indexOf(addFromContactsLabel)) {
            di.dismiss(); // important one !!!
            if (!actionTaken) {
                actionTaken = true;
                // Needs READ_CONTACTS. Without it, a rationale dialog leads to the permission
                // request and the contacts dialog is not opened.
                openContactsDialog(hostActivity);
            }
        }

        // 3. Add from call log ---------------------------------------------------------------------

        if (i == dialogOptionList.indexOf(addFromCallsLabel)) {
            di.dismiss(); // important one !!!
            if (!actionTaken) {
                actionTaken = true;
                // send calllog to DFragmentAddFromCallLog
                openCallLogDialog(hostActivity);
            }
        }

        // 4. Add from blocked call log -------------------------------------------------------------

        if (i == dialogOptionList.indexOf(addFromBlockedLabel)) {
            di.dismiss(); // important one !!!
            if (!actionTaken) {
                actionTaken = true;
                // send app call log to DFragmentAddFromAppLog
                openAppLogDialog();
            }
        }

        // 5. Add manually --------------------------------------------------------------------------

        if (i == dialogOptionList.indexOf(addByHandLabel)) {
            di.dismiss(); // important one !!!
            if (!actionTaken) {
                actionTaken = true;

                openManualDialog();
            }
        }

        // 6. Add manually by letters ---------------------------------------------------------------

        if (i == dialogOptionList.indexOf(addByHandLettersLabel)) {
            di.dismiss(); // important one !!!
            if (!actionTaken) {
                actionTaken = true;

                openLettersDialog();
            }
        }

        // 7. Add starts with -----------------------------------------------------------------------

        if (i == dialogOptionList.indexOf(addStartsWithLabel)) {
            di.dismiss(); // important one !!!
            if (!actionTaken) {
                actionTaken = true;

                openStartsWithDialog();
            }
        }

        // 8. Block all incoming ot outgoing --------------------------------------------------------

        if (i == dialogOptionList.indexOf(option)) {
            di.dismiss(); // important one !!!
            if (!actionTaken) {
                actionTaken = true;

                // The block-all label is only in the option set built for callers other than group
                // and whitelist, so only those reach this call. It passes direction, not the label
                // text.
                applyBlockAll(direction);
            }
        }
    }

    private void onPermissionOptionClicked(int permissionType, FragmentActivity activity, DialogInterface di, int which) {
        di.dismiss();
        // permissionType 0 comes from the contacts option and 1 from the call-log option. Any
        // other value only dismisses the rationale. Codes ending in 2 reopen the outgoing list's
        // dialog once granted, those ending in 1 the incoming one.
        boolean out = direction.equalsIgnoreCase("out");
        if (permissionType == 0) {
            MainActivity.checkContactPermissions(activity, out ? 822 : 821);
        } else if (permissionType == 1) {
            MainActivity.checkReadCallLogPermissions(activity, out ? 852 : 851);
        }
    }

    private static void dismissOnCancel(DialogInterface di, int i) {
        di.dismiss();
    }

    /**
     * Checks the trimmed text for emptiness but passes the untrimmed text as the group title. For
     * example, "  Work " passes the check and opens GroupActivity titled "  Work ". A blank name
     * shows a toast and returns without dismissing the dialog.
     */
    private void onGroupNameConfirmed(EditText input, AlertDialog dialog, View v) {
        if (input.getText().toString().trim().equalsIgnoreCase("")) {
            Toast.makeText(dialog.getContext(), R.string.enter_the_name_of_group, Toast.LENGTH_SHORT).show();
            return;
        }

        // The keyboard is hidden before GroupActivity starts and before the dialog closes, using
        // the dialog's context and the input view.
        Utility.hideKeyboardFrom(dialog.getContext(), input);

        // open new activity GroupActivity
        openGroupActivity(dialog.getContext(), input.getText().toString(), direction);
        dialog.dismiss();
    }

    private void onRewardEarned(RewardItem rewardItem) {
        Logger.d(" TAG_ The user earned the reward.");
        rewardItem.getAmount();
        rewardItem.getType();
        // This runs from the rewarded-ad callback. It raises the unpaid group limit
        // "number_of_groups_that_paid" by one, so one more group can be created.
        prefs.edit().putInt("number_of_groups_that_paid", prefs.getInt("number_of_groups_that_paid", 3) + 1).apply();
        Logger.d("WEE_ COUNTS_CURRENT_GROUPS=" + prefs.getInt("number_of_groups_current", 0));

    }

    /**
     * Shows a permission explanation with only an OK button. OK hands permissionType to
     * onPermissionOptionClicked, which closes this dialog and requests the matching permission.
     * The text colour comes from the theme attribute textColor.
     */
    private void showRationaleDialog(FragmentActivity activity, String message, int permissionType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        TextView messageT = new TextView(activity);
        messageT.setText(message);
        messageT.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.very_big));
        messageT.setPadding(12, 20, 12, 20);
        messageT.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        messageT.setTextColor(Utility.getAttr(activity, R.attr.textColor));
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(messageT);
        builder.setView(layout);
        builder.setPositiveButton(android.R.string.ok, (di, which) -> onPermissionOptionClicked(permissionType, activity, di, which));
        AlertDialog dialogr = builder.create();
        dialogr.show();
        // Buttons are looked up only once the dialog is showing, since show() is what creates
        // them.
        if (dialogr.isShowing()) {
            dialogr.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.colorAlertDialogButtonText));
            dialogr.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.colorAlertDialogButtonText));
        }
    }

    // 1. Create group --------------------------------------------------------------------------

    private void showGroupNameDialog() {

        // Name entry for a new group, reusing the single-field layout. Its label is replaced with
        // the group-name prompt.
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        LayoutInflater inflater = hostActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_add_single_layout, null);
        builder.setView(view);
        TextView tvLabel = view.findViewById(R.id.textView1);
        tvLabel.setText(getActivity().getResources().getString(R.string.enter_the_name_of_group));

        final EditText input = view.findViewById(R.id.editNumber);

        builder.setNegativeButton(android.R.string.cancel, (di, which) -> dismissOnCancel(di, which));

        // the click listener is set after show(), so an empty name keeps the dialog open
        builder.setPositiveButton(R.string.next, null);
        AlertDialog dialog = builder.create();

        // requestWindowFeature has to run before show(), which installs the content view. The
        // platform rejects feature requests once the content is set.
        dialog.requestWindowFeature(1 /*Window.FEATURE_NO_TITLE*/);
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> onGroupNameConfirmed(input, dialog, v));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAlertDialogButtonText));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAlertDialogButtonText));
    }

    // 8. Block all incoming ot outgoing --------------------------------------------------------

    private void applyBlockAll(String option) {

        // нажимаем Block All Out в выпадающем разделе списков

        if (option.equalsIgnoreCase("out") && (outBlockDisabled)) {
            // The disabled checks run before anything is written, so an unavailable block-all only
            // shows a toast and triggers no write and no callback.
            Toast.makeText(appContext, R.string.nothing_outgoing_blocked, Toast.LENGTH_LONG).show();
            return;
        }

        // нажимаем Block All In в выпадающем разделе списков

        if (option.equalsIgnoreCase("in") && (inBlockDisabled)) {
            Toast.makeText(appContext, R.string.nothing_incoming_blocked, Toast.LENGTH_LONG).show();
            return;
        }

        // Writes the block-all switch for the direction through MultiprocessPreferences rather
        // than prefs. A direction other than "in" or "out" writes nothing but still reaches the
        // callbacks below.
        if (option.equalsIgnoreCase("out")) {
            MultiprocessPreferences.getDefaultSharedPreferences(appContext).edit().putBoolean("blockall_out", true).apply();
        }

        if (option.equalsIgnoreCase("in")) {
            MultiprocessPreferences.getDefaultSharedPreferences(appContext).edit().putBoolean("blockall_in", true).apply();
        }


        //call back to Activity
        Interfaces.AddDialogListener blacklistListener = null;
        // A "blacklist" host activity must implement AddDialogListener, and a "wlactivity" host
        // must implement WhitelistAddDialogListener. Otherwise the cast throws ClassCastException.
        if (callerType.equalsIgnoreCase("blacklist")) {
            blacklistListener = (Interfaces.AddDialogListener) getActivity();
        }

        Interfaces.WhitelistAddDialogListener whitelistListener = null;
        if (callerType.equalsIgnoreCase("wlactivity")) {
            whitelistListener = (Interfaces.WhitelistAddDialogListener) getActivity();
        }

        // A blacklist host gets both "from_add_dialog_started" flags in MainPref set, whatever the
        // direction, before callbackAll is called on it.
        if (callerType.equalsIgnoreCase("blacklist")) {
            hostActivity.getSharedPreferences("MainPref", Context.MODE_PRIVATE).edit().putBoolean("from_add_dialog_started", true).apply();
            hostActivity.getSharedPreferences("MainPref", Context.MODE_PRIVATE).edit().putBoolean("from_add_dialog_started_out", true).apply();
            if (blacklistListener != null) {
                blacklistListener.callbackAll();
            }
        }
        // Group and whitelist hosts set only "from_add_dialog_started". The whitelist host is then
        // told to refresh through callbackRefreshWhitelist.
        if (callerType.equalsIgnoreCase("groupactivity")) {
            hostActivity.getSharedPreferences("MainPref", Context.MODE_PRIVATE).edit().putBoolean("from_add_dialog_started", true).apply();
        }
        if (callerType.equalsIgnoreCase("wlactivity")) {
            hostActivity.getSharedPreferences("MainPref", Context.MODE_PRIVATE).edit().putBoolean("from_add_dialog_started", true).apply();
            if (whitelistListener != null) {
                whitelistListener.callbackRefreshWhitelist();
            }
        }
    }

    // 4. Add from blocked call log -------------------------------------------------------------

    private void openAppLogDialog() {

        // Passes the application-log lists under "numberListL" and "nameListL" with the caller
        // settings. This option is listed only for whitelist callers whose application log is
        // non-empty.
        DFragmentAddFromAppLog dial = DFragmentAddFromAppLog.newInstance();
        // Every follow-up dialog is made non-cancelable, so back presses and outside taps do not
        // close it; it closes only through its own buttons.
        dial.setCancelable(false);

        Bundle args = new Bundle();
        args.putStringArrayList("numberListL", appLogNumbers); // pass array when dialog is created
        args.putStringArrayList("nameListL", appLogNames); // pass array when dialog is created
        args.putString("who", callerType);
        args.putString("direction", direction);
        args.putString("profname", profileName);
        args.putBoolean("isDisabled", isDisabled);
        dial.setArguments(args);

        // getFragmentManager returns null once the fragment is no longer attached. In that case
        // the follow-up dialog is not shown.
        if (getFragmentManager() != null) {
            dial.show(getFragmentManager(), "dialog61");
        }
    }

    // 3. Add from call log ---------------------------------------------------------------------

    private void openCallLogDialog(FragmentActivity activity) {
        // check permission
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {

            // Without READ_CALL_LOG, a rationale of type 1 is shown instead. Its OK leads to the
            // call-log permission request in onPermissionOptionClicked, and the list dialog is not
            // opened.
            String message = activity.getResources().getString(R.string.rationale_read_call_log);
            showRationaleDialog(activity, message, 1);

        } else {
            // The call-log dialog gets all three list pairs: call log (A), blocked (B) and phone
            // book (C). It does not get blockedTypes.
            DFragmentAddFromCallLog dialog = DFragmentAddFromCallLog.newInstance();
            dialog.setCancelable(false);

            Bundle args = new Bundle();
            args.putStringArrayList("numberListA", callLogNumbers); // pass array when dialog is created
            args.putStringArrayList("nameListA", callLogNames); // pass array when dialog is created
            args.putStringArrayList("numberListB", blockedNumbers); // pass array when dialog is created
            args.putStringArrayList("nameListB", blockedNames); // pass array when dialog is created
            args.putStringArrayList("numberListC", phoneBookNumbers); // pass array when dialog is created
            args.putStringArrayList("nameListC", phoneBookNames); // pass array when dialog is created
            args.putString("who", callerType);
            args.putString("direction", direction);
            args.putString("profname", profileName);
            args.putBoolean("isDisabled", isDisabled);
            dialog.setArguments(args);

            if (getFragmentManager() != null) {
                dialog.show(getFragmentManager(), "dialog6");
            }
        }
    }

    // 2. Add from contacts ---------------------------------------------------------------------

    private void openContactsDialog(FragmentActivity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            // show dialog and request
            String message = activity.getResources().getString(R.string.rationale_read_contacts);
            showRationaleDialog(activity, message, 0);

        } else {

            //refresh phone list again
            if ((phoneBookNumbers != null) && (phoneBookNumbers.isEmpty())) {
                // The refill runs only when the list exists and is empty, and it reads on the
                // calling thread before the dialog is opened. A null list from missing arguments
                // is passed on as null.
                Logger.d("FTA_ here 1");
                // The lists are filled here, before the dialog below is given them, so it never
                // sees them empty or half filled.
                readPhoneBookLists(activity.getApplicationContext());
            } else {
                Logger.d("FTA_ here 2");
            }

            // open dialog
            DFragmentAddFromContacts dialog = DFragmentAddFromContacts.newInstance();
            dialog.setCancelable(false);

            // pass array when dialog is created
            Bundle args = new Bundle();
            args.putStringArrayList("numberListB", blockedNumbers); // pass array when dialog is created
            args.putStringArrayList("nameListB", blockedNames); // pass array when dialog is created
            args.putStringArrayList("numberListC", phoneBookNumbers); // pass array when dialog is created
            args.putStringArrayList("nameListC", phoneBookNames); // pass array when dialog is created
            args.putString("who", callerType);
            Logger.d("DSE_ 1 direction=" + direction);
            args.putString("direction", direction);
            args.putString("profname", profileName);
            args.putBoolean("isDisabled", isDisabled);
            dialog.setArguments(args);

            if (getFragmentManager() != null) {
                dialog.show(getFragmentManager(), "dialog5");
            }

        }
    }

    // 5. Add manually --------------------------------------------------------------------------

    private void openManualDialog() {
        // The manual, letters and starts-with dialogs all get the blocked lists with their types.
        // The first two also get the phone-book lists; the starts-with dialog does not.
        DFragmentAddFromManually dialog = DFragmentAddFromManually.newInstance();
        dialog.setCancelable(false);

        // pass array when dialog is created
        Bundle args = new Bundle();
        args.putStringArrayList("numberListB", blockedNumbers); // pass array when dialog is created
        args.putStringArrayList("nameListB", blockedNames); // pass array when dialog is created
        args.putStringArrayList("typeListB", blockedTypes); // pass array when dialog is created
        args.putStringArrayList("numberListC", phoneBookNumbers); // pass array when dialog is created
        args.putStringArrayList("nameListC", phoneBookNames); // pass array when dialog is created
        args.putString("who", callerType);
        args.putString("direction", direction);
        args.putString("profname", profileName);
        args.putBoolean("isDisabled", isDisabled);
        dialog.setArguments(args);


        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), "dialog8");
        }

    }

    // 6. Add manually by letters ---------------------------------------------------------------

    private void openLettersDialog() {
        DFragmentAddFromManuallyLetters dialog = DFragmentAddFromManuallyLetters.newInstance();
        dialog.setCancelable(false);

        // pass array when dialog is created
        Bundle args = new Bundle();
        args.putStringArrayList("numberListB", blockedNumbers); // pass array when dialog is created
        args.putStringArrayList("nameListB", blockedNames); // pass array when dialog is created
        args.putStringArrayList("typeListB", blockedTypes); // pass array when dialog is created
        args.putStringArrayList("numberListC", phoneBookNumbers); // pass array when dialog is created
        args.putStringArrayList("nameListC", phoneBookNames); // pass array when dialog is created
        args.putString("who", callerType);
        args.putString("direction", direction);
        args.putString("profname", profileName);
        args.putBoolean("isDisabled", isDisabled);
        dialog.setArguments(args);

        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), "dialog8");
        }
    }

    // 7. Add starts with -----------------------------------------------------------------------

    private void openStartsWithDialog() {
        DFragmentAddFromManuallyStartsWith dialog = DFragmentAddFromManuallyStartsWith.newInstance();
        dialog.setCancelable(false);

        // pass array when dialog is created
        Bundle args = new Bundle();
        args.putStringArrayList("numberListB", blockedNumbers); // pass array when dialog is created
        args.putStringArrayList("nameListB", blockedNames); // pass array when dialog is created
        args.putStringArrayList("typeListB", blockedTypes); // pass array when dialog is created
        args.putString("profname", profileName);
        args.putString("who", callerType);
        args.putString("direction", direction);
        args.putBoolean("isDisabled", isDisabled);
        dialog.setArguments(args);

        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), "dialog9");
        }
    }

    // 1. Create group --------------------------------------------------------------------------

    private void openGroupActivity(Context context, String title, String dir) {
        // Starts GroupActivity from the given context with the typed title, "fromwhere" set to
        // "created", the blocked names and numbers, and the direction.
        // overridePendingTransition(0, 0) on the host suppresses the transition. Any exception is
        // only logged. The caller still dismisses the name dialog afterwards, so a failed start
        // leaves nothing open.
        try {
            Intent i = new Intent(context, GroupActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.putExtra("title", title);
            i.putExtra("fromwhere", "created"); // it came from CreateGroup dialog
            i.putStringArrayListExtra("nameListB", blockedNames);
            i.putStringArrayListExtra("numberListB", blockedNumbers);
            i.putExtra("direction", dir);
            Logger.d("SDF_ direction=" + dir);
            context.startActivity(i);
            hostActivity.overridePendingTransition(0, 0);

        } catch (Exception e) {
            Logger.e("ERR:" + e.getMessage());
        }
    }

    private void showRewardedAd() {
        // The ad is shown only to unpaid users once it has loaded, and onRewardEarned raises the
        // group limit. If the load from onCreateDialog has not finished or has failed, the tap
        // does nothing.
        Logger.d("DER_ showRewardedVideo");

        if (Utility.isPaid(appContext))
            return;

        if (rewardedAd != null && !Utility.isPaid(appContext)) {
            if (rewardedAd != null) {
                Activity activityContext = hostActivity;
                rewardedAd.show(activityContext, rewardItem -> onRewardEarned(rewardItem));
            } else {
                Logger.d("TAG_ The rewarded ad wasn't ready yet.");
            }
        }
    }

    /**
     * Creates a fragment without arguments. The caller attaches the arguments read in
     * onCreateDialog before showing it.
     */
    public static DFragmentAdd newInstance() {
        return new DFragmentAdd();
    }

    /**
     * Reads everything from the arguments, builds the option list and returns a dialog that is
     * already showing. Each run resets "add_dialog_appeared" in MainPref to false and starts a new
     * ad load.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        hostActivity = getActivity();

        if (hostActivity == null) {
            dismiss();
        }

        prefs = hostActivity.getSharedPreferences("MainPref", Context.MODE_PRIVATE);

        prefs.edit().putBoolean("add_dialog_appeared", false).apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        appContext = hostActivity.getApplicationContext();

        // read dialog arguments
        Bundle args = getArguments();
        if(args!=null) {
            try {
                callerType = args.getString("who");
                // direction falls back to "in" when absent. The other values have no default, so
                // "who" has to be supplied for the caller-type comparisons below.
                direction = args.getString("direction", "in");
                profileName = args.getString("profname");
                isDisabled = args.getBoolean("isDisabled");
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }


        // Titles: the blacklist title depends on direction, the group title adds its profile name,
        // and the whitelist title is fixed. Other caller types get no title.
        if (callerType.equalsIgnoreCase("blacklist")) {
            if (direction.equalsIgnoreCase("out")) {
                builder.setTitle(getString(R.string.title_blacklist_out));
            } else {
                builder.setTitle(getString(R.string.title_blacklist_in));
            }
        } else if (callerType.equalsIgnoreCase("groupactivity")) {
            builder.setTitle(getString(R.string.group) + " " + profileName);
        } else if (callerType.equalsIgnoreCase("wlactivity")) {
            builder.setTitle(getString(R.string.title_whitelist));
        }

        //  call log list
        if(args!=null) {
            try {
                // Each list read replaces the field's empty initial list.
                // Bundle.getStringArrayList returns null for an absent key, so a missing list
                // leaves the field null.
                callLogNumbers = args.getStringArrayList("numberListA");
                callLogNames = args.getStringArrayList("nameListA");
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }

        // blocked list
        if(args!=null) {
            try {
                blockedNumbers = args.getStringArrayList("numberListB");
                blockedNames = args.getStringArrayList("nameListB");
                blockedTypes = args.getStringArrayList("typeListB");
            } catch (Exception e) {
                Logger.e("ERR:" + e.getMessage());
            }
        }

        // application call log list
        if(args!=null) {
            try {
                appLogNumbers = args.getStringArrayList("numberListL");
                appLogNames = args.getStringArrayList("nameListL");
            } catch (Exception e) {
                Logger.e("ERR:" + e.getMessage());
            }
        }

        // phone book list
        if(args!=null) {
            try {
                phoneBookNumbers = args.getStringArrayList("numberListC");
                phoneBookNames = args.getStringArrayList("nameListC");
            } catch (Exception e) {
                Logger.e("ERR:" + e.getMessage());
            }
        }

        if(args!=null) {
            try {
                inBlockDisabled = args.getBoolean("isBlockInDisabled",false);
                outBlockDisabled = args.getBoolean("isBlockOutDisabled",false);
            } catch (Exception e) {
                Logger.e("ERR:" + e.getMessage());
            }
        }


        Logger.d("FRA_ numberListA=" + callLogNumbers);
        Logger.d("FRA_ numberListC=" + phoneBookNumbers);

        createGroupLabel = appContext.getResources().getString(R.string.create_group);
        addFromContactsLabel = appContext.getResources().getString(R.string.add_from_contacts);
        addFromCallsLabel = appContext.getResources().getString(R.string.add_from_calls_list);
        addFromBlockedLabel = appContext.getResources().getString(R.string.add_from_blocked_list);
        addByHandLettersLabel = appContext.getResources().getString(R.string.add_by_hands_letters);
        addByHandLabel = appContext.getResources().getString(R.string.add_by_hands);
        addStartsWithLabel = appContext.getResources().getString(R.string.add_starts_with);
        blockAllIncomingLabel = appContext.getResources().getString(R.string.block_all_incoming);
        blockAllOutgoingLabel = appContext.getResources().getString(R.string.block_all_outgoing);

        // blockAll starts as the incoming label and switches to the outgoing label only for
        // direction "out". Any other direction value gets the incoming label.
        String blockAll = blockAllIncomingLabel;

        if (direction.equalsIgnoreCase("out")) {
            blockAll = blockAllOutgoingLabel;
        }

        // Group callers get five options, without create group, the application-log option or
        // block all. Whitelist callers add the application-log option only when appLogNumbers is
        // non-empty, giving six. Every other caller gets seven, starting with create group and
        // ending with block all.
        if (callerType.equalsIgnoreCase("groupactivity")) {
            dialogOptions = new String[]{addFromContactsLabel, addFromCallsLabel, addByHandLabel, addByHandLettersLabel, addStartsWithLabel};
        } else if (callerType.equalsIgnoreCase("wlactivity")) {
            if (appLogNumbers.size() > 0) {
                dialogOptions = new String[]{addFromContactsLabel, addFromCallsLabel, addFromBlockedLabel, addByHandLabel, addByHandLettersLabel, addStartsWithLabel};
            } else {
                dialogOptions = new String[]{addFromContactsLabel, addFromCallsLabel, addByHandLabel, addByHandLettersLabel, addStartsWithLabel};
            }
        } else {
            dialogOptions = new String[]{createGroupLabel, addFromContactsLabel, addFromCallsLabel, addByHandLabel, addByHandLettersLabel, addStartsWithLabel, blockAll};
            // The profile name is cleared for this option set, so the follow-up dialogs receive an
            // empty string rather than the argument value.
            profileName = "";
        }

        // Starts an asynchronous rewarded-ad load. The callbacks set or clear rewardedAd, which
        // showRewardedAd checks later when the limit dialog's OK is tapped.
        AdRequest adRequestv = new AdRequest.Builder().build();

        RewardedAd.load(hostActivity,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequestv,
            new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull RewardedAd ad) {
                    rewardedAd = ad;
                    Logger.d("TAG Ad was loaded.");
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    Logger.d("TAG"+ loadAdError.toString());
                    rewardedAd = null;
                }
            });

        // Appends the chosen options to dialogOptionList. dialogItems is then a plain copy in the
        // same order, so item positions and indexOf positions agree.
        Collections.addAll(dialogOptionList, dialogOptions);

        dialogItems = new String[dialogOptionList.size()];
        for (int index = 0; index < dialogOptionList.size(); index++) {
            dialogItems[index] = dialogOptionList.get(index);

        }

        // blockAll is reassigned above, so it is not effectively final and cannot be captured by
        // the lambda. This final copy is captured instead and arrives in onOptionSelected as
        // option.
        String blockAllOption = blockAll;
        builder.setItems(dialogItems, (di, i) -> onOptionSelected(blockAllOption, di, i));
        // Cancel has no handler of its own; tapping it only closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();

        try {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setAttributes(window.getAttributes());
            }
        } catch (Exception e) {
            Logger.e("ERR:" +e.getMessage());
        }

        // Button colours are set after show(), when the buttons exist.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAlertDialogButtonText));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAlertDialogButtonText));

        return dialog;
    }
}
