/*
 * Shows a non-cancelable dialog listing call-log entries taken from the fragment arguments, lets
 * the user search and multi-select them, and passes the chosen numbers to Utility.addDBRecord for
 * the list named by the "who" argument. onCreateDialog reverses the parallel name and number
 * lists, drops excluded numbers, swaps bare-number names for alternates, and wraps each entry as a
 * WorldNumber in two lists: worldNumbers for the adapter and allWorldNumbers for the full set.
 * Every selection change goes through toggleItemSelection, which keeps the neutral button's label,
 * enabled state and click handler in step with the count. OK starts AddNumbersTask, which reads
 * the adapter's selected positions against allWorldNumbers on a worker thread, writes each number,
 * then notifies the host activity through the listener for the list type and closes the dialog.
 */
package ru.zenvotia.callsblockerplus.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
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

/**
 * The dialog is built entirely in onCreateDialog, and its state lives in fields that the button
 * handlers and the task read later.
 */
public class DFragmentAddFromCallLog extends DialogFragment {

    /**
     * callNames and callNumbers are parallel: index i of callNames names the number at index i of
     * callNumbers, so every removal or replacement must touch both lists at the same index.
     */
    private ArrayList<String> callNames = new ArrayList<>();
    private ArrayList<String> callNumbers = new ArrayList<>();
    private ArrayList<String> excludedNumbers = new ArrayList<>();
    /**
     * Parallel lookup pair read from numberListC and nameListC: the name at index i replaces a
     * displayed name that equals the number at index i.
     */
    private ArrayList<String> alternateNumbers = new ArrayList<>();
    private ArrayList<String> alternateNames = new ArrayList<>();

    /**
     * Items handed to WorldAdapter, which is also the object the search box filters.
     */
    List<WorldNumber> worldNumbers = new ArrayList<>();
    /**
     * Holds the same WorldNumber objects as worldNumbers; selection positions refer to this list,
     * and AddNumbersTask reads numbers from it.
     */
    ArrayList<WorldNumber> allWorldNumbers = new ArrayList<>();
    WorldAdapter adapter;
    RecyclerView recyclerView;
    EditText searchInput;
    AlertDialog alertDialog;
    /**
     * The raw "who" value, which AddNumbersTask uses as its list type ("blacklist",
     * "groupactivity" or "wlactivity").
     */
    String contact;
    /**
     * Defaults to "in" when the key is absent and is passed unchanged to every saved record.
     */
    String direction;
    String profileName;
    FragmentActivity activity;

    boolean disabled;
    /**
     * This factory sets no arguments, so the bundle keys read in onCreateDialog have to be
     * supplied with setArguments.
     */
    public static DFragmentAddFromCallLog newInstance() {
        return new DFragmentAddFromCallLog();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        activity=getActivity();
        if (activity==null) {
            dismiss();
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(R.string.add_from_calls_list);

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.addview_layout, null);

        searchInput = dialoglayout.findViewById(R.id.search);
        recyclerView = dialoglayout.findViewById(R.id.list);
        alertDialogBuilder.setView(dialoglayout);
        alertDialogBuilder.setCancelable(false);

        // Every argument read sits in a try block, so a failed read is only logged and the field
        // keeps its earlier value.
        Bundle extras = getArguments();
        if (extras != null) {
            try {
                contact = extras.getString("who");
                direction = extras.getString("direction", "in");
                profileName = extras.getString("profname");
                disabled = extras.getBoolean("isDisabled");

            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }


        if (extras != null) {
            try {

                callNumbers = getArguments().getStringArrayList("numberListA");
                callNames = getArguments().getStringArrayList("nameListA");

            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }
        String allnumbers = String.valueOf(callNumbers);
        Logger.d("FRN_ numberListA=" + allnumbers);

        // Both lists are reversed together so that name i still belongs to number i.
        try {
            Collections.reverse(callNumbers);
            Collections.reverse(callNames);
        }  catch (Exception e) {
            Logger.e("ERR:" + e.getMessage());
        }
        try {

            excludedNumbers = getArguments().getStringArrayList("numberListB");

        } catch (Exception e) {
            Logger.e("ERR:" + e.getMessage());
        }
        try {

            alternateNumbers = getArguments().getStringArrayList("numberListC");
            alternateNames = getArguments().getStringArrayList("nameListC");

        } catch (Exception e) {
            Logger.e("ERR:" + e.getMessage());
        }

        // Исключающие номера удаляются
        if (excludedNumbers!=null && !excludedNumbers.isEmpty()) {
            // Each excluded number removes only its first occurrence, at the same index in both
            // lists; e.g. numbers [A, B, A] with exclusion [A] become [B, A].
            for (int tt = 0; tt< excludedNumbers.size(); tt++) {
                if (callNumbers.contains(excludedNumbers.get(tt))) {
                    int index = callNumbers.indexOf(excludedNumbers.get(tt));
                    callNumbers.remove(index);
                    callNames.remove(index);
                }
            }
        }

        // Подменяются имена у номеров

        if (!alternateNumbers.isEmpty()) {
                for (int ang = 0; ang < callNumbers.size(); ang++) {
                    // A name is replaced only when it equals its own number ignoring case and that
                    // number is in alternateNumbers; e.g. name "123" for number "123", with
                    // numberListC ["123"] and nameListC ["Office"], becomes "Office".
                    if (callNames.get(ang).equalsIgnoreCase(callNumbers.get(ang)) && alternateNumbers.contains(callNames.get(ang))) {
                        callNames.set(ang, alternateNames.get(alternateNumbers.indexOf(callNames.get(ang))));
                    }
                }
        }

        // Заполнение массива WorldNumbers
        for (int i = 0; i < callNumbers.size(); i++) {
            WorldNumber insideDbContacts = new WorldNumber(callNames.get(i), callNumbers.get(i), "");
            worldNumbers.add(insideDbContacts);
        }
        // Filled after the loop with the same objects, so indexOf can map a position in
        // worldNumbers back to its position in the full list.
        allWorldNumbers.addAll(worldNumbers);
        adapter = new WorldAdapter(getActivity(), worldNumbers, this);
        // Reverse layout puts position 0 at the bottom of the list, and stackFromEnd is set as
        // well.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        if (recyclerView!=null) {
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(linearLayoutManager);
            // clearSearchFocus returns false, so the touch is not consumed and scrolling and row
            // taps still reach the list.
            recyclerView.setOnTouchListener(this::clearSearchFocus);
            recyclerView.setAdapter(adapter);
        } else {
            Logger.d("RRR_ recList null");
        }

        searchInput.setSingleLine();
        searchInput.setLines(1);
        searchInput.setMaxLines(1);
        searchInput.setHorizontallyScrolling(true);
        searchInput.setEllipsize(TextUtils.TruncateAt.END);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchInput.setHint(android.R.string.search_go);
        // Every keystroke refilters the adapter through searchWatcher.
        searchInput.addTextChangedListener(searchWatcher);

        // Neutral  button - Select All /  Deselect
        alertDialogBuilder.setNeutralButton(R.string.select_all, null);

        // Cancel button
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            Utility.hideKeyboardFrom(getActivity(), searchInput);
        });

        // Positive button handled later in the show listener
        alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
        alertDialog = alertDialogBuilder.create();

        try{
            alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            Logger.e("ERR:" + e.getMessage());
        }

        // Buttons exist only once the dialog is shown, and a listener set directly on a button
        // replaces the default handler that would close the dialog on click, so OK and select-all
        // leave the dialog open.
        alertDialog.setOnShowListener(dialog -> {
            Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            // The neutral button starts as select-all; toggleItemSelection later swaps its handler
            // for selectAllOnRetoggle, deselectAll or none, depending on the count.
            neutralButton.setOnClickListener(this::selectAllItems);

            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(this::addSelectedNumbers);

            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.colorAlertDialogButtonText));
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.colorAlertDialogButtonText));
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(activity.getResources().getColor(R.color.colorAlertDialogButtonText));

        });

        return alertDialog;

    }

    /**
     * Clears search focus on any touch of the list and returns false so the event still reaches
     * the list.
     */
    private boolean clearSearchFocus(View v, MotionEvent event) {
        searchInput.clearFocus();
        return false;
    }
    /**
     * Same steps as selectAllItems; toggleItemSelection installs it as the neutral handler when
     * the selection drops to zero.
     */
    private void selectAllOnRetoggle(View v) {
        adapter.clearSelection();

        for (int hg = 0; hg < adapter.getItemCount(); hg++) {
            // select all
            toggleItemSelection(allWorldNumbers.indexOf(worldNumbers.get(hg)));
        }
    }
    /**
     * Same steps as selectAllItems; deselectAll installs it as the neutral handler.
     */
    private void selectAllOnClick(View v) {
        adapter.clearSelection();

        for (int hg = 0; hg < adapter.getItemCount(); hg++) {
            // select all
            toggleItemSelection(allWorldNumbers.indexOf(worldNumbers.get(hg)));
        }
    }
    /**
     * Clears the selection, then toggles each position of worldNumbers on under its
     * allWorldNumbers index, the form AddNumbersTask reads. E.g. if worldNumbers holds [C, E] out
     * of [A, B, C, D, E], positions 2 and 4 are toggled. The last toggle switches the button to
     * deselect.
     */
    private void selectAllItems(View v) {

        adapter.clearSelection();

        for (int hg = 0; hg < adapter.getItemCount(); hg++) {
            // select all
            toggleItemSelection(allWorldNumbers.indexOf(worldNumbers.get(hg)));
        }
    }
    /**
     * clearSelection does not go through toggleItemSelection, so the neutral button is reset to an
     * enabled select-all here by hand.
     */
    private void deselectAll(View v) {
        adapter.clearSelection();
        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(getString(R.string.select_all));
        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
        // --- custom button select all
        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(this::selectAllOnClick);
    }
    /**
     * The task gets allWorldNumbers, because selected positions index the full list, and it gets
     * the outer dialog so it can close it when done.
     */
    private void addSelectedNumbers(View v) {
        AddNumbersTask at = new AddNumbersTask(getActivity(), adapter, allWorldNumbers,  alertDialog, contact, profileName, disabled, direction);
        // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it on the default
        // serial executor.
        at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The text is lower-cased in the default locale, and notifyDataSetChanged redraws the
            // whole list after each filter.
            String text = searchInput.getText().toString().toLowerCase(Locale.getDefault());
            adapter.filter(text);
            adapter.notifyDataSetChanged();
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void afterTextChanged(Editable s) { }
    };
    /**
     * Toggles one position and rebuilds the neutral button: disabled with "selected:N" while some
     * items are chosen, enabled select-all when none are, and enabled deselect when the count
     * equals the adapter's item count. E.g. with 3 rows, select-all toggles three times: the
     * button reads selected:1, then selected:2, then deselect.
     */
    private void toggleItemSelection(int position) {
        adapter.toggleSelection(position);
        if (adapter.getSelectedItemCount() != 0) {
            // at least one item selected
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
            String selectedCount = getString(R.string.selected) + ":" + adapter.getSelectedItemCount();
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(selectedCount);
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(null);
        } else {
            // none selected
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(getString(R.string.select_all));
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
            // --- custom button select all

            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(this::selectAllOnRetoggle);
        }

        // all selected: offer deselect
        if (adapter.getSelectedItemCount() == adapter.getItemCount()) {
            // This runs after the branch above, so when every item is selected it overrides the
            // disabled count label.
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(getString(R.string.deselect));
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(this::deselectAll);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * Entry point for row clicks; the position goes straight to toggleItemSelection as an adapter
     * selection position.
     */
    public void onListItemClickCustom(int position, long id) {
        // clicking a row toggles its selection
        toggleItemSelection(position);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause means the dialog and its selection don't survive leaving the screen,
        // for example on rotation or an app switch.
        dismiss();
    }

    /**
     * onPreExecute on the UI thread picks the listener and shows a spinner, doInBackground
     * collects and writes the selected numbers, and onPostExecute on the UI thread notifies the
     * host and closes the outer dialog.
     */
    static class AddNumbersTask extends AsyncTask<Void,Void, Void> {
        FragmentActivity activity;
        Context context;
        WorldAdapter adapter;
        ProgressDialog progressDialog;
        /**
         * The constructor replaces this initial empty list with the fragment's allWorldNumbers
         * list.
         */
        ArrayList<WorldNumber> items = new ArrayList<>();
        ArrayList<String> selectedNumbers = new ArrayList<>();
        ArrayList<String> selectedNames = new ArrayList<>();
        AlertDialog dialog;
        Interfaces.AddDialogListener blacklistListener;
        Interfaces.GroupAddDialogListener groupListener;
        Interfaces.WhitelistAddDialogListener whitelistListener;
        /**
         * The fragment's "who" value, compared ignoring case with "blacklist", "groupactivity" and
         * "wlactivity".
         */
        String listType;
        String profileName;
        /**
         * Filled in doInBackground and read in onPostExecute, where numbers[0] goes to the group
         * listener.
         */
        String[] names;
        String[] numbers;
        List<Integer> selectedIndices;
        boolean isDisabled;
        String direction;


        AddNumbersTask(FragmentActivity activity, WorldAdapter adapter, ArrayList<WorldNumber> items, AlertDialog outerDialog, String listType, String profileName, boolean isDisabled, String direction) {

            this.activity = activity;
            // The application context serves the Toasts, preferences and data source lookups.
            this.context = activity.getApplicationContext();
            this.adapter = adapter;
            this.items = items;
            this.dialog = outerDialog;
            this.listType = listType;
            this.profileName = profileName;
            this.isDisabled = isDisabled;
            this.direction = direction;
        }

        /**
         * Static entry point that shows the nothing-selected Toast for the given task; call it on
         * a thread with a Looper, such as the UI thread.
         */
        public static void notifyNothingSelected(AddNumbersTask addNumbersTask) {
            addNumbersTask.showNothingSelectedToast();
        }

        private void showNothingSelectedToast() {
            try {
                Toast.makeText(context, R.string.nothing_selected, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Logger.e("Err:" + e.getMessage());
            }
        }
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Positions into items (allWorldNumbers), as toggleItemSelection recorded them.
                selectedIndices = adapter.getSelectedItems();


                if (items.size() == 0) {
                    // nothing to do
                } else {
                    // The nested scan keeps item order rather than selection order; e.g.
                    // selections [4, 1] yield item 1 then item 4. A position listed twice would be
                    // added twice.
                    for (int ik = 0; ik < items.size(); ik++) {
                        for (int ig = 0; ig < selectedIndices.size(); ig++) {
                            if (ik == selectedIndices.get(ig)) {
                                selectedNumbers.add(items.get(ik).getNumber());
                                selectedNames.add(items.get(ik).getName());
                            }
                        }
                    }

                    numbers = new String[selectedNumbers.size()];
                    names = new String[selectedNumbers.size()];

                    for (int ij = 0; ij < selectedNumbers.size(); ij++) {
                        numbers[ij] = selectedNumbers.get(ij);
                        // A null name falls back to its number, so names never holds null.
                        if (selectedNames.get(ij) != null) {
                            names[ij] = selectedNames.get(ij);
                        } else {
                            names[ij] = selectedNumbers.get(ij);
                        }

                    }

                    if (numbers.length>0) {

                        // The stored list letter is "w" only for wlactivity; blacklist and
                        // groupactivity both store "b".
                        String listTypeD = "b";
                        if (listType.equalsIgnoreCase("wlactivity")) {
                            listTypeD = "w";
                        }

                        // The disabled flag as text: "1" when disabled, otherwise empty.
                        String disabledStr = "";
                        if (isDisabled) {
                            disabledStr = "1";
                        }

                        // The global block method from the multiprocess preferences, "reject" by
                        // default; for groupactivity the profile's own method replaces it below.
                        final SharedPreferences sharedPref = MultiprocessPreferences.getDefaultSharedPreferences(context);
                        String methodBlock = sharedPref.getString("methodblock_preference", "reject");
                        Logger.d("HUN_3 method=" + methodBlock);
                        String isContact;
                        String mainString;
                        String stealthStr;
                        ArrayList<String> schArray = new ArrayList<>();
                        // For groupactivity, Utility.getSch supplies the profile settings: entries
                        // 0 to 2 fill isContact, mainString and stealthStr, and entry 3 is applied
                        // to each number below. Other lists use "false", "0000" and "0000".
                        if (listType.equalsIgnoreCase("groupactivity")) {
                            schArray = Utility.getSch(profileName, DBManager.getDataSource(context));
                            isContact = schArray.get(0);
                            mainString = schArray.get(1);
                            stealthStr = schArray.get(2);
                            methodBlock = Utility.getMethodCallBlock(context, profileName, DBManager.getDataSource(context));
                        } else {
                            isContact = "false";
                            mainString = "0000";
                            stealthStr = "0000";
                        }

                        String num;
                        String name;


                        for (int jk = 0; jk < numbers.length; jk++) {
                            num = numbers[jk];
                            name = names[jk];

                            // Keeps only digits, +, * and #; e.g. "+7 (912) 345-67-89" becomes
                            // "+79123456789".
                            num = num.replaceAll("[^\\d+*#]", "");


                            if (listType.equalsIgnoreCase("groupactivity")) {
                                Utility.setSchPersGroupByDays(context, num, schArray.get(3));
                            }


                            // The incoming name is kept when checkPhoneNumber returns null or the
                            // number itself; any other result replaces the name with the cleaned
                            // number.
                            String cname = Utility.checkPhoneNumber(context, num);
                            if (cname == null) {
                            } else if (cname.equals(num)) {
                            } else {
                                name = num;
                            }

                            Logger.d("DSR_3 number=" + num + " name=" + name);
                            // One call per number; the profile, data source, disabled flag,
                            // method, direction and the "from_call_log" tag are the same for every
                            // record in this run.
                            Utility.addDBRecord(activity, num, name, "00", "",
                                    ">&&\u00e0\u00e0\u00e0\u00a3\u00a3\u00a3\u00a4\u00a4\u00a9\u00a9234pakfhhhidjalkdf",
                                    isContact, mainString, stealthStr, listTypeD, "00", "", "", profileName,
                                    DBManager.getDataSource(context), disabledStr, methodBlock, direction,
                                    "from_call_log");
                        }
                    } else {
                        // nothing selected: notify on the UI thread
                        try {
                            // Nothing was chosen: this method runs on a worker thread, so the
                            // notice is posted to the UI thread, with the task passed to the
                            // runnable.
                            activity.runOnUiThread(new AddFromCallLogRunnable(this));
                        } catch (Exception e) {
                            Logger.e(e.getMessage());
                        }
                    }

                }

                Utility.hideKeyboard(activity);
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            try {
                // The spinner can be null if its creation failed in onPreExecute, hence the check.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }



            // Listeners are called only when the item list is non-empty, but the outer dialog is
            // closed in every case.
            if (items.size() == 0) {
                // nothing
            } else {

                // Each branch sets "from_add_dialog_started" in "MainPref"; the blacklist branch
                // also sets the "_out" flag before refreshing through callbackAll.
                if (listType.equalsIgnoreCase("blacklist")) {
                    // List fragment callback
                    final SharedPreferences sharedPref = context.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
                    sharedPref.edit().putBoolean("from_add_dialog_started", true).apply();
                    final SharedPreferences sharedPref2 = context.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
                    sharedPref2.edit().putBoolean("from_add_dialog_started_out", true).apply();
                    blacklistListener.callbackAll();
                }

                if (listType.equalsIgnoreCase("groupactivity")) {
                    // List fragment callback
                    final SharedPreferences sharedPref = context.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
                    sharedPref.edit().putBoolean("from_add_dialog_started", true).apply();

                    // Only the first saved number is reported, together with the profile name.
                    if (numbers.length>0) {
                        groupListener.callbackAddedToGroup(profileName, numbers[0]);
                    }
                }

                if (listType.equalsIgnoreCase("wlactivity")) {

                    // List fragment callback
                    final SharedPreferences sharedPref = context.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
                    sharedPref.edit().putBoolean("from_add_dialog_started", true).apply();


                    whitelistListener.callbackRefreshWhitelist();
                }
            }
            // dismiss dialog
            dialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            // runs on the UI thread before the background work

            if (listType.equalsIgnoreCase("blacklist")) {
                // Each listener is set only for its own list type, and onPostExecute calls it only
                // under the same check. The host activity must implement the matching interface,
                // or the cast throws ClassCastException.
                blacklistListener = (Interfaces.AddDialogListener) activity;
            }
            if (listType.equalsIgnoreCase("groupactivity")) {
                groupListener = (Interfaces.GroupAddDialogListener) activity;
            }
            if (listType.equalsIgnoreCase("wlactivity")) {
                whitelistListener = (Interfaces.WhitelistAddDialogListener) activity;
            }


            // show progressdialog
            try {
                progressDialog = new ProgressDialog(activity, R.style.StyledProgressDialog);
                progressDialog.setIndeterminate(true);
                // The back key can cancel the spinner but an outside tap can't; a failure to set
                // the transparent background is only logged.
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                try {
                    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }

                progressDialog.show();

            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }
    }

}
