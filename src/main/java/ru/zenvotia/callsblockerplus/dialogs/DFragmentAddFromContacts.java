/*
 * Shows phone contacts that are not yet in a target list, lets the user filter them by name and
 * select some, then saves the selection in the background and tells the calling activity.
 * onCreateDialog reads the number lists from the arguments, removes numbers already present, sorts
 * the rest and binds them to a WorldAdapter. Selection indices point into allNumbers, and the
 * neutral button's label and handler are rebuilt after every toggle. Pressing OK starts
 * AddContactsTask. It shows a spinner, writes one DB record per selected contact, calls back the
 * activity named by the "who" argument and then closes the dialog.
 */
package ru.zenvotia.callsblockerplus.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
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
 * The dialog expects the arguments "numberListC" and "nameListC" as parallel lists. Index i of one
 * list matches index i of the other, and that pairing is kept through every removal.
 */
public class DFragmentAddFromContacts extends DialogFragment {

    /**
     * List the adapter displays and filters. toggleAllItems reads its entries by the adapter's
     * visible position.
     */
    List<WorldNumber> worldNumbers = new ArrayList<WorldNumber>();
    /**
     * Contact names, kept index-aligned with numberListC.
     */
    private ArrayList<String> nameListC = new ArrayList<>();
    private ArrayList<String> numberListC = new ArrayList<>();
    /**
     * Numbers already in the target list; any contact whose number appears here is left out of the
     * dialog.
     */
    private ArrayList<String> numberListB = new ArrayList<>();

    String caller, profileName, direction;
    boolean isDisabled;
    /**
     * Full sorted snapshot taken before any filtering. Selected positions are indices into this
     * list, and AddContactsTask resolves them against it.
     */
    ArrayList<WorldNumber> allNumbers = new ArrayList<WorldNumber>();
    FragmentActivity activity;
    WorldAdapter adapter;
    RecyclerView recyclerView;
    EditText searchEdit;
    LinearLayoutManager layoutManager;
    /**
     * Kept so the buttons can be rewired after the dialog is shown and so the task can dismiss it.
     */
    AlertDialog alertDialog;

    public DFragmentAddFromContacts() {
    }

    public static DFragmentAddFromContacts newInstance() {
        return new DFragmentAddFromContacts();
    }

    /**
     * Builds the dialog in a fixed order: read the arguments, drop duplicates, sort, bind the
     * adapter, then create the AlertDialog. Button listeners are attached only once the dialog is
     * shown.
     */
    @SuppressLint("ClickableViewAccessibility")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.d("GTY_ onCreate add contact dialog");
        activity = getActivity();
        if (activity == null) {
            dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getActivity().getResources().getString(R.string.add_from_contacts));

        View addView = getActivity().getLayoutInflater().inflate(R.layout.addview_layout, null);
        searchEdit = addView.findViewById(R.id.search);
        recyclerView = addView.findViewById(R.id.list);

        builder.setView(addView);
        // With the dialog not cancelable, back and outside taps do nothing, so it closes only
        // through Cancel or the add task.
        builder.setCancelable(false);

        try {
            Bundle args = getArguments();
            if (args != null) {
                caller = args.getString("who"); //"blacklist", "wlactivity", "groupactivity"
                direction = args.getString("direction", "in");
                profileName = args.getString("profname");
                isDisabled = args.getBoolean("isDisabled");
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        try {
            Bundle args2 = getArguments();
            if (args2 != null) {
                numberListB = args2.getStringArrayList("numberListB");
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        try {
            Bundle args2 = getArguments();
            if (args2 != null) {
                numberListC = args2.getStringArrayList("numberListC");
                nameListC = args2.getStringArrayList("nameListC");
            }
        } catch (Exception e) {
            Logger.e("DSA_" + e.getMessage());
        }

        //убираем из listC те, что уже добавлены
        if (numberListB != null) {
            if (!numberListB.isEmpty()) {
                for (int k = 0; k < numberListB.size(); k++) {
                    // Removes the first occurrence from both lists at the same index, which keeps
                    // names paired with numbers. For example, C=[111,222,333] with names [A,B,C]
                    // and B=[222] gives C=[111,333] and names [A,C].
                    if (numberListC.contains(numberListB.get(k))) {
                        int v = numberListC.indexOf(numberListB.get(k));
                        numberListC.remove(v);
                        nameListC.remove(v);
                    }
                }
            }
        }

        // Wraps each remaining pair in a WorldNumber with an empty third field.
        for (int i = 0; i < numberListC.size(); i++) {
            WorldNumber worldNumber = new WorldNumber(nameListC.get(i), numberListC.get(i), "");
            worldNumbers.add(worldNumber);
        }

        // compareByName sorts in descending order. The reversed layout below puts position 0 at
        // the bottom, so the visible list reads alphabetically from the top.
        Collections.sort(worldNumbers, (arg0, arg1) -> compareByName(arg0, arg1));
        // The copy is taken after sorting, so allNumbers and the unfiltered worldNumbers start in
        // the same order.
        allNumbers.addAll(worldNumbers);

        adapter = new WorldAdapter(getActivity(), worldNumbers, DFragmentAddFromContacts.this);

        // The constructor's third argument already reverses the layout. setReverseLayout repeats
        // it, and stackFromEnd anchors the items to the end.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
        layoutManager.setStackFromEnd(true);
        layoutManager.setReverseLayout(true);

        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(layoutManager);
            // Any touch on the list drops focus from the search field. Returning false lets the
            // list still handle the event.
            recyclerView.setOnTouchListener((v, event) -> {
                clearSearchFocus(v, event);
                return false;
            });
            recyclerView.setAdapter(adapter);
        } else {
            Logger.d("RRR_ recList null");
        }

        // A new blocker is made for each dialog and handed to the focus listener, which can attach
        // or detach it through setTouchListenerFor.
        final TouchBlocker touchBlocker = new TouchBlocker();
        searchEdit.setOnFocusChangeListener(new ContactsFocusListener(this, touchBlocker));
        searchEdit.setSingleLine();
        searchEdit.setLines(1);
        searchEdit.setMaxLines(1);
        searchEdit.setHorizontallyScrolling(true);
        searchEdit.setEllipsize(TextUtils.TruncateAt.END);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchEdit.setHint(android.R.string.search_go);
        searchEdit.addTextChangedListener(searchWatcher);

        // The null listeners create the buttons without handlers. setupButtons replaces them once
        // the dialog is shown, so OK and Select all do not auto-dismiss the dialog.
        builder.setNeutralButton(R.string.select_all, null);
        builder.setNegativeButton(android.R.string.cancel, (di, i) -> dismissAndHideKeyboard(di, i));
        builder.setPositiveButton(android.R.string.ok, null);

        alertDialog = builder.create();

        try {
            // Asks for a full-width, full-height window for the dialog.
            Window window = alertDialog.getWindow();
            if (window != null)
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        // Buttons exist only after the dialog is shown, so they are wired in the show listener.
        alertDialog.setOnShowListener(di -> setupButtons(di));
        return alertDialog;
    }

    private boolean clearSearchFocus(View v, MotionEvent event) {
        searchEdit.clearFocus();
        return false;
    }

    private void dismissAndHideKeyboard(DialogInterface di, int i) {
        di.dismiss();
        Utility.hideKeyboardFrom(getActivity(), searchEdit);
    }

    /**
     * Overriding the positive button's click listener keeps the dialog open until AddContactsTask
     * dismisses it in onPostExecute.
     */
    private void setupButtons(DialogInterface di) {
        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> toggleAllItems(v));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> startAddTask(v));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.colorAlertDialogButtonText));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.colorAlertDialogButtonText));
        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(activity, R.color.colorAlertDialogButtonText));
    }

    /**
     * Static entry that lets a separate focus listener switch the blocker on the dialog's list.
     */
    public static void setTouchListenerFor(final DFragmentAddFromContacts dialogHolder, final TouchBlocker touchBlocker, View view, boolean hasFocus) {
        dialogHolder.setTouchListenerEnabled(touchBlocker, view, hasFocus);
    }

    /**
     * While the search field has focus, the blocker is attached and the list ignores touches.
     * Losing focus removes it.
     */
    private void setTouchListenerEnabled(TouchBlocker touchBlocker, View view, boolean hasFocus) {
        if (hasFocus) {
            recyclerView.addOnItemTouchListener(touchBlocker);
        } else {
            recyclerView.removeOnItemTouchListener(touchBlocker);
        }
    }

    // Swallows all touches on the list while the search field has focus
    static class TouchBlocker implements RecyclerView.OnItemTouchListener {
        private TouchBlocker() {
        }

        /**
         * Returning true claims every touch for the list, and the empty onTouchEvent then discards
         * it, so items can be neither tapped nor scrolled.
         */
        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            return true;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the whole field rather than the changed part and lowercases it with the
            // default locale before filtering.
            String text = searchEdit.getText().toString().toLowerCase(Locale.getDefault());
            adapter.filter(text);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Clears the selection, then toggles each visible item by its index in allNumbers. Every item
     * that passes the current filter ends up selected. With 3 visible items, the third toggle
     * makes the count equal the item count, so the button turns into Deselect.
     */
    private void toggleAllItems(View v) {
        adapter.clearSelection();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            toggleItemSelection(allNumbers.indexOf(worldNumbers.get(i)));
        }
    }

    /**
     * Each OK press starts a new task on the shared thread pool, using the adapter's selection at
     * that moment.
     */
    private void startAddTask(View v) {
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> task = new AddContactsTask(activity, adapter, allNumbers, alertDialog, caller, direction, profileName, isDisabled);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void selectAllItems(View v) {
        adapter.clearSelection();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            toggleItemSelection(allNumbers.indexOf(worldNumbers.get(i)));
        }
    }

    private void selectAll(View v) {
        adapter.clearSelection();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            toggleItemSelection(allNumbers.indexOf(worldNumbers.get(i)));
        }
    }

    /**
     * Clears the selection directly instead of going through toggleItemSelection, so it restores
     * the Select all label, enabled state and handler itself.
     */
    private void resetSelectButton(View v) {
        adapter.clearSelection();
        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(getString(R.string.select_all));
        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v1 -> selectAllItems(v1));
    }

    /**
     * Toggles one index in allNumbers, then recomputes the neutral button. With some but not all
     * items selected, it shows "Selected:N" and is disabled. With none selected, it offers Select
     * all.
     */
    private void toggleItemSelection(int position) {
        adapter.toggleSelection(position);

        if (adapter.getSelectedItemCount() != 0) {
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
            String e = getString(R.string.selected) + ":" + String.valueOf(adapter.getSelectedItemCount());
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(e);
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(null);
        } else {
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(getString(R.string.select_all));
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v1 -> selectAll(v1));
        }
        // This check runs last and overrides the disabled state set above. With 3 of 3 selected,
        // the button becomes an enabled Deselect bound to resetSelectButton.
        if (adapter.getSelectedItemCount() == adapter.getItemCount()) {
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(getString(R.string.deselect));
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v1 -> resetSelectButton(v1));
        }
    }

    public void onListItemClickCustom(int position) {
        toggleItemSelection(position);
    }

    /**
     * The operands are swapped, so the order is descending and ignores case. For example, "anna"
     * vs "Bob" compares "Bob" to "anna", which is positive, so Anna sorts after Bob.
     */
    private static int compareByName(WorldNumber lhs, WorldNumber rhs) {
        return rhs.getName().compareToIgnoreCase(lhs.getName());
    }

    /**
     * Saves the selected contacts off the UI thread. The worldNumbers field here is the dialog's
     * allNumbers, so selected positions index it directly.
     */
    static class AddContactsTask extends AsyncTask<Void, Void, Void> {
        ArrayList<String> numberList = new ArrayList<>();
        ArrayList<String> nameList = new ArrayList<>();
        String[] selectedNumbers, selectedNames;
        Activity activity;
        Context context;
        Interfaces.AddDialogListener listener;
        Interfaces.GroupAddDialogListener listener2;
        Interfaces.WhitelistAddDialogListener listener3;
        ProgressDialog progressDialog;
        WorldAdapter adapter;
        ArrayList<WorldNumber> worldNumbers;
        List<Integer> selectedPositions;
        AlertDialog dialog;
        String caller, direction, profileName;
        boolean isDisabled;

        AddContactsTask(final Activity activity, WorldAdapter adapter, ArrayList<WorldNumber> worldNumbers, AlertDialog dialog, String caller, String direction, String profileName, boolean isDisabled) {
            this.activity = activity;
            this.context = activity.getApplicationContext();
            this.adapter = adapter;
            this.worldNumbers = worldNumbers;
            this.dialog = dialog;
            this.caller = caller;
            this.direction = direction;
            this.profileName = profileName;
            this.isDisabled = isDisabled;
        }

        public static void notifyNothingSelected(AddContactsTask task) {
            task.showNothingSelected();
        }

        @Override
        protected void onPreExecute() {
            // Picks the callback that matches caller. The activity must implement that interface,
            // or the cast throws.
            if (caller.equalsIgnoreCase("blacklist")) {
                listener = (Interfaces.AddDialogListener) activity;
            }
            if (caller.equalsIgnoreCase("groupactivity")) {
                listener2 = (Interfaces.GroupAddDialogListener) activity;
            }
            if (caller.equalsIgnoreCase("wlactivity")) {
                listener3 = (Interfaces.WhitelistAddDialogListener) activity;
            }

            try {
                // Shows an indeterminate spinner on a transparent background. A failure here is
                // logged and does not stop the task.
                progressDialog = new ProgressDialog(activity, R.style.StyledProgressDialog);
                progressDialog.setIndeterminate(true);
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

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread and reads the adapter's selection.
            selectedPositions = adapter.getSelectedItems();

            if (worldNumbers.size() != 0) {
                // Collects entries in list order rather than selection order. For example,
                // selected [2,0] over four entries yields numbers [n0,n2]. A position listed twice
                // would be added twice.
                for (int i = 0; i < worldNumbers.size(); i++) {
                    for (int j = 0; j < selectedPositions.size(); j++) {
                        if (i == selectedPositions.get(j)) {
                            numberList.add(worldNumbers.get(i).getNumber());
                            nameList.add(worldNumbers.get(i).getName());
                        }
                    }
                }
                selectedNumbers = new String[numberList.size()];
                selectedNames = new String[numberList.size()];
                for (int i = 0; i < numberList.size(); i++) {
                    selectedNumbers[i] = numberList.get(i);
                    selectedNames[i] = nameList.get(i);
                }

                if (selectedNumbers.length > 0) {
                    Logger.d("FRG_ who=" + caller);
                    // The whitelist caller writes to table "w". Every other caller writes to "b".
                    String table = caller.equalsIgnoreCase("wlactivity") ? "w" : "b";
                    String disabledStr = isDisabled ? "1" : "";
                    // Uses the block method from the shared preferences, with "reject" as the
                    // default. The group branch replaces it with the profile's own method.
                    String methodBlock = MultiprocessPreferences.getDefaultSharedPreferences(context).getString("methodblock_preference", "reject");
                    ArrayList<String> schedule = new ArrayList<>();
                    String schFlag, schStart, schEnd;
                    // For a group, the first three entries of the profile schedule supply the
                    // flag, start and end. The fourth entry is applied to each number below.
                    if (caller.equalsIgnoreCase("groupactivity")) {
                        //by timer in add groupactivity
                        ArrayList<String> sch = Utility.getSch(profileName, DBManager.getDataSource(context));
                        schFlag = sch.get(0);
                        schStart = sch.get(1);
                        schEnd = sch.get(2);
                        schedule.addAll(sch);
                        //method by default in add groupactivity
                        methodBlock = Utility.getMethodCallBlock(context, profileName, DBManager.getDataSource(context));
                    } else {
                        // Outside groups, records are saved with scheduling off and both times set
                        // to "0000".
                        schFlag = "false";
                        schStart = "0000";
                        schEnd = "0000";
                    }

                    for (int i = 0; i < selectedNumbers.length; i++) {
                        if (caller.equalsIgnoreCase("groupactivity")) {
                            Utility.setSchPersGroupByDays(context, selectedNumbers[i], schedule.get(3));
                        }
                        String arch = ">&&\u00e0\u00e0\u00e0\u00a3\u00a3\u00a3\u00a4\u00a4\u00a9\u00a9234pakfhhhidjalkdf";

                        // Writes one record per selected contact, tagged "from_contacts_dialog",
                        // with the chosen table, schedule, disabled flag, method and direction.
                        Utility.addDBRecord(activity, selectedNumbers[i], selectedNames[i], "00", "", arch,
                                schFlag, schStart, schEnd, table, "00", "", "", profileName,
                                DBManager.getDataSource(context), disabledStr, methodBlock, direction, "from_contacts_dialog");
                    }
                } else {
                    try {
                        // With nothing selected, the notice is posted to the UI thread through
                        // AddFromContactsRunnable.
                        activity.runOnUiThread(new AddFromContactsRunnable(AddContactsTask.this));
                    } catch (Exception e) {
                        Logger.e("Err:" + e.getMessage());
                    }
                }
            } else {
                // An empty contact list cancels the dialog without writing anything.
                dialog.cancel();
            }

            Utility.hideKeyboard(activity);
            return null;
        }

        private void showNothingSelected() {
            try {
                Toast.makeText(context, R.string.nothing_selected, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }

            // Runs on the UI thread. It hides the spinner, sets the MainPref flags for the caller
            // and calls its listener. The dialog is dismissed in every case, including when
            // nothing was selected.
            if (worldNumbers.size() != 0) {
                if (caller.equalsIgnoreCase("blacklist")) {
                    SharedPreferences sharedPreferencesMain = activity.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
                    sharedPreferencesMain.edit().putBoolean("from_add_dialog_started", true).apply();
                    // Only the blacklist caller also sets the outgoing flag.
                    sharedPreferencesMain.edit().putBoolean("from_add_dialog_started_out", true).apply();
                    listener.callbackAll();
                }
                if (caller.equalsIgnoreCase("groupactivity")) {
                    SharedPreferences sharedPreferencesMain = activity.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
                    sharedPreferencesMain.edit().putBoolean("from_add_dialog_started", true).apply();
                    // The group listener receives only the first selected number.
                    if (selectedNumbers.length > 0)
                        listener2.callbackAddedToGroup(profileName, selectedNumbers[0]);
                }
                if (caller.equalsIgnoreCase("wlactivity")) {
                    SharedPreferences sharedPreferencesMain = activity.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
                    sharedPreferencesMain.edit().putBoolean("from_add_dialog_started", true).apply();
                    listener3.callbackRefreshWhitelist();
                }
            }
            dialog.dismiss();
        }

    }
}
