/*
 * Shows the blacklist entries that belong to one named group, for incoming or outgoing calls, and
 * lets the user add, delete, multi-select, call, text or ungroup them, with the group's weekly
 * schedule in a header card. onCreate copies the intent extras (group title, record id, number,
 * schedule strings, disabled flag, direction) into fields. onResume and every later change call
 * refreshContent, which saves the scroll position, rebuilds the list from the database in
 * refreshList, then restores it. refreshList keeps recordIds in the same order as the adapter's
 * entries and updates the static schedule strings that refreshHeaderGrp draws. Multi-selection
 * goes through the static activeActionMode, toggleItemSelection and ActionModeCallback. Deletions
 * run in DeleteRecordsTask, which reloads the list when it finishes.
 */
package ru.zenvotia.callsblockerplus;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdSize;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ru.zenvotia.callsblockerplus.adapters.GroupActivityAdapter;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.fragments.Blacklist;
import ru.zenvotia.callsblockerplus.fragments.BlacklistOut;
import ru.zenvotia.callsblockerplus.models.DBRecord;
import ru.zenvotia.callsblockerplus.models.GroupNumber;
import ru.zenvotia.callsblockerplus.utils.AdsUtility;
import ru.zenvotia.callsblockerplus.utils.Logger;
import ru.zenvotia.callsblockerplus.utils.Utility;

public class GroupActivity extends BaseActivity implements Interfaces.GroupAddDialogListener {
    /**
     * Application context set in onCreate and used for resources, database access, toasts and the
     * adapter; dialogs are built with the activity itself instead.
     */
    Context context;
    /**
     * Private "MainPref" preferences: the ad-network flags, the "paid" flag and the one-shot
     * "from_add_dialog_started" flag that refreshContent reads and clears.
     */
    SharedPreferences mainPrefs;
    Handler handler;
    boolean destroyed;
    /**
     * Replaced by a new adapter on each refresh that finds members; null until the first such
     * refresh, so the search listener and the null checks below guard it.
     */
    GroupActivityAdapter adapter;
    /**
     * Static, so it is shared by every instance of this screen. Non-null only while the contextual
     * selection bar is open; getActionMode reports this to other classes and the scroll listener
     * uses it to keep the FAB hidden.
     */
    private static ActionMode activeActionMode;
    /**
     * One callback object, reused each time startSupportActionMode opens the selection bar.
     */
    private final ActionModeCallback actionModeCallback = new ActionModeCallback();
    FloatingActionButton fab;
    /**
     * Assigned in onCreateOptionsMenu and null until then, which is why collapseSearch checks it.
     */
    MenuItem searchMenuItem;
    LinearLayoutManager layoutManager;
    CardView headerCard;
    TextView headerText;
    /**
     * Static schedule state: "true" or "false" as text. refreshList overwrites all three from the
     * group's last matching record, and they are handed to the schedule screens.
     */
    static String scheduleSwitch = "false";
    /**
     * Either "0000" or seven underscore-separated HHMM values, Monday first, as split in
     * refreshHeaderGrp.
     */
    static String scheduleFrom = "0000";
    static String scheduleTill = "0000";
    /**
     * From the "number" extra or callbackAddedToGroup. It is the suffix of the per-day preference
     * keys read in refreshHeaderGrp and is passed to the schedule screens.
     */
    static String phoneNumber;
    TextView emptyText;
    /**
     * Per-day rows of the header card; refreshHeaderGrp hides or shows each one from its day
     * preference.
     */
    LinearLayout moLayout;
    LinearLayout tuLayout;
    LinearLayout weLayout;
    LinearLayout thLayout;
    LinearLayout frLayout;
    LinearLayout saLayout;
    LinearLayout suLayout;
    /**
     * From/till labels per day, filled by setScheduleTimeTexts with the matching index of the
     * split schedule strings (Monday is index 0).
     */
    TextView moFrom;
    TextView moTo;
    TextView tuFrom;
    TextView tuTo;
    TextView weFrom;
    TextView weTo;
    TextView thFrom;
    TextView thTo;
    TextView frFrom;
    TextView frTo;
    TextView saFrom;
    TextView saTo;
    TextView suFrom;
    TextView suTo;
    /**
     * Multi-process preferences holding "GASortedByName", "commonsch" and the per-day schedule
     * flags.
     */
    MultiprocessPreferences.MultiprocessSharedPreferences prefs;
    private final String recyclerStateKey = "recycler_state4";
    /**
     * Static bundle that keeps the layout manager state between refreshes, and between instances,
     * under recyclerStateKey; created on the first save.
     */
    private static Bundle savedRecyclerState;
    RecyclerView recyclerView;
    /**
     * Defaults to the app name and is replaced by the "title" extra. It is compared with each
     * record's profName, ignoring case.
     */
    String groupName;
    ArrayList<String> numberList = new ArrayList<>();
    ArrayList<String> nameList = new ArrayList<>();
    /**
     * The list passed to every adapter. refreshList clears and refills it rather than replacing
     * it.
     */
    List<GroupNumber> groupNumbers = new ArrayList<>();
    /**
     * Unfiltered copy of the group's entries, refilled on every refresh.
     */
    ArrayList<GroupNumber> allGroupNumbers = new ArrayList<>();
    /**
     * Parallel to groupNumbers: entry j of the list has database id recordIds.get(j). Contextual
     * delete maps selected positions through it.
     */
    ArrayList<Long> recordIds = new ArrayList<>();
    /**
     * Record id from the "id" extra, passed on to the personal schedule screens.
     */
    long id;
    /**
     * From the "isDisabled" extra. It raises an indefinite snackbar in onCreate and is handed to
     * the add dialogs.
     */
    boolean isDisabled;
    /**
     * "in" or "out" from the "direction" extra, defaulting to "in" when extras exist. It chooses
     * the database reads and which add-dialog class runs.
     */
    String direction;

    /**
     * Runs only when Utility.isPaid is false. It reveals the upgrade label and fills
     * ad_layout_groupactivity with a banner. Any exception is logged, so ad trouble leaves the
     * rest of the screen working.
     */
    private void setupAds(Context context) {
        if (!Utility.isPaid(context)) {
            try {
                TextView payTV = findViewById(R.id.full_version_ga);
                payTV.setVisibility(View.VISIBLE);
                payTV.setOnClickListener(new GroupPayClickListener(this));

                RelativeLayout adRL = findViewById(R.id.ad_layout_groupactivity);

                // Any one of the three flags is enough to pick the Yandex banner; with all of them
                // false, an AdMob large banner is shown.
                if (mainPrefs.getBoolean("isShowYandexOnlyInOFAC", false) || mainPrefs.getBoolean("isShowYandexOnlyInRussia", false) || mainPrefs.getBoolean("showYandexAdInsteadOfAdmob", false)) {
                    Logger.d("GGR_1 COU_ yandex banner");
                    AdsUtility.getInstance().adYandexBanner(context, adRL);
                } else {
                    Logger.d("GGR_1 COU_ google banner");
                    AdsUtility.getInstance().adMobBanner(context, adRL, "ca-app-pub-0000000000000000/0000000000", AdSize.LARGE_BANNER);
                }
            } catch (Exception e) {
                Logger.e("DEB_" + e.getMessage());
            }
        }
    }

    /**
     * Closes the expanded search field so the list is no longer shown filtered.
     */
    private void collapseSearch() {
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
    }

    /**
     * Reads every record in the current direction and keeps the "b" records of this group. It
     * builds GroupNumber entries plus the parallel recordIds, installs a fresh adapter and layout
     * manager, and finally updates the static schedule fields and the header from the matched
     * records.
     */
    private void refreshList() {
        ArrayList<String> numberListL = new ArrayList<>();
        ArrayList<String> nameListL = new ArrayList<>();
        // Cleared here and refilled in step with the entries below, so selected positions map to
        // the right ids.
        recordIds.clear();
        ArrayList<String> srtList = new ArrayList<>();
        ArrayList<String> nameList1 = new ArrayList<>();
        ArrayList<String> numberList1 = new ArrayList<>();
        ArrayList<String> profNameList = new ArrayList<>();
        ArrayList<Long> idsList = new ArrayList<>();
        ArrayList<String> srtList1 = new ArrayList<>();
        ArrayList<String> res1List1 = new ArrayList<>();
        ArrayList<String> res1List = new ArrayList<>();
        ArrayList<Boolean> matchList1 = new ArrayList<>();
        ArrayList<Boolean> matchList = new ArrayList<>();
        ArrayList<String> schList1 = new ArrayList<>();
        ArrayList<String> schFromList1 = new ArrayList<>();
        ArrayList<String> schTillList1 = new ArrayList<>();
        allGroupNumbers.clear();
        groupNumbers.clear();
        // Defaults used when no record matches. isInSch "false" makes the schedule fields reset to
        // "false"/"0000" further down.
        String isInSch = "false";
        String schFromListS = "0000_0000_0000_0000_0000_0000_0000";
        String schTillListS = "2359_2359_2359_2359_2359_2359_2359";
        // Order depends on the GASortedByName preference; see loadRecords.
        List<DBRecord> records = loadRecords();
        for (int i=0;i<records.size();i++) {
            DBRecord record = records.get(i);
            // First pass: only records whose list type is "b" (any case) and whose trimmed number
            // is non-empty are kept. The ten lists below share one index per kept record.
            if (record.getTypeList().equalsIgnoreCase("b")) {
                String fullnumber2 = records.get(i).getNumber().trim();
                if (!fullnumber2.equalsIgnoreCase("")) {
                    numberList1.add(fullnumber2);
                    nameList1.add(record.getName());
                    profNameList.add(record.getProfName());
                    idsList.add(record.getId());
                    srtList1.add(record.getSrt());
                    res1List1.add(record.getRes1());
                    matchList1.add(record.getMatch());
                    schList1.add(record.getSch());
                    schFromList1.add(record.getSchFrom());
                    schTillList1.add(record.getSchTill());
                }
            }
        }
        Logger.d("DFG_ numberList="+numberList1);
        Logger.d("DFG_ matchList="+matchList1);

        // Second pass keeps the records of this group. The match ignores case, so group "Work"
        // takes records whose profName is "work".
        for (int i=0;i<profNameList.size();i++) {
            if (groupName.equalsIgnoreCase(profNameList.get(i))) {
                nameListL.add(nameList1.get(i));
                numberListL.add(numberList1.get(i));
                srtList.add(srtList1.get(i));
                recordIds.add(idsList.get(i));
                res1List.add(res1List1.get(i));
                matchList.add(matchList1.get(i));
                // Each matching record overwrites these, so the schedule shown comes from the last
                // match in read order.
                try {
                    isInSch = schList1.get(i);
                    schFromListS = schFromList1.get(i);
                    schTillListS = schTillList1.get(i);
                    Logger.d("RRG_ isInSch=" + isInSch);
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
            }
        }

        if (numberListL.size() > 0) {
            emptyText.setVisibility(View.GONE);
            for (int j=0;j<numberListL.size();j++) {
                // The j-th value of each filtered list describes the same record, so the entry and
                // recordIds.get(j) refer to one row.
                GroupNumber entry = new GroupNumber(nameListL.get(j), numberListL.get(j), recordIds.get(j), srtList.get(j), matchList.get(j));
                groupNumbers.add(entry);
            }
            allGroupNumbers.addAll(groupNumbers);
            String res1S = "";
            // Only the first member's res1 value is given to the adapter, for the whole list.
            if (res1List.size() > 0) {
                res1S = res1List.get(0);
            }
            // A new adapter on each refresh starts with no selection and no filter.
            adapter = new GroupActivityAdapter(context, groupNumbers, GroupActivity.this, res1S, direction);

            // Reverse layout puts position 0 at the bottom edge, with later positions above it.
            // That is why refreshContent scrolls to the last position to reach the newest end.
            layoutManager = new LinearLayoutManager(context,
                    LinearLayoutManager.VERTICAL, true);
            layoutManager.setStackFromEnd(true);
            layoutManager.setReverseLayout(true);
            // Without a RecyclerView the adapter is built but not shown; only a log line marks
            // this.
            if(recyclerView != null) {
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);
            } else {
                Logger.d("RRR_ recList null");
            }

            if(adapter!=null) {
                adapter.notifyDataSetChanged();
            } else {
                recyclerView.invalidate();
            }
        } else {
            Logger.d("RRR_ recList empty");
            emptyText.setVisibility(View.VISIBLE);
            // The last member is gone: the shown adapter is replaced by one over the emptied list,
            // so its rows and its unfiltered copy, which a search shows again, are not kept.
            if (adapter != null && recyclerView != null) {
                adapter = new GroupActivityAdapter(context, groupNumbers, GroupActivity.this, "", direction);
                recyclerView.setAdapter(adapter);
            }
        }

        // Example: a last matching record with sch "true", from
        // "0900_0900_0900_0900_0900_1000_1000" and till "1800_…" copies all three into the
        // statics. Any other sch value resets them to "false", "0000", "0000", which makes the
        // header card hide.
        if (isInSch.equalsIgnoreCase("true")) {
            scheduleSwitch = isInSch;
            Logger.d("RRG_ mSchsw="+ scheduleSwitch);
            scheduleFrom = schFromListS;
            Logger.d("RRG_ mSchfrom="+ scheduleFrom);
            scheduleTill = schTillListS;
        } else {
            scheduleSwitch = "false";
            scheduleFrom = "0000";
            scheduleTill = "0000";
        }
        // The statics are passed explicitly; refreshHeaderGrp reads only its parameters for the
        // schedule values.
        refreshHeaderGrp(context, scheduleSwitch, scheduleFrom, scheduleTill);
    }

    /**
     * The FAB is hidden while scrolling down and while the selection bar is open, and shown again
     * on upward scrolls and when the bar closes.
     */
    private void hideFab() {
        if (fab != null) {
            fab.hide();
        }
    }

    private void showFab() {
        if (fab != null) {
            fab.show();
        }
    }

    /**
     * The GASortedByName preference picks the name-sorted read; both reads honour direction.
     */
    private List<DBRecord> loadRecords() {
        List<DBRecord> results;
        if (prefs.getBoolean("GASortedByName", false)) {
            results = loadSortedRecords();
        } else {
            results = loadAllRecords();
        }
        return results;
    }

    /**
     * "out" in any case reads the outgoing group records; any other value reads the incoming ones.
     */
    private List<DBRecord> loadAllRecords() {
        List<DBRecord> records;
        if (direction.equalsIgnoreCase("out")) {
            records = DBManager.getDataSource(getApplicationContext()).readWithGroupsOut();
        } else {
            records = DBManager.getDataSource(getApplicationContext()).readWithGroupsIn();
        }
        return records;
    }

    /**
     * Same direction rule as loadAllRecords, but using the database's name-sorted reads.
     */
    private List<DBRecord> loadSortedRecords() {
        List<DBRecord> records;
        if (direction.equalsIgnoreCase("out")) {
            records = DBManager.getDataSource(getApplicationContext()).readSortedByNameOut();
        } else {
            records = DBManager.getDataSource(getApplicationContext()).readSortedByNameIn();
        }
        return records;
    }

    /**
     * Runs on the thread-pool executor, so several deletions may run at once. The task keeps a
     * reference to the given list, so callers should not change it afterwards.
     */
    public void deleteRecords(Activity activity, ArrayList<Long> recordIds) {
        DeleteRecordsTask deleteRecordsTask = new DeleteRecordsTask(activity, recordIds);
        deleteRecordsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Inner, not static, so that onPostExecute can reach the activity's FAB, search item and
     * reload.
     */
    private class DeleteRecordsTask extends AsyncTask<Void, Void, Void> {
        Activity activity;
        /**
         * The empty list here is replaced by the constructor argument.
         */
        ArrayList<Long> recordIds = new ArrayList<>();
        ProgressDialog progressDialog;

        private DeleteRecordsTask(Activity activity, ArrayList<Long> recordIds) {
            this.activity = activity;
            this.recordIds = recordIds;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Logger.d("DDF_ doInBackground");
            // One database delete per id, from the last id to the first, each wrapped in a
            // DBRecord built from the id alone.
            for (int i=recordIds.size()-1;i>=0;i--) {
                DBManager.getDataSource(activity.getApplicationContext()).delete(new DBRecord(recordIds.get(i)));
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            Logger.d("DDF_ onPreExecute");
            try {
                progressDialog = new ProgressDialog(activity, R.style.StyledProgressDialog);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                try {
                    // A transparent window background leaves only the spinner visible; a missing
                    // window is caught and logged.
                    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
                progressDialog.show();
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Logger.d("DDF_ onPostExecute");
            if (progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            // Finish ActionMode
            if (activeActionMode != null) {
                activeActionMode.finish();
            }
            showFab();
            collapseSearch();
            // Reload list
            reload();
        }
    }

    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.actionmode_blacklist, menu);
            hideFab();
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Ids are collected from the last selected item to the first.
                case R.id.delete:
                    ArrayList<Long> ids = new ArrayList<>();
                    for (int i=adapter.getSelectedItems().size()-1;i>=0;i--) {
                        // Selected positions are in the unfiltered list and index into recordIds.
                        // This relies on refreshList keeping recordIds in the same order as the
                        // entries it hands to the adapter.
                        ids.add(recordIds.get(adapter.getSelectedItems().get(i)));
                    }
                    // Deletion is asynchronous; the bar is closed and the selection cleared at
                    // once, and the list reloads when the task finishes.
                    deleteRecords(GroupActivity.this, ids);

                    // Finish ActionMode
                    if (activeActionMode != null) {
                        activeActionMode.finish();
                    }

                    if(adapter!=null){
                        adapter.clearSelection();
                    }
                    return true;
                case R.id.selectall:
                    // If not every row is selected, the selection is cleared and each position
                    // toggled once, so all end selected. Example: 3 rows with 2 selected clears,
                    // toggles 0, 1, 2 and titles the bar "3". If all are already selected, the bar
                    // closes and nothing stays selected.
                    if (adapter.getSelectedItemCount()!=adapter.getItemCount()) {
                        adapter.clearSelection();
                        for (int i=0; i< adapter.getItemCount();i++) {
                            toggleItemSelection(i);
                        }
                    } else {
                        activeActionMode.finish();
                        adapter.clearSelection();
                    }
                    return true;
                default:
                    // Unknown items are reported as not handled.
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the selection, drops the static reference so a new bar can start, and brings
            // the FAB back.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                destroyed = true;
            }
            adapter.clearSelection();
            activeActionMode = null;
            showFab();
        }
    }

    /**
     * Hands the upgrade flow to Utility; the view argument is not read.
     */
    private void initPay(View v) {
        Utility.callMainActivityForInitPay(this);
    }

    /**
     * Closes any selection bar and the search field first. On API 23+ without READ_CONTACTS it
     * asks with request code 82, but it does not wait for the answer: the add dialog task starts
     * right away. "out" uses the outgoing dialog class and anything else the incoming one, both
     * tagged "groupactivity" with the group name.
     */
    private void showAddDialog(View v) {
        if (activeActionMode != null) {
            activeActionMode.finish();
        }
        collapseSearch();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(GroupActivity.this, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        82);
            }
        }
        Logger.d("SDF_ 2 direction="+direction);
        if (direction.equalsIgnoreCase("out")) {
            AsyncTask add = new BlacklistOut.DialogAdd(this, "groupactivity", groupName, isDisabled, false);
            add.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            AsyncTask<Void, Void, Void> add = new Blacklist.DialogAdd(this, "groupactivity", groupName, isDisabled, false);
            add.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Opens the personal schedule screen with the current id, number, static schedule strings and
     * group name, tagged with "GroupActivity" as origin and without a transition animation. Start
     * failures are logged.
     */
    private void openSchedule(View v) {
        try {
            Intent intent = new Intent(this, ScheduleActivity_Personal.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("id", id);
            intent.putExtra("number", phoneNumber);
            intent.putExtra("schsw", scheduleSwitch);
            intent.putExtra("schfrom", scheduleFrom);
            intent.putExtra("schtill", scheduleTill);
            intent.putExtra("name_grp", groupName);
            intent.putExtra("fromwhere", "GroupActivity");
            startActivity(intent);
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    private static void dismissInfoDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Positive button of the delete-group dialog. Deletion is started, not awaited, and the
     * activity finishes right after.
     */
    private void deleteGroup(DialogInterface dialog, int which) {
        ArrayList<String> toDeleteList = new ArrayList<>();
        toDeleteList.add(groupName);
        if (direction.equalsIgnoreCase("out")) {
            // Blacklist.deleteRecords reads the incoming records only, so an outgoing group's
            // records are deleted here by id.
            ArrayList<Long> ids = new ArrayList<>();
            // Uses the unsorted outgoing read and the same case-insensitive profName match as
            // refreshList.
            for (DBRecord record : loadAllRecords()) {
                if (groupName.equalsIgnoreCase(record.getProfName())) {
                    ids.add(record.getId());
                }
            }
            deleteRecords(this, ids);
        } else {
            // The incoming path passes the group name, not ids, with a null first argument.
            Blacklist.deleteRecords(null, toDeleteList);
        }
        this.finish();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * which is the index the user tapped. It is matched with the position of each label in
     * actionsList, which showItemMenu builds in the same order as the dialog items.
     */
    private void handleItemAction(ArrayList actionsList, String delete, long recId, String call, String fullnumber, String send_sms, String remove_from_group, DialogInterface dialog, int which) {
        if (which==actionsList.indexOf(delete)) {
            // A single-record deletion through the same async task as contextual delete, so the
            // list reloads when it finishes.
            ArrayList<Long> recIdList = new ArrayList<>();
            recIdList.add(recId);
            deleteRecords(GroupActivity.this, recIdList);
        } else if (which==actionsList.indexOf(call)) {
            try {
                // A raw '#' in a tel: URI would begin the fragment and be dropped from the dialled
                // number, so each one becomes "%23".
                if (fullnumber.contains("#")) {
                    fullnumber = fullnumber.replaceAll("#", Uri.encode("#"));
                }

                String req = "tel:"+fullnumber;
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(req));
                // On API 23+ without CALL_PHONE this asks with request code 81, closes the dialog
                // and returns without calling; the user must choose Call again after granting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheck = ContextCompat.checkSelfPermission(GroupActivity.this, Manifest.permission.CALL_PHONE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 81);
                        Logger.d("no permission call phone");
                        dialog.dismiss();
                        return;
                    }
                }
                startActivity(intent);
                dialog.dismiss();
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        } else if (which==actionsList.indexOf(send_sms)) {
            try {
                // Opens the messaging app with the number placed in the "address" extra.
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setType("vnd.android-dir/mms-sms");
                sendIntent.putExtra("address", fullnumber);
                startActivity(sendIntent);
            } catch (Exception e) {
                Logger.e("Exception: " + e.getMessage());
            }
        } else if (which==actionsList.indexOf(remove_from_group)) {
            try {
                // Clears the record's group name through updateGrpName. The reload then rebuilds
                // the list from the database, and the FAB is shown because the item menu may have
                // followed a scroll that hid it.
                DBManager.getDataSource(context).updateGrpName(new DBRecord(recId, "grp_name", ""));

                // Reload list
                reload();
                if (fab != null) {
                    fab.show();
                }
            } catch (Exception e) {
                // On failure the user sees a short error toast; a failure to show the toast is
                // only logged.
                Logger.e(e.getMessage());
                try {
                    Toast toast = Toast.makeText(context,
                            R.string.error, Toast.LENGTH_SHORT);
                    toast.show();
                } catch (Exception ex) {
                    Logger.e("LLK_ "+ex.getMessage());
                }
            }
        }
    }

    /**
     * The keyboard is hidden first so that one opened by the search field does not stay on the
     * screen being returned to.
     */
    private void goBack() {
        Utility.hideKeyboard(GroupActivity.this);
        onBackPressed();
    }

    /**
     * Every data change in this screen goes through here.
     */
    private void reload() {
        refreshContent();
    }

    /**
     * The scroll state is saved before refreshList replaces the layout manager and restored after,
     * so a rebuild keeps the user's position.
     */
    private void refreshContent() {
        saveScrollState();
        refreshList();
        restoreScrollState();
        if (mainPrefs.getBoolean("from_add_dialog_started", false)) {
            // читаем и сразу чистим - это одноразовое действие
            mainPrefs.edit().putBoolean("from_add_dialog_started", false).apply();
            if ((adapter != null) && (recyclerView != null)) {
                // Example: 5 entries scroll to position 4. With one entry or none the target is 0
                // or -1, and no scroll happens.
                int scrollToPosition = adapter.getItemCount() - 1;
                if (scrollToPosition > 0) {
                    recyclerView.scrollToPosition(scrollToPosition);
                }
            }
        }
    }

    /**
     * Feeds the saved Parcelable to the current layout manager. The bundle is static, so state
     * saved by an earlier instance of this screen can be applied too.
     */
    private void restoreScrollState() {
        // восстанавливаем прокрутку
        if (savedRecyclerState != null && recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager != null) {
                layoutManager.onRestoreInstanceState(savedRecyclerState.getParcelable(recyclerStateKey));
            }
        } else {
            Logger.d("SSD_ restore null");
        }
    }

    /**
     * Called before each rebuild. The bundle is created on first use and the state overwritten
     * each time under the same key.
     */
    private void saveScrollState() {
        if ((recyclerView != null)) {
            // сохраняем прокрутку
            if (savedRecyclerState == null) {
                savedRecyclerState = new Bundle();
            }
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager != null) {
                Parcelable parcelable = layoutManager.onSaveInstanceState();
                savedRecyclerState.putParcelable(recyclerStateKey, parcelable);
            }
        }
    }

    /**
     * Each argument is an HHMM number as text. Example: "0930" parses to 930, so hour 930/100 = 9
     * and minute 930%100 = 30, giving "09:30". In 12-hour locales the digits go to
     * Utility.convert24HourToAmPm and spaces are removed from its result. Text that is not a
     * number makes parseInt throw NumberFormatException.
     */
    private void setScheduleTimeTexts(TextView fromTextView, TextView tillTextView, String schDayFrom, String schDayTill) {
        Logger.d("DFR_ schDayFrom="+schDayFrom);
        Logger.d("DFR_ schDayTill="+schDayTill);
        String hourFrom=String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(schDayFrom)/100);
        String minuteFrom=String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(schDayFrom)%100);
        String fromText = hourFrom + ":"+ minuteFrom;
        if (!DateFormat.is24HourFormat(context)) {
            fromText = Utility.convert24HourToAmPm(hourFrom + minuteFrom);
            fromText = fromText.replace(" ", "");
        }
        fromTextView.setText(fromText);
        String hourTill=String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(schDayTill)/100);
        String minuteTill=String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(schDayTill)%100);
        String tillText = hourTill + ":"+ minuteTill;
        if (!DateFormat.is24HourFormat(context)) {
            tillText = Utility.convert24HourToAmPm(hourTill + minuteTill);
            tillText = tillText.replace(" ", "");
        }
        tillTextView.setText(tillText);
    }

    /**
     * The title is the number when the name is empty or equal to the number (ignoring case),
     * otherwise the name.
     */
    private void showItemMenu(String fullnumber, String name, long recId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (name.equalsIgnoreCase("")||name.equalsIgnoreCase(fullnumber)) {
            builder.setTitle(fullnumber);
        } else {
            builder.setTitle(name);
        }

        String delete = getString(R.string.delete);
        String call = getString(R.string.call);
        String send_sms = getString(R.string.send_sms);
        String remove_from_group = getResources().getString(R.string.remove_from_group);

        // The order of these labels fixes the index that handleItemAction receives as which.
        String[] dialogItems = {delete, call, send_sms, remove_from_group};
        ArrayList<String> actionsList = new ArrayList<>(Arrays.asList(dialogItems));
        builder.setItems(dialogItems, new ItemMenuClickListener(this, actionsList, delete, recId, call, fullnumber, send_sms, remove_from_group));
        builder.setNegativeButton(android.R.string.cancel, new GroupItemMenuCancelClickListener());
        builder.create().show();
    }

    /**
     * Toggles one position and then acts on the new count. With a bar open, a count of 0 closes it
     * and any other count becomes its title. Without a bar, one is started only when the count
     * exceeds 1; the callers that start the bar themselves first cover the single-item case.
     */
    private void toggleItemSelection(int position) {
        int checkedItemCount;
        adapter.toggleSelection(position);
        checkedItemCount = adapter.getSelectedItemCount();
        if (activeActionMode != null) {
            if (checkedItemCount == 0) {
                activeActionMode.finish();
            } else {
                activeActionMode.setTitle(String.valueOf(checkedItemCount));
                activeActionMode.invalidate();
            }
        } else {
            if (checkedItemCount > 1) {
                activeActionMode = startSupportActionMode(actionModeCallback);
                if (activeActionMode != null) {
                    activeActionMode.setTitle(String.valueOf(checkedItemCount));
                    activeActionMode.invalidate();
                }
            }
        }
    }

    /**
     * Lets other classes ask whether the selection bar is open.
     */
    public static boolean getActionMode() {
        return activeActionMode != null;
    }

    /**
     * These public static methods forward from callers outside the class to the private handlers;
     * the instance forms take the activity as their first argument.
     */
    public static void onInfoDismiss(DialogInterface dialog, int which) {
        dismissInfoDialog(dialog, which);
    }

    public static void onDialogDismiss(DialogInterface dialog, int which) {
        dismissDialog(dialog, which);
    }
    public static void onInitPayClick(GroupActivity activity, View v) {
        activity.initPay(v);
    }
    public static void onScheduleClick(GroupActivity activity, View v) {
        activity.openSchedule(v);
    }
    public static void onDeleteGroupConfirm(GroupActivity activity, DialogInterface dialog, int which) {
        activity.deleteGroup(dialog, which);
    }
    public static void onItemActionSelected(GroupActivity activity, ArrayList actionsList, String delete, long recId, String call, String fullnumber, String send_sms, String remove_from_group, DialogInterface dialog, int which) {
        activity.handleItemAction(actionsList, delete, recId, call, fullnumber, send_sms, remove_from_group, dialog, which);
    }
    public static void onAddClick(GroupActivity activity, View v) {
        activity.showAddDialog(v);
    }

    /**
     * Called after the add dialog puts a number in the group. Group name and static number are
     * replaced, then the list reloads so the new member appears.
     */
    @Override
    public void callbackAddedToGroup(String arg1, String arg2) {
        groupName = arg1;
        phoneNumber = arg2;
        reload();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the layout, then preferences, ads and extras in that order: setupAds reads
        // mainPrefs, and the extras must be copied before the title, snackbar and add dialog use
        // them.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.groupactivity_layout);
        context = this.getApplicationContext();

        mainPrefs = getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        prefs = MultiprocessPreferences.getDefaultSharedPreferences(context);

        setupAds(context);

        // Used as the group name only when the intent carries no extras.
        groupName = getResources().getString(R.string.app_name);
        String fromwhere = "";

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            groupName = bundle.getString("title");
            numberList = bundle.getStringArrayList("numberListC");
            nameList = bundle.getStringArrayList("nameListC");
            if (bundle.getString("fromwhere")!=null) {
                fromwhere = bundle.getString("fromwhere");
            }
            id = bundle.getLong("id");
            phoneNumber = bundle.getString("number");
            // The defaults apply only when a key is absent. An extra that is present but null or
            // blank is normalised by the checks below.
            scheduleSwitch = bundle.getString("schsw", "false");
            scheduleFrom = bundle.getString("schfrom", "0000");
            scheduleTill = bundle.getString("schtill", "0000");
            isDisabled = bundle.getBoolean("isDisabled");
            direction = bundle.getString("direction", "in");
            Logger.d("SDF_ 3 direction="+direction);
        }

        try {
            // A disabled group gets a snackbar that stays until dismissed; a missing coordinator
            // layout is caught and logged.
            if (isDisabled) {
                CoordinatorLayout cl = findViewById(R.id.rl_main_groupactivity);
                Snackbar.make(cl, getResources().getString(R.string.not_blocked), Snackbar.LENGTH_INDEFINITE).show();
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        // Keeps the schedule statics non-null and non-blank, because refreshHeaderGrp and the
        // schedule intents use them as they are.
        if ((scheduleSwitch == null) || (scheduleSwitch.trim().equalsIgnoreCase(""))) {
            scheduleSwitch = "false";
        }
        if ((scheduleFrom == null) || (scheduleFrom.trim().equalsIgnoreCase(""))) {
            scheduleFrom = "0000";
        }
        if ((scheduleTill == null) || (scheduleTill.trim().equalsIgnoreCase(""))) {
            scheduleTill = "0000";
        }

        setTitle(getResources().getString(R.string.group)+": "+groupName);

        moFrom = findViewById(R.id.mo_from_grp);
        moTo = findViewById(R.id.mo_to_grp);
        tuFrom = findViewById(R.id.tu_from_grp);
        tuTo = findViewById(R.id.tu_to_grp);
        weFrom = findViewById(R.id.we_from_grp);
        weTo = findViewById(R.id.we_to_grp);
        thFrom = findViewById(R.id.th_from_grp);
        thTo = findViewById(R.id.th_to_grp);
        frFrom = findViewById(R.id.fr_from_grp);
        frTo = findViewById(R.id.fr_to_grp);
        saFrom = findViewById(R.id.sa_from_grp);
        saTo = findViewById(R.id.sa_to_grp);
        suFrom = findViewById(R.id.su_from_grp);
        suTo = findViewById(R.id.su_to_grp);

        moLayout = findViewById(R.id.mo_ll_grp);
        tuLayout = findViewById(R.id.tu_ll_grp);
        weLayout = findViewById(R.id.we_ll_grp);
        thLayout = findViewById(R.id.th_ll_grp);
        frLayout = findViewById(R.id.fr_ll_grp);
        saLayout = findViewById(R.id.sa_ll_grp);
        suLayout = findViewById(R.id.su_ll_grp);

        emptyText = findViewById(R.id.group_empty);

        fab = findViewById(R.id.fab_group);
        // Raised above the list so rows never cover it.
        fab.bringToFront();
        fab.setOnClickListener(new GroupAddClickListener(this));

        recyclerView = findViewById(R.id.list_group);

        // Scrolling down hides the FAB. Scrolling up shows it only when no selection bar is open,
        // so it stays hidden during multi-select.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                if (dy > 0) {
                    hideFab();
                } else if (dy < 0 && activeActionMode == null) {
                    showFab();
                }
            }
        });

        // When this screen was opened right after creating the group, the add dialog opens
        // straight away, using the same direction choice as showAddDialog.
        if(fromwhere!=null && fromwhere.equalsIgnoreCase("created")) {
            if (direction.equalsIgnoreCase("out")) {
                AsyncTask add = new BlacklistOut.DialogAdd(this, "groupactivity", groupName, isDisabled, false);
                add.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                AsyncTask<Void, Void, Void> add = new Blacklist.DialogAdd(this, "groupactivity", groupName, isDisabled, false);
                add.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        // These views are assigned only here. refreshHeaderGrp dereferences them, so it
        // must not run before onCreate has finished.
        headerCard = findViewById(R.id.ll_header_grp);
        headerText = findViewById(R.id.ll_text_grp);
        headerCard.setOnClickListener(new GroupScheduleClickListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        getMenuInflater().inflate(R.menu.main_groupactivity, menu);

        searchMenuItem = menu.findItem(R.id.action_search_group);
        final SearchView searchView = (SearchView) searchMenuItem.getActionView();

        // Configure the search info and add any event listeners
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (searchManager!=null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        searchView.setIconifiedByDefault(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the default behaviour; filtering
                // already happens on each keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Before any member has loaded there is no adapter, so typing filters nothing.
                if(adapter != null)
                {
                    adapter.filter(newText);
                    adapter.notifyDataSetChanged();
                }
                return false;
            }
        });

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.d("GGT_ onDestroy GA");
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            destroyed = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press (repeat count 0) goes through goBack so the keyboard is hidden.
        // Held-key repeats and other keys go to the default handling.
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0) {
                    goBack();
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called by the adapter for taps. In multi-select the bar is opened if needed and the row
     * toggled. Otherwise a tap with nothing selected opens the item menu, and a tap while rows are
     * selected toggles the row.
     */
    public void onListItemClickCustom(View view, int position, long id, String number, String name, boolean onMultiSelect) {

        if (onMultiSelect) {
            if (activeActionMode == null) {
                activeActionMode = startSupportActionMode(actionModeCallback);
            }

            toggleItemSelection(position);
        } else {
            if (adapter.getSelectedItemCount()<1) {
                showItemMenu(number, name, id);
            } else {
                toggleItemSelection(position);
            }
        }
    }

    /**
     * A long press always opens the bar before toggling, so a single row can become selected with
     * the bar showing.
     */
    public void onLongListItemClickCustom(int position, long itemId) {
        if (activeActionMode == null) {
            activeActionMode = startSupportActionMode(actionModeCallback);
        }
        toggleItemSelection(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AlertDialog.Builder builder;
        TextView msgTxt;
        AlertDialog.OnClickListener listener;
        AlertDialog dialog;
        Button buttonOk;
        Button buttonCancel;
        // Every branch returns true, including the default one, so no item falls through to the
        // superclass.
        switch (item.getItemId()) {
            // Confirmation dialog with a custom centred message and no title. getButton returns
            // null until the dialog is shown, so both buttons are recoloured after show.
            case R.id.action_delete_group:
                builder = new AlertDialog.Builder(this);
                msgTxt = new TextView(context);
                msgTxt.setText(context.getResources().getString(R.string.delete_group)+"?");
                msgTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.very_big));
                msgTxt.setPadding(12, 20, 12, 20);
                msgTxt.setGravity(Gravity.CENTER);
                msgTxt.setTextColor(Utility.getAttr(this, R.attr.textColor));
                builder.setView(msgTxt);
                builder.setPositiveButton(android.R.string.ok, new GroupDeleteConfirmClickListener(this));
                builder.setNegativeButton(android.R.string.cancel, new GroupDeleteCancelClickListener());
                dialog = builder.create();
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();
                buttonOk = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                buttonOk.setTextColor(ContextCompat.getColor(context, R.color.colorAlertDialogButtonText));
                buttonCancel = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                buttonCancel.setTextColor(ContextCompat.getColor(context, R.color.colorAlertDialogButtonText));
                return true;
            case android.R.id.home:
                goBack();
                return true;
            case R.id.action_schedule:
                // Unpaid users get the paid-version dialog. Paid users open the group's personal
                // schedule unless the common schedule is on, in which case they get a note to turn
                // it off first.
                if (!mainPrefs.getBoolean("paid", false)) {
                    Utility.paidVersionDialog(this);
                } else {
                    if (!prefs.getBoolean("commonsch", false)) {
                        Utility.openPersonalSchedule(GroupActivity.this, id, phoneNumber, "", scheduleSwitch, scheduleFrom, scheduleTill, groupName, "GroupActivity");
                    } else {
                        builder = new AlertDialog.Builder(this);
                        msgTxt = new TextView(context);
                        msgTxt.setText(context.getResources().getString(R.string.disable_schedule_for_all_phone_numbers));
                        msgTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.very_big));
                        msgTxt.setPadding(12, 20, 12, 20);
                        msgTxt.setGravity(Gravity.CENTER);
                        msgTxt.setTextColor(Utility.getAttr(this, R.attr.textColor));
                        builder.setView(msgTxt);
                        listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        };
                        builder.setPositiveButton(android.R.string.ok, listener);
                        dialog = builder.create();
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.show();
                        buttonCancel = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        buttonCancel.setTextColor(ContextCompat.getColor(context, R.color.colorAlertDialogButtonText));
                    }
                }
                return true;
            case R.id.action_rename:
                // Rename is delegated to Utility together with the action bar, so it can update
                // the title.
                Utility.renameGrp(this, context, groupName, false, getSupportActionBar(), phoneNumber);
                return true;
            default:
                return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Sends an app-defined broadcast action each time the screen pauses, then turns off the
        // exit animation.
        sendBroadcast(new Intent("ACTION_REFRESH_LIST_IN_BLACLIST"));
        overridePendingTransition(0,0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 82:
                // If request is cancelled, the result arrays are empty.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    try {
                        Toast.makeText(this, R.string.no_permission_read_contacts, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                    Logger.d("FFD_ no read contacts");
                }
                break;
            case 81:
                // If request is cancelled, the result arrays are empty.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    try {
                        Toast.makeText(this, R.string.no_permission_call_phone, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        // A selection bar left open is closed, and the static cleared even if no callback runs.
        // Search is collapsed and the list rebuilt, so changes made on other screens show on
        // return.
        super.onResume();

        Logger.d("FFF fragment record onResume");
        if (activeActionMode != null) {
            activeActionMode.finish();
            activeActionMode = null;
        }
        collapseSearch();
        refreshContent();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Does nothing while the common schedule is on, leaving the card as it was. When the switch is
     * "true", both strings must split into seven parts, Monday first: a plain "0000" gives one
     * part, and index 1 throws ArrayIndexOutOfBoundsException.
     */
    public void refreshHeaderGrp(Context context, String scheduleSwitch, String scheduleFrom, String scheduleTill) {
        if (!prefs.getBoolean("commonsch", false)) {
            if (scheduleSwitch.equalsIgnoreCase("true")) {
                Logger.d("RRG_ here 1");
                headerCard.setVisibility(View.VISIBLE);
                String summary = context.getResources().getString(R.string.schedule_summary);
                String[] schFrom = scheduleFrom.split("_");
                String[] schTill = scheduleTill.split("_");
                Logger.d("DFR_ schfrom="+scheduleFrom);
                Logger.d("DFR_ schtill="+scheduleTill);

                setScheduleTimeTexts(moFrom, moTo, schFrom[0], schTill[0]);
                setScheduleTimeTexts(tuFrom, tuTo, schFrom[1], schTill[1]);
                setScheduleTimeTexts(weFrom, weTo, schFrom[2], schTill[2]);
                setScheduleTimeTexts(thFrom, thTo, schFrom[3], schTill[3]);
                setScheduleTimeTexts(frFrom, frTo, schFrom[4], schTill[4]);
                setScheduleTimeTexts(saFrom, saTo, schFrom[5], schTill[5]);
                setScheduleTimeTexts(suFrom, suTo, schFrom[6], schTill[6]);

                String dayString = "";
                // Each day row is shown only when its preference key, built from the day code and
                // the static phoneNumber, is true.
                if (prefs.getBoolean("pers_sch_day_Mo_" + phoneNumber, false)) {
                    dayString = dayString + " " + context.getResources().getString(R.string.mo);
                    moLayout.setVisibility(View.VISIBLE);
                } else {
                    moLayout.setVisibility(View.GONE);
                }
                if (prefs.getBoolean("pers_sch_day_Tu_" + phoneNumber, false)) {
                    dayString = dayString + " " + context.getResources().getString(R.string.tu);
                    tuLayout.setVisibility(View.VISIBLE);
                } else {
                    tuLayout.setVisibility(View.GONE);
                }
                if (prefs.getBoolean("pers_sch_day_We_" + phoneNumber, false)) {
                    dayString = dayString + " " + context.getResources().getString(R.string.we);
                    weLayout.setVisibility(View.VISIBLE);
                } else {
                    weLayout.setVisibility(View.GONE);
                }
                if (prefs.getBoolean("pers_sch_day_Th_" + phoneNumber, false)) {
                    dayString = dayString + " " + context.getResources().getString(R.string.th);
                    thLayout.setVisibility(View.VISIBLE);
                } else {
                    thLayout.setVisibility(View.GONE);
                }
                if (prefs.getBoolean("pers_sch_day_Fr_" + phoneNumber, false)) {
                    dayString = dayString + " " + context.getResources().getString(R.string.fr);
                    frLayout.setVisibility(View.VISIBLE);
                } else {
                    frLayout.setVisibility(View.GONE);
                }
                if (prefs.getBoolean("pers_sch_day_Sa_" + phoneNumber, false)) {
                    dayString = dayString + " " + context.getResources().getString(R.string.sa);
                    saLayout.setVisibility(View.VISIBLE);
                } else {
                    saLayout.setVisibility(View.GONE);
                }
                if (prefs.getBoolean("pers_sch_day_Su_" + phoneNumber, false)) {
                    dayString = dayString + " " + context.getResources().getString(R.string.su);
                    suLayout.setVisibility(View.VISIBLE);
                } else {
                    suLayout.setVisibility(View.GONE);
                }
                summary = summary + ": ";
                // The header text is only the schedule summary label followed by ": "; the times
                // appear in the day rows.
                headerText.setText(summary);
            } else {
                Logger.d("RRG_ here 2");
                headerCard.setVisibility(View.GONE);
            }
        }
    }

}
