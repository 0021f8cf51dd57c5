/*
 * Shows a dialog for adding one entry typed as free text, which may contain letters and spaces, as
 * a blacklist, whitelist or group record. onCreateDialog reads who, profile, direction, the
 * disabled flag and the contact lists from the arguments, casts the host to the listener for who,
 * and wires the buttons. onConfirm keeps the text as typed and builds the record fields, using the
 * group profile's schedule and block method for groupactivity. It then saves through
 * Utility.addDBRecord, marks MainPref and calls the listener. Blank input shows a toast, and
 * reopenDialog shows a fresh copy with the same arguments.
 */
package ru.zenvotia.callsblockerplus.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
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

public class DFragmentAddFromManuallyLetters extends DialogFragment {
    /**
     * Both are set at the start of onCreateDialog. The button handlers use them later, so they
     * need the dialog to have been built.
     */
    FragmentActivity activity;
    Context appContext;

    /**
     * Only the listener whose source equals who is assigned. onConfirm calls that same one, so the
     * others may stay null.
     */
    Interfaces.AddDialogListener listener;
    Interfaces.GroupAddDialogListener listener2;
    Interfaces.WhitelistAddDialogListener listener3;
    EditText numberInput;
    SharedPreferences prefs;
    /**
     * From isDisabled. When true, the prefs string sent to addDBRecord becomes "1".
     */
    boolean disabled;
    String direction;
    String profileName;
    /**
     * Source key that picks the list type, the listener and the preference flags.
     */
    String who;
    /**
     * Parallel lists from numberListC and nameListC: index i of names is the name for index i of
     * numbers.
     */
    private ArrayList<String> names = new ArrayList<String>();
    private ArrayList<String> numbers = new ArrayList<String>();

    /**
     * Public empty constructor for framework recreation. State is passed only through the
     * arguments Bundle.
     */
    public DFragmentAddFromManuallyLetters() {
    }

    public static DFragmentAddFromManuallyLetters newInstance() {
        return new DFragmentAddFromManuallyLetters();
    }

    private void onConfirm(DialogInterface dialog, int which) {
        try {
            // Not filtered, so spaces and letters remain. Input made only of spaces is refused
            // like empty input.
            String number = numberInput.getText().toString();
            if (number != null && number.trim().length() >= 1) {
                // Use the contact name when the entry is one of the known ones
                String name = number;
                // The match is on the raw text, so spaces and case must be identical. "Bob " does
                // not find "Bob". A duplicate entry gives the first name.
                if (numbers.contains(number)) {
                    name = names.get(numbers.indexOf(number));
                }
                String prefs_str = "";

                // Defaults for a record outside a group. groupactivity replaces all three with the
                // profile's schedule.
                String d1 = "false", d2 = "0000", d3 = "0000";

                // Only wlactivity gives "w". Every other source gives a blacklist record "b".
                String blackOrWhite = who.equalsIgnoreCase("wlactivity") ? "w" : "b";

                if (disabled){
                    prefs_str = prefs_str + "1";
                }

                // Default block method from the multiprocess preferences, or "reject" if unset.
                String methodBlock = MultiprocessPreferences.getDefaultSharedPreferences(appContext)
                        .getString("methodblock_preference", "reject");

                if(who.equalsIgnoreCase("groupactivity")) {

                    // The profile schedule is read by position: 0 to 2 become d1 to d3, and 3 is
                    // the per-number value.
                    ArrayList<String> res = Utility.getSch(profileName, DBManager.getDataSource(appContext));

                    String fromSch = res.get(0);
                    String tillSch = res.get(1);
                    String daysSch = res.get(2);
                    String daysPerSch = res.get(3);

                    // Only this call gets a filtered form. "Shop 123" becomes "123", and text with
                    // no digits, '+', '*' or '#' becomes empty. The record and the callback keep
                    // the full text.
                    Utility.setSchPersGroupByDays(appContext,
                            number.replaceAll("[^\\d+*#]",""), daysPerSch);
                    String methodblock_preference = Utility.getMethodCallBlock(appContext,
                            profileName, DBManager.getDataSource(appContext));

                    d1 = fromSch;
                    d2 = tillSch;
                    d3 = daysSch;
                    methodBlock = methodblock_preference;
                }

                String fromMethod = "from_add_fragment_manually_letters";

                // Positional arguments. The origin tag marks the entry as added through this
                // letters dialog.
                Utility.addDBRecord(getActivity(), number, name,
                        "00","", ">&&\u00e0\u00e0\u00e0\u00a3\u00a3\u00a3\u00a4\u00a4\u00a9\u00a9234pakfhhhidjalkdf", d1,d2,d3,
                        blackOrWhite, "00", "",
                        "", profileName, DBManager.getDataSource(appContext),
                        prefs_str,methodBlock, direction, fromMethod);

                // Each matching source sets from_add_dialog_started before calling back. Only
                // blacklist also sets from_add_dialog_started_out.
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

                // Reached only after a successful save. The blank-input branch leaves the click to
                // close this dialog.
                dialog.dismiss();
            } else {
                // The click closes this dialog, so a new one is shown. It carries the lists,
                // source, profile, direction and the disabled flag.
                Toast.makeText(getActivity(), R.string.enter_correct_number, Toast.LENGTH_SHORT).show();
                reopenDialog();
            }

            // Runs on both branches, so the keyboard is hidden after a save and after a reopen.
            numberInput.setFocusable(false);
            try {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // getSystemService can return null, so the call is guarded.
                if (imm != null) {
                    imm.hideSoftInputFromWindow(numberInput.getWindowToken(), 0);
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        } catch (Exception e) {
            // Errors from the database, the profile lookup or a listener are logged and swallowed.
            // The user sees no message.
            Logger.e(e.getMessage());
        }
    }

    /**
     * Buttons exist only after show, so this runs from the show listener. All three get the same
     * text color.
     */
    private void styleButtons(AlertDialog dialog, DialogInterface dlgInterface) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(appContext, R.color.colorAlertDialogButtonText));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(appContext, R.color.colorAlertDialogButtonText));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                .setTextColor(ContextCompat.getColor(appContext, R.color.colorAlertDialogButtonText));
    }

    /**
     * A non-cancelable copy under tag dialog8 keeps the entry form on screen after invalid input.
     * It is skipped when getFragmentManager returns null.
     */
    private void reopenDialog() {
        DFragmentAddFromManuallyLetters newFragment = DFragmentAddFromManuallyLetters.newInstance();
        newFragment.setCancelable(false);
        Bundle args = new Bundle();
        args.putStringArrayList("numberListC", numbers);
        args.putStringArrayList("nameListC", names);
        args.putString("who", who);
        args.putString("profname", profileName);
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
            dismiss();
        }
        // The application context outlives the dialog. onConfirm uses it for preferences and the
        // database after the click.
        appContext = activity.getApplicationContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        @SuppressLint("InflateParams") View v = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_add_single_layout, null);

        builder.setTitle(R.string.add_by_hands_letters);
        // Same MainPref file that onConfirm writes the dialog flags to.
        prefs = getActivity().getBaseContext().getSharedPreferences("MainPref", Context.MODE_PRIVATE);

        try {
            if (getArguments() != null) {
                who = getArguments().getString("who");
                // direction defaults to "in". who and profileName stay null when their keys are
                // missing.
                direction = getArguments().getString("direction", "in");
                profileName = getArguments().getString("profname");
                disabled = getArguments().getBoolean("isDisabled");
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        // The host must implement the listener type for its source, or the cast throws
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
        // No input type is set here, unlike the number dialogs, so the layout's own type applies
        // and letters can be typed.
        TextView etvEnterNumber = v.findViewById(R.id.textView1);
        etvEnterNumber.setText(R.string.enter_phone_number_letters);
        try {
            // Without a Bundle, requireArguments throws. The error is logged with an "Err:" prefix
            // and the lists stay empty.
            numbers = requireArguments().getStringArrayList("numberListC");
            names = requireArguments().getStringArrayList("nameListC");
        } catch (Exception e) {
            Logger.e("Err:" + e.getMessage());
        }
        // Negative button: cancels, then hides the keyboard. A null InputMethodManager or any
        // error is skipped or logged.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                try {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(numberInput.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
            }
        });
        builder.setPositiveButton(android.R.string.ok, this::onConfirm);
        final AlertDialog alertDialog = builder.create();
        try {
            Window window = alertDialog.getWindow();
            if (window != null) {
                // Requests full width and height for the dialog window.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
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
        // Dismissed on every pause, so the form does not remain after the app goes to the
        // background.
        dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
