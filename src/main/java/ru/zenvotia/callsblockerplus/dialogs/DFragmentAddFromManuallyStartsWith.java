/*
 * Shows a dialog for adding one digit string typed by hand as a blacklist, whitelist or group
 * record. The string also fills the record's name and its sixth addDBRecord field. onCreateDialog
 * reads who, profile, direction and the disabled flag from the arguments, casts the host to the
 * listener for who, and wires the buttons. onConfirm filters the input, uses the group profile's
 * schedule and block method for groupactivity, saves the record, sets flags in MainPref and calls
 * the listener. Empty input shows a toast, and reopenDialog shows a fresh copy with the same
 * arguments.
 */
package ru.zenvotia.callsblockerplus.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import ru.zenvotia.callsblockerplus.Interfaces;
import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.utils.Logger;
import ru.zenvotia.callsblockerplus.utils.Utility;

public class DFragmentAddFromManuallyStartsWith extends DialogFragment {
    /**
     * Set in onCreateDialog. onConfirm, onCancel and styleButtons all read them, so those run only
     * after the dialog is built.
     */
    FragmentActivity activity;
    Context appContext;

    /**
     * Only the listener for the current who is assigned. onConfirm calls only that one.
     */
    Interfaces.AddDialogListener listener;
    Interfaces.GroupAddDialogListener listener2;
    Interfaces.WhitelistAddDialogListener listener3;
    EditText numberInput;
    SharedPreferences prefs;
    String who;
    String profileName;
    String direction;
    /**
     * From isDisabled. When true, the record's prefs string is "1" instead of empty.
     */
    boolean disabled;

    public DFragmentAddFromManuallyStartsWith() {
    }

    public static DFragmentAddFromManuallyStartsWith newInstance() {
        return new DFragmentAddFromManuallyStartsWith();
    }

    private void onConfirm(DialogInterface dialog, int which) {
        try {
            // Keeps digits and '+', '*', '#' only. "8 (800) 5" becomes "88005", and input with
            // none of them becomes empty and is refused below.
            String number = numberInput.getText().toString().replaceAll("[^\\d+*#]","");
            String prefs_str = "";

            // Computed before the empty check. Only wlactivity gives "w", and all other sources
            // give "b".
            String blackOrWhite = who.equalsIgnoreCase("wlactivity") ? "w" : "b";

            if (number != null && number.length() >= 1) {
                // Schedule defaults used unless the source is groupactivity.
                String d1 = "false", d2 = "0000", d3 = "0000";
                if (disabled){
                    prefs_str = prefs_str + "1";
                }

                // Default block method from the multiprocess preferences, or "reject" if unset.
                String methodBlock = MultiprocessPreferences.getDefaultSharedPreferences(appContext)
                        .getString("methodblock_preference", "reject");

                if(who.equalsIgnoreCase("groupactivity")) {

                    // Schedule list read by position: 0 to 2 fill d1 to d3, and 3 is stored for
                    // this number below.
                    ArrayList<String> res = Utility.getSch(profileName, DBManager.getDataSource(appContext));

                    String fromSch = res.get(0);
                    String tillSch = res.get(1);
                    String daysSch = res.get(2);
                    String daysPerSch = res.get(3);

                    // The number is already filtered, so the same string goes to the schedule and
                    // to the record.
                    Utility.setSchPersGroupByDays(appContext,
                            number, daysPerSch);

                    String methodblock_preference = Utility.getMethodCallBlock(appContext,
                            profileName, DBManager.getDataSource(appContext));

                    d1 = fromSch;
                    d2 = tillSch;
                    d3 = daysSch;
                    methodBlock = methodblock_preference;
                }

                String fromMethod = "from_add_manually_startwith";

                // No contact lookup here. The filtered string is passed as the number, the name
                // and the sixth argument, in that positional order.
                Utility.addDBRecord(activity, number,
                        number,"00","", number, d1,d2,d3,
                        blackOrWhite, "00", "",
                        "", profileName, DBManager.getDataSource(appContext),
                        prefs_str, methodBlock, direction, fromMethod);

                // Each source sets from_add_dialog_started before its callback. blacklist also
                // sets from_add_dialog_started_out.
                if (who.equalsIgnoreCase("blacklist")) {
                    prefs.edit().putBoolean("from_add_dialog_started", true).apply();
                    prefs.edit().putBoolean("from_add_dialog_started_out", true).apply();
                    listener.callbackAll();
                }
                if (who.equalsIgnoreCase("groupactivity")) {
                    prefs.edit().putBoolean("from_add_dialog_started", true).apply();
                    listener2.callbackAddedToGroup(profileName, number);
                }
                if (who.equalsIgnoreCase("wlactivity")) {
                    prefs.edit().putBoolean("from_add_dialog_started", true).apply();
                    listener3.callbackRefreshWhitelist();
                }

                // Reached only after a save. The empty-input branch relies on the click closing
                // this dialog.
                dialog.dismiss();
            } else {
                Toast.makeText(getActivity(), R.string.enter_correct_number, Toast.LENGTH_SHORT).show();
                reopenDialog();
            }

            // Runs on both branches: the input loses focus and the keyboard is hidden after a save
            // or a reopen.
            numberInput.setFocusable(false);
            Utility.hideKeyboardFrom(getContext(), numberInput);

        } catch (Exception e) {
            // Failures in the database, profile lookup or callbacks are logged only. The dialog
            // closes with no message.
            Logger.e(e.getMessage());
        }
    }

    /**
     * Negative button: cancels the dialog, then hides the keyboard the phone input opened.
     */
    private void onCancel(DialogInterface dialog, int which) {
        dialog.cancel();
        Utility.hideKeyboardFrom(getContext(), numberInput);
    }

    /**
     * Called from the show listener, since the buttons exist only after the dialog is shown. The
     * colors are resolved from the activity context.
     */
    private void styleButtons(AlertDialog dialog, DialogInterface dlgInterface) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(activity, R.color.colorAlertDialogButtonText));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(activity, R.color.colorAlertDialogButtonText));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                .setTextColor(ContextCompat.getColor(activity, R.color.colorAlertDialogButtonText));
    }

    /**
     * The new dialog gets the profile, source, direction and disabled flag of this one.
     */
    private void reopenDialog() {
        // Non-cancelable, so back or an outside tap does not close the retry dialog. It is shown
        // only when getFragmentManager is not null.
        DFragmentAddFromManuallyStartsWith newFragment = DFragmentAddFromManuallyStartsWith.newInstance();
        newFragment.setCancelable(false);
        Bundle args = new Bundle();
        args.putString("profname", profileName);
        args.putString("who", who);
        args.putString("direction", direction);
        args.putBoolean("isDisabled", disabled);
        newFragment.setArguments(args);
        if (getFragmentManager() != null) {
            newFragment.show(getFragmentManager(), "dialog8");
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = getActivity();
        if (activity == null) {
            // When getActivity returns null, dismiss is requested before the rest of the setup
            // runs.
            dismiss();
        }
        appContext = activity.getApplicationContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_add_single_layout, null);
        builder.setTitle(R.string.add_starts_with);
        prefs = getActivity().getBaseContext().getSharedPreferences("MainPref", Context.MODE_PRIVATE);

        try {
            if (getArguments() != null) {
                who = getArguments().getString("who");
                // direction falls back to "in". who and profileName stay null when their keys are
                // absent.
                direction = getArguments().getString("direction", "in");
                profileName = getArguments().getString("profname");
                disabled = getArguments().getBoolean("isDisabled");
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        // The host activity must implement the listener type for its source, or the cast throws
        // ClassCastException.
        if(who.equalsIgnoreCase("blacklist")){
            listener = (Interfaces.AddDialogListener) getActivity();
        }
        if(who.equalsIgnoreCase("groupactivity")){
            listener2 = (Interfaces.GroupAddDialogListener) getActivity();
        }
        if(who.equalsIgnoreCase("wlactivity")){
            listener3 = (Interfaces.WhitelistAddDialogListener) getActivity();
        }

        builder.setView(v);
        numberInput = v.findViewById(R.id.editNumber);
        // A phone-type keyboard. onConfirm still strips anything other than digits, '+', '*' and
        // '#'.
        numberInput.setInputType(InputType.TYPE_CLASS_PHONE);
        TextView etvEnterNumber = v.findViewById(R.id.textView1);
        etvEnterNumber.setText(R.string.enter_first_digits);
        builder.setNegativeButton(android.R.string.cancel, this::onCancel);
        builder.setPositiveButton(android.R.string.ok, this::onConfirm);

        final AlertDialog alertDialog = builder.create();
        try {
            Window w = alertDialog.getWindow();
            if (w != null) {
                // Requests full width and height for the dialog window.
                w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        alertDialog.setOnShowListener(dlgInterface ->
                styleButtons(alertDialog, dlgInterface)
        );
        return alertDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed on each pause, so an unfinished entry is dropped when the screen leaves the
        // foreground.
        dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
