/*
 * Shows a dialog where the user types one phone number and saves it as a blacklist, whitelist or
 * group record. onCreateDialog reads the source, profile, direction, disabled flag and the contact
 * number and name lists from the arguments, casts the host activity to the listener for that
 * source, and wires the buttons. On OK, onConfirm filters the input, builds the record fields,
 * saves them through Utility.addDBRecord, sets flags in MainPref and calls the listener. For
 * groupactivity the schedule and block method come from the group profile. Empty input shows a
 * toast, and reopenDialog shows a fresh copy with the same arguments.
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

public class DFragmentAddFromManually extends DialogFragment {
    /**
     * Set in onCreateDialog and read by onConfirm, onCancel and reopenDialog, so the button
     * handlers depend on the dialog having been built first.
     */
    FragmentActivity activity;
    /**
     * Only the listener matching sourceName is assigned and the others stay null. onConfirm calls
     * only the one for that same source.
     */
    Interfaces.AddDialogListener listener;
    Interfaces.GroupAddDialogListener listener2;
    Interfaces.WhitelistAddDialogListener listener3;
    EditText numberInput;
    SharedPreferences prefs;
    /**
     * From the isDisabled argument. When true, the record's prefs string is "1" instead of empty.
     */
    boolean disabled;
    Context appContext;
    /**
     * Defaults to "in" when the argument is absent, and is passed unchanged to addDBRecord.
     */
    String direction;
    String profileName;
    String sourceName;
    /**
     * Parallel lists: the name at index i belongs to the number at index i. onCreateDialog
     * replaces these empty defaults with the argument lists.
     */
    private ArrayList<String> names = new ArrayList<>();
    private ArrayList<String> numbers = new ArrayList<>();

    /**
     * Called from the show listener, because the AlertDialog buttons do not exist before the
     * dialog is shown.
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
     * Negative button: cancels the dialog, then hides the phone keyboard the input may have
     * opened.
     */
    private void onCancel(DialogInterface dialog, int which) {
        dialog.cancel();
        Utility.hideKeyboardFrom(appContext, numberInput);
    }

    private void onConfirm(DialogInterface dialog, int which) {
        try {
            // Keeps only digits and '+', '*', '#'. For example "+7 (912) 345-67-89" becomes
            // "+79123456789". Input with none of these characters becomes empty and goes to the
            // retry branch.
            String number = numberInput.getText().toString().replaceAll("[^\\d+*#]", "");
            if (number != null && number.length() >= 1) {
                // Use the contact name when the number is one of the known ones
                String name = number;
                // Only the exact filtered string matches, so a list entry must be stored in the
                // same digits-only form. If a number appears twice, indexOf takes the first name.
                if (numbers.contains(number)) {
                    name = names.get(numbers.indexOf(number));
                }
                String prefs_str = "";

                // Schedule defaults for a record outside a group. They are replaced by the
                // profile's schedule only for groupactivity.
                String d1 = "false", d2 = "0000", d3 = "0000";

                // Only the wlactivity source gives a whitelist record "w". The blacklist,
                // groupactivity and any other source give "b".
                String blackOrWhite = sourceName.equalsIgnoreCase("wlactivity") ? "w" : "b";

                if (disabled) {
                    prefs_str = prefs_str + "1";
                }

                // Block method from the default multiprocess preferences, or "reject" when unset.
                // A group profile overrides it below.
                String methodBlock = MultiprocessPreferences.getDefaultSharedPreferences(appContext)
                        .getString("methodblock_preference", "reject");

                if (sourceName.equalsIgnoreCase("groupactivity")) {
                    // getSch is read by position: indexes 0 to 2 fill d1 to d3, and index 3 goes
                    // to setSchPersGroupByDays for this number.
                    ArrayList<String> res = Utility.getSch(profileName, DBManager.getDataSource(appContext));

                    String fromSch = res.get(0);
                    String tillSch = res.get(1);
                    String daysSch = res.get(2);
                    String daysPerSch = res.get(3);

                    Utility.setSchPersGroupByDays(activity.getApplicationContext(),
                            number.replaceAll("[^\\d+*#]", ""), daysPerSch);
                    String methodblock_preference = Utility
                            .getMethodCallBlock(activity.getApplicationContext(), profileName,
                                    DBManager.getDataSource(activity.getApplicationContext()));

                    // The new number takes the group's schedule and block method instead of the
                    // defaults.
                    d1 = fromSch;
                    d2 = tillSch;
                    d3 = daysSch;
                    methodBlock = methodblock_preference;
                }

                String fromMethod = "from_add_manually";

                // Arguments are positional, so the schedule fields, list type, prefs string, block
                // method, direction and origin tag must stay in these slots.
                Utility.addDBRecord(activity, number, name,
                        "00", "", ">&&\u00e0\u00e0\u00e0\u00a3\u00a3\u00a3\u00a4\u00a4\u00a9\u00a9234pakfhhhidjalkdf", d1, d2, d3,
                        blackOrWhite, "00", "",
                        "", profileName, DBManager.getDataSource(appContext),
                        prefs_str, methodBlock, direction, fromMethod);


                // Each source sets from_add_dialog_started in MainPref before calling its own
                // listener. Only blacklist also sets from_add_dialog_started_out.
                if (sourceName.equalsIgnoreCase("blacklist")) {
                    SharedPreferences sharedPreferences = appContext.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
                    sharedPreferences.edit().putBoolean("from_add_dialog_started", true).apply();
                    sharedPreferences.edit().putBoolean("from_add_dialog_started_out", true).apply();
                    // Not null here, because onCreateDialog assigned it for the same source.
                    listener.callbackAll();
                }
                if (sourceName.equalsIgnoreCase("groupactivity")) {
                    SharedPreferences sharedPreferences = appContext.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
                    sharedPreferences.edit().putBoolean("from_add_dialog_started", true).apply();
                    listener2.callbackAddedToGroup(profileName, number);
                }
                if (sourceName.equalsIgnoreCase("wlactivity")) {
                    SharedPreferences sharedPreferences = appContext.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
                    sharedPreferences.edit().putBoolean("from_add_dialog_started", true).apply();
                    listener3.callbackRefreshWhitelist();
                }

                dialog.dismiss();
            } else {
                // An AlertDialog button click closes the dialog anyway, so a fresh copy is shown
                // instead. It receives the lists, source, profile, direction and disabled flag.
                Toast.makeText(activity, R.string.enter_correct_number, Toast.LENGTH_SHORT).show();
                reopenDialog();
            }

            // Runs after both a save and a reopen: this instance's input loses focus and its
            // keyboard is hidden.
            numberInput.setFocusable(false);
            try {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(numberInput.getWindowToken(), 0);
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        } catch (Exception e) {
            // Any failure, such as a database error or a failing listener, is only logged. The
            // button click still closes the dialog, with no message to the user.
            Logger.e(e.getMessage());
        }
    }

    /**
     * The copy is not cancelable, so back or an outside tap won't close it. Nothing is shown when
     * getFragmentManager returns null.
     */
    private void reopenDialog() {
        DFragmentAddFromManually newFragment = DFragmentAddFromManually.newInstance();
        newFragment.setCancelable(false);
        Bundle args = new Bundle();
        args.putStringArrayList("numberListC", numbers);
        args.putStringArrayList("nameListC", names);
        args.putString("who", sourceName);
        args.putString("profname", profileName);
        args.putString("direction", direction);
        args.putBoolean("isDisabled", disabled);
        newFragment.setArguments(args);
        if (getFragmentManager() != null) {
            newFragment.show(getFragmentManager(), "dialog8");
        }
    }

    /**
     * Public empty constructor so the framework can recreate the fragment. State travels in the
     * arguments Bundle.
     */
    public DFragmentAddFromManually() {
    }

    public static DFragmentAddFromManually newInstance() {
        return new DFragmentAddFromManually();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = getActivity();
        if (activity == null) {
            dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent, because the AlertDialog supplies the container.
        View v = inflater.inflate(R.layout.dialog_add_single_layout, null);
        builder.setTitle(R.string.add_by_hands);
        appContext = activity.getApplicationContext();
        prefs = appContext.getSharedPreferences("MainPref", Context.MODE_PRIVATE);

        try {
            if (getArguments() != null) {
                sourceName = getArguments().getString("who");
                // direction falls back to "in". sourceName and profileName stay null when their
                // keys are missing.
                direction = getArguments().getString("direction", "in");
                profileName = getArguments().getString("profname");
                disabled = getArguments().getBoolean("isDisabled");
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        // The host activity must implement the listener for its source, or this cast throws
        // ClassCastException.
        if (sourceName.equalsIgnoreCase("blacklist")) {
            listener = (Interfaces.AddDialogListener) activity;
        }
        if (sourceName.equalsIgnoreCase("groupactivity")) {
            listener2 = (Interfaces.GroupAddDialogListener) activity;
        }
        if (sourceName.equalsIgnoreCase("wlactivity")) {
            listener3 = (Interfaces.WhitelistAddDialogListener) activity;
        }

        builder.setView(v);
        numberInput = v.findViewById(R.id.editNumber);
        // The phone input type shows a dial-style keyboard. onConfirm still filters whatever text
        // arrives.
        numberInput.setInputType(InputType.TYPE_CLASS_PHONE);
        TextView etvEnterNumber = v.findViewById(R.id.textView1);
        etvEnterNumber.setText(R.string.enter_phone_number);

        try {
            // requireArguments throws when no Bundle was set. The error is logged and the lists
            // keep their empty defaults.
            numbers = requireArguments().getStringArrayList("numberListC");
            names = requireArguments().getStringArrayList("nameListC");
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        builder.setNegativeButton(android.R.string.cancel, this::onCancel);
        builder.setPositiveButton(android.R.string.ok, this::onConfirm);

        final AlertDialog alertDialog = builder.create();
        Window window = alertDialog.getWindow();
        if (window != null) {
            // Requests full width and height for the dialog window.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Button colors are applied on show, once the buttons exist.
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
        // The dialog is dismissed whenever the fragment pauses, for example when another screen
        // comes to the front, so it does not outlive a pause.
        dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
