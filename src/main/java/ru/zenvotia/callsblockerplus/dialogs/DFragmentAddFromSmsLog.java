/*
 * Shows a full-screen, searchable, multi-select list of phone numbers passed in the fragment
 * arguments and adds the chosen ones to a blacklist, whitelist or group. onCreateDialog builds
 * parallel number/label lists: it drops excluded numbers and swaps mapped numbers for names, then
 * wraps each pair in a WorldNumber and hands the list to WorldAdapter. toggleItemSelection keeps
 * the neutral button in step with the adapter's selection. The OK button starts SmsNumberTask,
 * which writes each selected entry through Utility.addDBRecord off the main thread. It then
 * notifies the host activity through the listener that matches the "who" argument and closes the
 * dialog.
 */
package ru.zenvotia.callsblockerplus.dialogs;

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
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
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

public class DFragmentAddFromSmsLog extends DialogFragment{

    /**
     * Filled from the "who", "direction", "profname" and "isDisabled" arguments; source also picks
     * which listener interface the host activity is cast to.
     */
    String source;
    String direction;
    String profileName;
    boolean disabled;
    /**
     * Kept so toggleItemSelection can reach the neutral button after the dialog is built.
     */
    AlertDialog dialog;
    Interfaces.AddDialogListener blacklistListener;
    Interfaces.GroupAddDialogListener groupListener;
    Interfaces.WhitelistAddDialogListener whitelistListener;
    EditText searchField;
    WorldAdapter adapter;
    RecyclerView recyclerView;
    FragmentActivity activity;
    /**
     * Handed to the adapter as its backing list, so the adapter's positions are read through this
     * list.
     */
    List<WorldNumber> worldNumbers = new ArrayList<>();
    /**
     * Snapshot of every entry built in onCreateDialog; selection positions are indices into this
     * list, and SmsNumberTask reads the chosen entries from it.
     */
    ArrayList<WorldNumber> allNumbers = new ArrayList<>();
    /**
     * Raw numbers from "numberListAS", kept index-aligned with displayNumbers through reversal and
     * exclusion.
     */
    private ArrayList<String> numberList = new ArrayList<>();
    /**
     * Numbers from "numberListB" that are removed from the list before it is shown.
     */
    private ArrayList<String> excludedNumbers = new ArrayList<>();
    /**
     * Numbers from "numberListC"; the label at the same index in displayNames replaces a matching
     * number's label.
     */
    private ArrayList<String> mappedNumbers = new ArrayList<>();
    private ArrayList<String> displayNumbers = new ArrayList<>();
    private ArrayList<String> displayNames = new ArrayList<>();
    SharedPreferences prefs;
    /**
     * Each keystroke lowercases the whole field with the default locale and refilters the adapter,
     * so matching is case-insensitive only if the adapter compares lowercased text too.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = searchField.getText().toString().toLowerCase(Locale.getDefault());
            adapter.filter(text);
            adapter.notifyDataSetChanged();
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Toggles one position and then resets the neutral button. With some items selected, it is
     * disabled and shows the count, e.g. 3 of 5 gives "Selected:3". With none selected, it becomes
     * an enabled "select all". The all-selected check runs last and overrides both, so 5 of 5
     * shows an enabled "deselect". With 0 items and 0 selected, the equality also holds and
     * "deselect" wins.
     */
    final void toggleItemSelection(int position){
        adapter.toggleSelection(position);
        if (adapter.getSelectedItemCount() != 0){
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(getString(R.string.selected)+":"+(String.valueOf(adapter.getSelectedItemCount())));
            // The listener is cleared as well as the button disabled, so a stale select-all
            // handler cannot fire.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(null);
        } else {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(getString(R.string.select_all));
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapter.clearSelection();
                    for (int i = 0; i < adapter.getItemCount(); i++){
                        // Each adapter position is mapped through worldNumbers to its index in
                        // allNumbers, so selections refer to the full list; indexOf returns the
                        // first matching entry.
                        toggleItemSelection(allNumbers.indexOf(worldNumbers.get(i)));
                    }
                }
            });
        }
        if (adapter.getSelectedItemCount() == adapter.getItemCount()){
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(getString(R.string.deselect));
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
            // Deselect clears the selection and swaps itself back to a select-all handler without
            // calling toggleItemSelection.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapter.clearSelection();
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(getString(R.string.select_all));
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            adapter.clearSelection();
                            for (int i = 0; i < adapter.getItemCount(); i++){
                                toggleItemSelection(allNumbers.indexOf(worldNumbers.get(i)));
                            }
                        }
                    });
                }
            });
        }
    }

    public static DFragmentAddFromSmsLog newInstance() {
        DFragmentAddFromSmsLog m = new DFragmentAddFromSmsLog();
        return m;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        activity = getActivity();

        if (activity == null){
            dismiss();
        }

        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(activity);
        prefs = activity.getSharedPreferences("MainPref", Context.MODE_PRIVATE);

        alert.setTitle(R.string.add_from_messages_list);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.addview_layout, null);
        searchField = view.findViewById(R.id.search);
        recyclerView = view.findViewById(R.id.list);

        alert.setView(view);
        // Back presses and outside touches don't close the dialog; only its buttons or onPause do.
        alert.setCancelable(false);

        try {
            if (getArguments() != null){
                // direction defaults to "in" when the argument is absent.
                source = getArguments().getString("who");
                direction = getArguments().getString("direction", "in");
                profileName = getArguments().getString("profname");
                disabled = getArguments().getBoolean("isDisabled");
            }
        } catch (Exception e){
            Logger.e(e.getMessage());
        }

        // Each cast throws ClassCastException if the host activity does not implement the
        // interface that matches source.
        if (source.equalsIgnoreCase("blacklist")){
            blacklistListener = (Interfaces.AddDialogListener) getActivity();
        }

        if (source.equalsIgnoreCase("groupactivity")){
            groupListener = (Interfaces.GroupAddDialogListener) getActivity();
        }

        if (source.equalsIgnoreCase("wlactivity")){
            whitelistListener = (Interfaces.WhitelistAddDialogListener) getActivity();
        }

        try {
            if (getArguments() != null){
                numberList = getArguments().getStringArrayList("numberListAS");
            }
            try {
                if (numberList != null){
                    // displayNumbers starts as a copy so labels can be replaced without touching
                    // the raw numbers.
                    displayNumbers.addAll(numberList);
                }
            } catch (Exception e){
                Logger.e(e.getMessage());
            }
        } catch (Exception e){
            Logger.e(e.getMessage());
        }

        try {
            if (numberList != null){
                // Both lists are reversed together to keep indices aligned, e.g. [A,B,C] becomes
                // [C,B,A] in each; with the reverse layout below, item 0 is drawn at the bottom.
                Collections.reverse(numberList);
            }
            Collections.reverse(displayNumbers);
        } catch (Exception e){
            Logger.e(e.getMessage());
        }

        try {
            // With no arguments this throws NullPointerException, which is logged, leaving the
            // empty default list.
            excludedNumbers = getArguments().getStringArrayList("numberListB");
        } catch (Exception e){
            Logger.e(e.getMessage());
        }

        try {
            mappedNumbers = getArguments().getStringArrayList("numberListC");
            displayNames = getArguments().getStringArrayList("nameListC");
        } catch (Exception e){
            Logger.e(e.getMessage());
        }

        if (excludedNumbers != null && !excludedNumbers.isEmpty()){
            for (int i = 0; i < excludedNumbers.size(); i++){
                // Only the first occurrence of each excluded number is removed, from both lists at
                // the same index; [X,Y,X] minus [X] leaves [Y,X].
                if (numberList.contains(excludedNumbers.get(i))){
                    int index = numberList.indexOf(excludedNumbers.get(i));
                    numberList.remove(index);
                    displayNumbers.remove(index);
                }
            }
        }

        if (mappedNumbers != null && !mappedNumbers.isEmpty()){
            for (int i = 0; i < numberList.size(); i++){
                // The label is swapped only while it still equals the raw number; e.g. mapped
                // ["555"] with names ["Ann"] turns label "555" into "Ann". displayNames must be at
                // least as long as mappedNumbers.
                if (displayNumbers.get(i).equalsIgnoreCase(numberList.get(i)) && mappedNumbers.contains(displayNumbers.get(i))){
                    displayNumbers.set(i, displayNames.get(mappedNumbers.indexOf(displayNumbers.get(i))));
                }
            }
        }

        for (int i = 0; i < numberList.size(); i++){
            // Pairs the label and raw number at the same index; the third field is always empty
            // here.
            WorldNumber addNumber = new WorldNumber(displayNumbers.get(i), numberList.get(i), "");
            worldNumbers.add(addNumber);
        }
        // Both lists hold the same WorldNumber objects, so indexOf on allNumbers finds the entries
        // the adapter shows.
        allNumbers.addAll(worldNumbers);

        adapter = new WorldAdapter(getActivity(), (List<WorldNumber>) worldNumbers, this);
        final LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
        llm.setStackFromEnd(true);
        llm.setReverseLayout(true);

        if (recyclerView != null){
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(llm);
            // Снимаем фокус с поля поиска при касании списка
            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning false lets the touch go on to scrolling and item clicks.
                    searchField.clearFocus(); return false;
                }
            });
            recyclerView.setAdapter(adapter);
        } else {
            Logger.d("RRR_ recList null");
        }

        searchField.setSingleLine();
        searchField.setLines(1);
        searchField.setMaxLines(1);
        searchField.setHorizontallyScrolling(true);
        searchField.setEllipsize(TextUtils.TruncateAt.END);
        searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchField.setHint(android.R.string.search_go);

        searchField.addTextChangedListener(searchWatcher);

        // Neutral and positive buttons get null listeners here and real ones in onShow, because a
        // builder listener would dismiss the dialog after every click.
        alert.setNeutralButton(R.string.select_all, null);

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // Hides the keyboard, which the search field may have opened.
                Utility.hideKeyboardFrom(getActivity(), searchField);
            }
        });

        alert.setPositiveButton(android.R.string.ok, null);

        dialog = alert.create();

        try {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        dialog.setOnShowListener(new AlertDialog.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // Buttons only exist once the dialog is shown, so their handlers and colours are
                // set in this listener.
                Button select_all = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEUTRAL);
                select_all.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adapter.clearSelection();
                        for (int i = 0; i < adapter.getItemCount(); i++){
                            toggleItemSelection(allNumbers.indexOf(worldNumbers.get(i)));
                        }
                    }
                });

                Button buttonPositive = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                buttonPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The task receives allNumbers rather than the adapter's list, matching
                        // the allNumbers indices held in the selection; the task dismisses the
                        // dialog when it finishes.
                        SmsNumberTask task = new SmsNumberTask(activity, adapter, allNumbers, dialog, source, direction, profileName, disabled);
                        // Runs on the shared thread pool instead of the default serial executor,
                        // so it doesn't wait behind other AsyncTasks.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });

                Button buttonNegative = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE);
                buttonNegative.setTextColor(ContextCompat.getColor(activity, R.color.colorAlertDialogButtonText));

                Button buttonPositive2 = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                buttonPositive2.setTextColor(ContextCompat.getColor(activity, R.color.colorAlertDialogButtonText));

                Button buttonNeutral = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEUTRAL);
                buttonNeutral.setTextColor(ContextCompat.getColor(activity, R.color.colorAlertDialogButtonText));
            }
        });

        return (dialog);
    }

    /**
     * Static, so it holds no implicit reference to the fragment; everything it needs is passed to
     * the constructor. onPreExecute and onPostExecute run on the main thread and doInBackground on
     * a worker thread.
     */
    static class SmsNumberTask extends AsyncTask<Void, Void, Void> {

        Interfaces.AddDialogListener blacklistListener;
        Interfaces.GroupAddDialogListener groupListener;
        Interfaces.WhitelistAddDialogListener whitelistListener;
        Context appContext;
        Activity activity;
        List<Integer> selectedPositions;
        ProgressDialog progressDialog;
        AlertDialog dialog;
        WorldAdapter adapter;
        ArrayList<WorldNumber> worldNumbers;
        String[] phoneNumbers;
        String[] names;
        String listType;
        String groupName;
        String direction;
        boolean disabled;
        ArrayList<String> selectedNumbers = new ArrayList<>();
        ArrayList<String> selectedNames = new ArrayList<>();

        SmsNumberTask(Activity activity, WorldAdapter adapter, ArrayList<WorldNumber> worldNumbers, AlertDialog dialog, String listType, String direction, String groupName, boolean disabled) {
            this.activity = activity;
            // The application context is used for database and preference calls made from the
            // worker thread.
            this.appContext = activity.getApplicationContext();
            this.adapter = adapter;
            this.worldNumbers = worldNumbers;
            this.dialog = dialog;
            this.listType = listType;
            this.direction = direction;
            this.groupName = groupName;
            this.disabled = disabled;
        }

        @Override
        protected void onPreExecute() {
            // Listeners are resolved here, not in the constructor, using the same source strings
            // as the fragment.
            if (listType.equalsIgnoreCase("blacklist")){
                blacklistListener = (Interfaces.AddDialogListener) activity;
            }

            if (listType.equalsIgnoreCase("groupactivity")){
                groupListener = (Interfaces.GroupAddDialogListener) activity;
            }

            if (listType.equalsIgnoreCase("wlactivity")){
                whitelistListener = (Interfaces.WhitelistAddDialogListener) activity;
            }
            try {
                progressDialog = new ProgressDialog(activity, R.style.StyledProgressDialog);
                progressDialog.setIndeterminate(true);
                // The spinner can be closed with back but not by touching outside it; closing it
                // does not stop the task.
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                try {
                    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
                progressDialog.show();
            } catch (Exception e){
                Logger.e(e.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Each selected entry is added once per match, in allNumbers order rather than the
                // order it was selected; selected positions [4,1] add entry 1 then entry 4.
                selectedPositions = adapter.getSelectedItems();
                if (worldNumbers.size() != 0){
                    // Собираем выбранные номера и имена
                    for (int i = 0; i < worldNumbers.size(); i++){
                        for (int w = 0; w < selectedPositions.size(); w++){
                            if (i == selectedPositions.get(w)){
                                selectedNumbers.add(worldNumbers.get(i).getNumber());
                                selectedNames.add(worldNumbers.get(i).getName());
                            }
                        }
                    }

                    // Если имени нет, вместо него используем номер
                    phoneNumbers = new String[selectedNumbers.size()];
                    names = new String[selectedNumbers.size()];
                    for (int i = 0; i < selectedNumbers.size(); i++){
                        phoneNumbers[i] = selectedNumbers.get(i);
                        // A null label falls back to the number, so every record gets a name.
                        if (selectedNames.get(i) != null){
                            names[i] = selectedNames.get(i);
                        } else {
                            names[i] = selectedNumbers.get(i);
                        }
                    }

                    if (phoneNumbers.length > 0){

                        // Whitelist gets list id "w"; blacklist and group both use "b".
                        String listID = "b";
                        if (listType.equalsIgnoreCase("wlactivity")){
                            listID = "w";
                        }

                        String exactNumber = "";
                        if (disabled){
                            // The isDisabled argument becomes "1" in the exactNumber field,
                            // otherwise it stays empty.
                            exactNumber = "1";
                        }

                        // Method Call Block
                        String typeMethodCallBlock = MultiprocessPreferences.getDefaultSharedPreferences(appContext).getString("methodblock_preference", "reject");

                        // Schedule defaults apply to blacklist and whitelist adds; for a group,
                        // the group's schedule and block method replace them. getSch must return
                        // at least four entries, since index 3 is read below.
                        ArrayList<String> schParams = new ArrayList<String>();
                        String schIsOn = "false";
                        String schTimeFrom = "0000";
                        String schTimeTo = "0000";

                        if (listType.equalsIgnoreCase("groupactivity")){
                            ArrayList<String> sch = Utility.getSch(groupName, DBManager.getDataSource(appContext));
                            schIsOn = sch.get(0);
                            schTimeFrom = sch.get(1);
                            schTimeTo = sch.get(2);
                            schParams.addAll(sch);
                            typeMethodCallBlock = Utility.getMethodCallBlock(appContext, groupName, DBManager.getDataSource(appContext));
                        }

                        for (int i = 0; i < phoneNumbers.length; i++){
                            if (listType.equalsIgnoreCase("groupactivity")){
                                // Index 3 of the group schedule is applied to each number
                                // separately before its record is written.
                                Utility.setSchPersGroupByDays(appContext, phoneNumbers[i], schParams.get(3));
                            }

                            String numberContact = Utility.checkPhoneNumber(appContext, phoneNumbers[i]);
                            // When checkPhoneNumber returns a value, that value is stored in place
                            // of the raw number; the name stays the same.
                            if (numberContact == null){
                                Utility.addDBRecord(activity, phoneNumbers[i], names[i], "00",
                                        "", ">&&\u00e0\u00e0\u00e0\u00a3\u00a3\u00a3\u00a4\u00a4\u00a9\u00a9234pakfhhhidjalkdf", schIsOn, schTimeFrom, schTimeTo, listID, "00", "",
                                        "", groupName, DBManager.getDataSource(appContext), exactNumber, typeMethodCallBlock, direction, "from_add_sms_log");
                            } else {
                                Utility.addDBRecord(activity, numberContact, names[i], "00",
                                        "", ">&&\u00e0\u00e0\u00e0\u00a3\u00a3\u00a3\u00a4\u00a4\u00a9\u00a9234pakfhhhidjalkdf", schIsOn, schTimeFrom, schTimeTo, listID, "00", "",
                                        "", groupName, DBManager.getDataSource(appContext), exactNumber, typeMethodCallBlock, direction, "from_add_sms_log");
                            }
                        }
                    } else {
                        try {
                            // Toasts must be shown from the UI thread, and this branch runs on the
                            // worker thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toast.makeText(appContext, R.string.nothing_selected, Toast.LENGTH_SHORT).show();
                                    } catch (Exception e){
                                        Logger.e(e.getMessage());
                                    }
                                }
                            });
                        } catch (Exception e){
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
        protected void onPostExecute(Void result) {

            try {
                // Dismissed only while still showing, because the user may have closed it with
                // back.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }

            // Listeners are called whenever the list wasn't empty, even if nothing was selected.
            // The group callback is skipped for an empty selection and passes only the first added
            // number.
            if (worldNumbers.size() != 0){
                if (listType.equalsIgnoreCase("blacklist")){
                    SharedPreferences prefs = activity.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
                    // Two separate edits each apply one flag, and only the blacklist path also
                    // sets the "_out" flag.
                    prefs.edit().putBoolean("from_add_dialog_started", true).apply();
                    prefs.edit().putBoolean("from_add_dialog_started_out", true).apply();
                    blacklistListener.callbackAll();
                }

                if (listType.equalsIgnoreCase("groupactivity")){
                    SharedPreferences prefs = activity.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
                    prefs.edit().putBoolean("from_add_dialog_started", true).apply();
                    if (phoneNumbers.length > 0){
                        groupListener.callbackAddedToGroup(groupName, phoneNumbers[0]);
                    }
                }

                if (listType.equalsIgnoreCase("wlactivity")){
                    SharedPreferences prefs = activity.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
                    prefs.edit().putBoolean("from_add_dialog_started", true).apply();
                    whitelistListener.callbackRefreshWhitelist();
                }
            }
            // Always closes the list dialog, including when nothing was selected.
            dialog.dismiss();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Passes the position straight to toggleItemSelection, so it must be an index into allNumbers
     * like the select-all paths use.
     */
    public void onListItemClickCustom(int position, long id) {
        toggleItemSelection(position);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the dialog whenever the fragment pauses, so it is not restored after the
        // activity is recreated.
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
