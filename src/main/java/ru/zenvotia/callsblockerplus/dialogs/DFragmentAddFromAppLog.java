/*
 * Shows a full-screen, non-cancelable dialog that lists name/number pairs passed in the fragment
 * arguments, lets the user filter them through a search field and pick entries, then saves the
 * picked numbers on a background task. onCreateDialog builds the WorldNumber list and the adapter;
 * the buttons get their click handlers only once the dialog is shown, in bindDialogButtons. Every
 * selection change goes through toggleItemSelection, which sets the neutral button's label, state
 * and handler from the adapter's counts. The OK button hands the activity, adapter, full list and
 * settings to AddNumbersTask, which writes one record per selected number, notifies the host
 * activity and closes the dialog.
 */
package ru.zenvotia.callsblockerplus.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenvotia.callsblockerplus.Interfaces;
import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.adapters.WorldAdapter;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.models.WorldNumber;
import ru.zenvotia.callsblockerplus.utils.Logger;
import ru.zenvotia.callsblockerplus.utils.Utility;

public class DFragmentAddFromAppLog extends DialogFragment {
    EditText searchField;
    FragmentActivity activity;
    WorldAdapter adapter;
    AlertDialog alertDialog;
    /**
     * Replaced in onCreateDialog by the argument lists; paired with numberList by index, so it
     * must hold at least as many entries as numberList.
     */
    private ArrayList<String> nameList = new ArrayList<>();
    private ArrayList<String> numberList = new ArrayList<>();
    /**
     * The list handed to the adapter, whose positions the select-all loops read.
     */
    List<WorldNumber> numbers = new ArrayList<>();
    /**
     * A separate copy of every entry built in onCreateDialog; select-all maps adapter positions
     * back to indexes in this list, and it is the list AddNumbersTask reads selected positions
     * against.
     */
    ArrayList<WorldNumber> allNumbers = new ArrayList<>();
    /**
     * Filled from the arguments "who", "direction" and "profname"; direction defaults to "in" when
     * the key is absent.
     */
    String who, direction, profName;
    boolean disabled;
    RecyclerView recyclerView;

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the whole field rather than the changed span s, lower-cased in the device
            // locale, so the adapter always filters on the full current query.
            String name = searchField.getText().toString().toLowerCase(Locale.getDefault());
            adapter.filter(name);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };


    @SuppressLint("ClickableViewAccessibility")
    private boolean onListTouch(View view, MotionEvent event) {
        searchField.clearFocus();
        return false;
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        Utility.hideKeyboardFrom(this.getActivity(), searchField);
    }

    /**
     * Runs from the dialog's show listener, because AlertDialog buttons do not exist until the
     * dialog is shown; replacing their click listeners here also stops the dialog from closing on
     * its own after a click.
     */
    private void bindDialogButtons(DialogInterface dialog) {


        final Button buttonNeutral = alertDialog.getButton(Dialog.BUTTON_NEUTRAL);
        buttonNeutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from an empty selection and toggles each visible entry once; indexOf
                // finds the first equal entry in allNumbers. With three visible entries the
                // neutral button ends reading the deselect label after the third toggle.
                adapter.clearSelection();
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    toggleItemSelection(allNumbers.indexOf(numbers.get(i)));
                }
            }
        });


        Button buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arguments go in constructor order, so who becomes the task's list type, profName
                // its profile name and direction its source value.
                AddNumbersTask adnTask = new AddNumbersTask(activity, adapter, allNumbers, alertDialog, profName, who, disabled, direction);
                adnTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        Button buttonNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // These are the same button objects fetched above, fetched again only to set their text
        // color.
        Button buttonPos = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button buttonNeut = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

        buttonNegative.setTextColor(activity.getResources().getColor(R.color.colorAlertDialogButtonText));

        buttonPos.setTextColor(activity.getResources().getColor(R.color.colorAlertDialogButtonText));
        buttonNeut.setTextColor(activity.getResources().getColor(R. color. colorAlertDialogButtonText));
    }


    /**
     * Handler the neutral button gets back when a toggle leaves nothing selected; same steps as
     * the built-in select-all listener.
     */
    private void selectAllItems(View v) {
        adapter.clearSelection();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            toggleItemSelection(allNumbers.indexOf(numbers.get(i)));
        }
    }

    /**
     * Handler restored by resetSelectButton after a deselect.
     */
    private void selectAllFromButton(View v) {
        adapter.clearSelection();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            toggleItemSelection(allNumbers.indexOf(numbers.get(i)));
        }
    }

    /**
     * Clears every selection and resets the neutral button directly, without going through
     * toggleItemSelection.
     */
    private void resetSelectButton(View v) {
        adapter.clearSelection();
        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(getString(R.string.select_all));
        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(this::selectAllFromButton);
    }

    /**
     * Toggles one position in the adapter, then derives the neutral button from the counts.
     * Example with five entries: two selected gives "Selected:2", disabled with no handler; zero
     * selected gives the select-all label and handler; five selected gives the deselect label. The
     * last check runs after the others, so when the list is empty, zero equals zero and the button
     * shows the deselect label.
     */
    private void toggleItemSelection(int position) {
        adapter.toggleSelection(position);

        if (adapter.getSelectedItemCount() != 0) {
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
            // Built as the localized word, a colon and the count, for example "Selected:3".
            String selectedCountText = getString(R.string.selected) + ":" + String.valueOf(adapter.getSelectedItemCount());
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(selectedCountText);

            // A disabled button with no handler, so clicks do nothing while the selection is
            // partial.
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(null);

        } else {
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(getString(R.string.select_all));
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(this::selectAllItems);
        }

        // Overrides whichever branch ran above once every item is selected.
        if (adapter.getSelectedItemCount() == adapter.getItemCount()) {
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(getString(R.string.deselect));
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(this::resetSelectButton);
        }
    }

    public static DFragmentAddFromAppLog newInstance() {
        return new DFragmentAddFromAppLog();
    }

    @SuppressLint("ClickableViewAccessibility")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Kept in a field because the task and the button colors need the activity after this
        // method returns.
        activity = getActivity();

        if (activity == null) {
            dismiss();
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(R.string.add_from_blocked_list);
        @SuppressLint("InflateParams") View v = getActivity().getLayoutInflater().inflate(R.layout.addview_layout, null);
        searchField = v.findViewById(R.id.search);
        recyclerView = v.findViewById(R.id.list);
        adb.setView(v);
        // Back or outside taps do not close the dialog; only the buttons and onPause dismiss it.
        adb.setCancelable(false);

        try {
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                who = bundle.getString("who");
                direction = bundle.getString("direction", "in");
                profName = bundle.getString("profname");
                // Missing keys leave who and profName null and disabled false.
                disabled = bundle.getBoolean("isDisabled");
            }
        } catch (Exception e) {
            Logger.e("ERR:" + e.getMessage());
        }

        try {
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                // If either key is missing, getStringArrayList yields null and the loop below
                // reads a null list.
                numberList = bundle.getStringArrayList("numberListL");
                nameList = bundle.getStringArrayList("nameListL");
            }
        } catch (Exception e) {
            Logger.e("ERR:" + e.getMessage());
        }

        // Builds one entry per number, taking the name at the same index and an empty string as
        // the third value.
        for (int i = 0; i < numberList.size(); i++) {
            WorldNumber worldNumb = new WorldNumber(nameList.get(i), numberList.get(i), "");
            numbers.add(worldNumb);
        }

        // Copied before the adapter is created so allNumbers still holds every entry regardless of
        // what the adapter later does with numbers.
        allNumbers.addAll(numbers);

        adapter = new WorldAdapter(getActivity(), numbers, this);

        // Reverse layout puts position 0 at the bottom and stacking from the end keeps a short
        // list against the bottom edge; setReverseLayout repeats what the constructor already set.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getActivity(), RecyclerView.VERTICAL, true);
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);


        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setOnTouchListener(this::onListTouch);
            recyclerView.setAdapter(adapter);
        } else {
            Logger.d("RRR_ recList null");
        }
        // Keeps the search field to one scrolling line with an ellipsis, and the keyboard shows a
        // Done action instead of a newline.
        searchField.setSingleLine();
        searchField.setLines(1);
        searchField.setMaxLines(1);
        searchField.setHorizontallyScrolling(true);
        searchField.setEllipsize(TextUtils.TruncateAt.END);
        searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchField.setHint(android.R.string.search_go);
        searchField.addTextChangedListener(textWatcher);

        // OK and neutral get null listeners here because their real handlers are attached in
        // bindDialogButtons; Cancel keeps its builder listener, which dismisses explicitly.
        adb.setNeutralButton(R.string.select_all, null);
        adb.setNegativeButton(android.R.string.cancel, this::onCancelClicked);
        adb.setPositiveButton(android.R.string.ok, null);

        alertDialog = adb.create();
        try {
            Window win = alertDialog.getWindow();
            if (win != null) {
                // Stretches the dialog window to fill the screen in both directions after
                // create().
                win.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            }
        } catch (Exception e) {
            Logger.e("ERR:" + e.getMessage());
        }
        alertDialog.setOnShowListener(this::bindDialogButtons);
        return alertDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Takes the clicked position unchanged and passes it to toggleItemSelection; id is not used.
     */
    public void onListItemClickCustom(int position, long id) {
        toggleItemSelection(position);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog closes whenever the fragment pauses, for example when the app goes to the
        // background, so selections are not kept.
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Static so it holds no implicit reference to the fragment; everything it needs is passed into
     * the constructor. onPreExecute runs on the UI thread, doInBackground writes the records,
     * onPostExecute reports back and closes the parent dialog.
     */
    static class AddNumbersTask extends AsyncTask<Void, Void, Void> {

        FragmentActivity activity;
        Context appContext;
        WorldAdapter adapter;
        ArrayList<WorldNumber> numberItems = new ArrayList<>();
        AlertDialog parentDialog;
        String listType, profileName;
        boolean isDisabled;
        String[] selectedNumbers, selectedNames;
        /**
         * Adapter positions read at the start of doInBackground and compared against indexes into
         * numberItems.
         */
        List<Integer> selectedPositions;
        ArrayList<String> phoneNumbers = new ArrayList<>();
        ArrayList<String> contactNames = new ArrayList<>();
        Interfaces.AddDialogListener blacklistListener;
        Interfaces.GroupAddDialogListener groupListener;
        Interfaces.WhitelistAddDialogListener whitelistListener;
        ProgressDialog progressDialog;
        String  source;

        AddNumbersTask(FragmentActivity activity, WorldAdapter adapter, ArrayList<WorldNumber> numberItems,
                   AlertDialog parentDialog, String profileName, String listType, boolean isDisabled, String source) {
            this.activity = activity;
            // The application context is used for preferences, database access and the toast.
            this.appContext = activity.getApplicationContext();
            this.adapter = adapter;
            // Receives the fragment's full allNumbers list, not the list shown in the adapter.
            this.numberItems = numberItems;
            this.parentDialog = parentDialog;
            this.listType = listType;
            this.source = source;
            this.profileName = profileName;
            this.isDisabled = isDisabled;
        }

        /**
         * Static entry point so a runnable holding the task can show the toast on the UI thread.
         */
        public static void notifyNothingSelected(AddNumbersTask task) {
            task.showNothingSelected();
        }

        private void showNothingSelected() {
            try {
                Toast toast = Toast.makeText(appContext, R.string.nothing_selected, Toast.LENGTH_SHORT);
                toast.show();
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // For each list index, every matching selected position appends that entry, so
                // output follows list order and a position listed twice is added twice.
                selectedPositions = adapter.getSelectedItems();
                if (numberItems.size() != 0) {

                    for (int j = 0; j < numberItems.size(); j++) {
                        for (int i = 0; i < selectedPositions.size(); i++) {
                            if (j == selectedPositions.get(i)) {
                                phoneNumbers.add(numberItems.get(j).getNumber());
                                contactNames.add(numberItems.get(j).getName());
                            }
                        }
                    }
                    selectedNumbers = new String[phoneNumbers.size()];
                    selectedNames = new String[phoneNumbers.size()];
                    for (int n = 0; n < phoneNumbers.size(); n++) {
                        selectedNumbers[n] = phoneNumbers.get(n);
                        // A missing name falls back to the number itself, so every record has a
                        // non-null name.
                        if (contactNames.get(n) != null) {
                            selectedNames[n] = contactNames.get(n);
                        } else {
                            selectedNames[n] = phoneNumbers.get(n);
                        }
                    }
                    if (selectedNumbers.length > 0) {
                        String blockType = "b";
                        // Only the list type "wlactivity" gives "w"; every other type, including
                        // group, stores "b".
                        if (listType.equalsIgnoreCase("wlactivity")) {
                            blockType = "w";
                        }
                        String disabledStr = "";
                        if (isDisabled) {
                            disabledStr = "1";
                        }
                        // The global blocking method, defaulting to "reject"; group lists replace
                        // it below with the group's own method.
                        String method = MultiprocessPreferences.getDefaultSharedPreferences(appContext)
                                .getString("methodblock_preference", "reject");
                        // Schedule defaults mean disabled with both times "0000"; group lists
                        // replace them with the values Utility.getSch returns at indexes 0 to 2,
                        // and index 3 is passed per number below.
                        String schEn = "false", schStartS = "0000", schEndS = "0000";
                        ArrayList<String> schList = new ArrayList<>();
                        if (listType.equalsIgnoreCase("groupactivity")) {
                            schList = Utility.getSch(profileName, DBManager.getDataSource(appContext));
                            schEn = schList.get(0);
                            schStartS = schList.get(1);
                            schEndS = schList.get(2);

                            method = Utility.getMethodCallBlock(appContext, profileName, DBManager.getDataSource(appContext));
                        }
                        for (int n = 0; n < selectedNumbers.length; n++) {
                            String newNumber = selectedNumbers[n];
                            String name = selectedNames[n];
                            // Keeps only digits, plus, star and hash: "+7 (912) 345-67-89" becomes
                            // "+79123456789".
                            newNumber = newNumber.replaceAll("[^\\d+*#]", "");
                            if (listType.equalsIgnoreCase("groupactivity")) {
                                Utility.setSchPersGroupByDays(appContext, newNumber, schList.get(3));
                            }
                            String inContacts = Utility.checkPhoneNumber(appContext, newNumber);
                            // A non-null result from checkPhoneNumber is stored in place of the
                            // stripped number; a null result stores the stripped number.
                            if (inContacts == null) {
                                Utility.addDBRecord(activity, newNumber, name, "00", "", ">&&\u00e0\u00e0\u00e0\u00a3\u00a3\u00a3\u00a4\u00a4\u00a9\u00a9234pakfhhhidjalkdf", schEn, schStartS, schEndS, blockType, "00", "", "", profileName, DBManager.getDataSource(appContext), disabledStr, method, source, "from_app_log");
                            } else {
                                Utility.addDBRecord(activity, inContacts, name, "00", "", ">&&\u00e0\u00e0\u00e0\u00a3\u00a3\u00a3\u00a4\u00a4\u00a9\u00a9234pakfhhhidjalkdf", schEn, schStartS, schEndS, blockType, "00", "", "", profileName, DBManager.getDataSource(appContext), disabledStr, method, source, "from_app_log");
                            }
                        }
                    } else {
                        // Nothing was selected: tell the user on the UI thread
                        try {
                            activity.runOnUiThread(new AddFromAppLogRunnable(this));
                        } catch (Exception e) {
                            Logger.e(e.getMessage());
                        }
                    }
                }
                // Reached whether or not anything was selected; any exception in the block is only
                // logged and the task still completes.
                Utility.hideKeyboard(activity);
            } catch (Exception e) {
                Logger.e("ERR:" + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // Closes the spinner shown in onPreExecute before reporting results.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
            // selectedNumbers is assigned only when numberItems is non-empty, matching this check,
            // so the group branch can read its length.
            if (numberItems.size() != 0) {
                if (listType.equalsIgnoreCase("blacklist")) {
                    SharedPreferences mSettings;
                    mSettings = activity.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
                    // Both flags are written to the "MainPref" file before the blacklist activity
                    // is called back.
                    mSettings.edit().putBoolean("from_add_dialog_started", true).apply();
                    mSettings = activity.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
                    mSettings.edit().putBoolean("from_add_dialog_started_out", true).apply();
                    blacklistListener.callbackAll();
                }
                if (listType.equalsIgnoreCase("groupactivity")) {
                    SharedPreferences mSettings;
                    mSettings = activity.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
                    mSettings.edit().putBoolean("from_add_dialog_started", true).apply();
                    if (selectedNumbers.length > 0) {
                        // Only the first selected number is passed to the group callback, and only
                        // if at least one was selected.
                        groupListener.callbackAddedToGroup(profileName, selectedNumbers[0]);
                    }
                }
                if (listType.equalsIgnoreCase("wlactivity")) {
                    SharedPreferences mSettings;
                    mSettings = activity.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
                    mSettings.edit().putBoolean("from_add_dialog_started", true).apply();

                    whitelistListener.callbackRefreshWhitelist();
                }

            }
            // Runs for every outcome, so the list dialog closes after OK even when nothing was
            // added.
            parentDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            // Each cast needs the host activity to implement the matching interface for that list
            // type, or a ClassCastException is thrown; other list types set no listener.
            if (listType.equalsIgnoreCase("blacklist")) {
                blacklistListener = (Interfaces.AddDialogListener) activity;
            }

            if (listType.equalsIgnoreCase("groupactivity")) {
                groupListener = (Interfaces.GroupAddDialogListener) activity;
            }

            if (listType.equalsIgnoreCase("wlactivity")) {
                whitelistListener = (Interfaces.WhitelistAddDialogListener) activity;
            }
            try {
                progressDialog = new ProgressDialog(activity, R.style.StyledProgressDialog);
                progressDialog.setIndeterminate(true);
                // Back can close the spinner but outside taps cannot; closing it does not stop the
                // task.
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                try {
                    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                } catch (Exception e) {
                    Logger.e("ERR:" + e.getMessage());
                }
                progressDialog.show();
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }

    }

}
