/*
 * Shows the incoming-call blacklist. Records are read from the database, rows that share a group
 * name are folded into one, whitelist entries are dropped, and the rest feed a RecyclerView
 * adapter. Headers, floating buttons, the empty-list text and several snackbars follow preference
 * flags such as "unblockall", "blockall_in", "block_incoming_calls" and the common schedule. Much
 * of the state is static: preferences, host activity, main fab, action mode and the parallel
 * number, name and type lists. The nested AsyncTasks and the static entry points used by listener
 * classes share this state. onCreateView must run first because it fills these fields, and
 * onResume then rebuilds the list through reloadList.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import ru.zenvotia.callsblockerplus.BatteryOptimizationUtils;
import ru.zenvotia.callsblockerplus.GroupActivity;
import ru.zenvotia.callsblockerplus.Interfaces;
import ru.zenvotia.callsblockerplus.MainActivity;
import ru.zenvotia.callsblockerplus.PhoneBook;
import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.ScheduleActivity;
import ru.zenvotia.callsblockerplus.adapters.BlacklistAdapter;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.databases.ContactsDBDataSource;
import ru.zenvotia.callsblockerplus.databases.ContactsDBManager;
import ru.zenvotia.callsblockerplus.databases.DBDataSource;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.dialogs.DFragmentAdd;
import ru.zenvotia.callsblockerplus.models.DBRecord;
import ru.zenvotia.callsblockerplus.topsnackbar.TSnackbar;
import ru.zenvotia.callsblockerplus.ui.FlowLayout;
import ru.zenvotia.callsblockerplus.utils.BlockerUtility;
import ru.zenvotia.callsblockerplus.utils.Logger;
import ru.zenvotia.callsblockerplus.utils.Utility;

/**
 * The host activity is cast to MainActivity in onCreateView and to Interfaces.AddDialogListener
 * when a delete finishes, so it must be both.
 */
public class Blacklist extends Fragment {
    public static int top = -1;

    /** SharedPreferences */
    static SharedPreferences prefs;
    /** Multiprocess SharedPreferences */
    static MultiprocessPreferences.MultiprocessSharedPreferences multiPrefs;

    /** Count records in the blacklist */
    static int listCount;

    /**
     * Static so that the static delete task can show it again after deleting. The scroll listener
     * hides it while scrolling down, and the action-mode callback hides it while a selection is
     * open.
     */
    @SuppressLint("StaticFieldLeak")
    static FloatingActionButton mainFab;
    /** Activity host */
    @SuppressLint("StaticFieldLeak")
    static FragmentActivity hostActivity;
    /** Adapter */
    private BlacklistAdapter adapter;
    /** RecyclerView */
    RecyclerView recyclerView;
    /** LayoutManager */
    LinearLayoutManager layoutManager;
    /** Context */
    Context appContext;
    /** Text for the top of the blacklist header */
    @SuppressLint("StaticFieldLeak")
    TextView headerText;
    /** Text for the second header */
    TextView headerText2;
    /** Empty list text */
    TextView emptyText;
    /** Header card */
    CardView headerCard;
    /** Header card 2 */
    CardView blockAbsentHeaderCard;
    /** Root layout */
    private CoordinatorLayout mainLayout;
    /** Action mode callback */
    private final ActionModeCallback actionModeCallback = new ActionModeCallback();
    /** ActionMode */
    private static ActionMode actionMode;
    /** Save the recycler state */
    private static Bundle recyclerState;
    /** Current instance */
    static Blacklist instance;
    /** Numbers read from the contacts database */
    static ArrayList<String> contactNumbers = new ArrayList<>();
    /** Names read from the contacts database */
    static ArrayList<String> contactNames = new ArrayList<>();
    /** Numbers of the loaded records */
    static ArrayList<String> groupNumbers = new ArrayList<>();
    /** Names of the loaded records */
    static ArrayList<String> groupNames = new ArrayList<>();
    /** List types of the loaded records */
    static ArrayList<String> groupTypes = new ArrayList<>();
    /** Numbers read from the call log */
    private static ArrayList<String> callLogNumbers = new ArrayList<>();
    /** Names read from the call log */
    private static ArrayList<String> callLogNames = new ArrayList<>();

    /** List of all existing group names in db */
    ArrayList<String> profileNames = new ArrayList<>();

    boolean isResumed = true;
    /**
     * Holds only the most recently started contacts thread. startPhoneBookThread overwrites it on
     * every displayList call and nothing waits for or stops the earlier one.
     */
    static Thread phoneBookThread;
    /** The flag indicates the visibility of the fragment Blacklist */
    boolean isFragmentVisible = true;
    /** Incoming snackbar */
    Snackbar incomingSnackbar;
    /** Schedule snackbar */
    static Snackbar scheduleSnackbar;
    /** App disabled snackbar */
    static TSnackbar appDisabledSnackbar;
    /** Full block snackbar */
    static Snackbar fullBlockSnackbar;
    /** Menu item for search view */
    static MenuItem searchMenuItem;
    /** Fab buttons */
    FloatingActionButton appOnFab;
    /**
     * Shown only while "blockall_in" is on. Its click listener ends up in onFullBlockOffClick,
     * which clears that flag.
     */
    FloatingActionButton fullOffFab;
    /** List of records */
    List<DBRecord> records;
    /**
     * Created once in onCreateView from multiPrefs. The sort toggle in onOptionsItemSelected
     * reuses it for each write.
     */
    MultiprocessPreferences.Editor prefsEditor;

    // Day rows
    FlowLayout dayChipsLayout;
    /**
     * Each row is visible only when its "sch_day_XX" flag is set, and only in the detailed
     * (by-days) schedule header.
     */
    LinearLayout mondayRow, tuesdayRow, wednesdayRow, thursdayRow, fridayRow, saturdayRow, sundayRow;
    /**
     * These pairs are filled by bindScheduleTimes from the matching "sch_day_XX_from" and
     * "sch_day_XX_till" preferences.
     */
    TextView mondayFrom, mondayTo;
    TextView tuesdayFrom, tuesdayTo;
    TextView wednesdayFrom, wednesdayTo;
    TextView thursdayFrom, thursdayTo;
    TextView fridayFrom, fridayTo;
    TextView saturdayFrom, saturdayTo;
    TextView sundayFrom, sundayTo;
    // Schedule UI elements
    AppCompatImageView scheduleToggleIcon;
    /**
     * Clicking this layout toggles the day chips and persists "hideSchDet". It is visible only in
     * detailed schedule mode.
     */
    RelativeLayout scheduleHeaderLayout;
    /**
     * Visible in simple schedule mode and hidden in detailed mode, where the toggle layout takes
     * its place.
     */
    View scheduleDivider;
    // Block outgoing header
    CardView outgoingHeaderCard;
    /**
     * Looked up from the host activity's view tree rather than the fragment view, so it can be
     * null. refreshOutgoingHeader checks for that before setting text.
     */
    TextView outgoingText;

    // Snackbar suggesting the battery optimization exception
    Snackbar energySnackbar;

    /**
     * Prepares the lists and shows the add dialog.
     */
    public static class DialogAdd extends AsyncTask<Void, Void, Void> {
        /**
         * Captured on the UI thread in onPreExecute from "block_incoming_calls" (default true). It
         * is then forwarded to the add dialog as "isBlockInDisabled".
         */
        boolean isBlockInDisabled = false;
        private FragmentActivity activity;
        ProgressDialog progressDialog; // This dialog title is "Loading"

        /**
         * Built in doInBackground only while "add_dialog_appeared" is false. If that flag is
         * already set, it stays null and nothing is shown.
         */
        DFragmentAdd addFragment;
        FragmentManager fragmentManager;

        /**
         * A value of "groupactivity" switches on the group path, which reloads group lists, may
         * add a group placeholder record and starts PhoneBook. Other values such as "blacklist"
         * skip all of that.
         */
        String who, profName;
        boolean disabled, blockInDisabledFlag;


        /**
         * whoStart selects the caller path. groupName is the group (profile) name for the group
         * path. isDisabled marks a placeholder record as disabled. flag decides whether that
         * placeholder is written at all.
         */
        public DialogAdd(FragmentActivity act, String whoStart, String groupName, boolean isDisabled, boolean flag) {
            activity = act;
            this.who = whoStart;
            this.profName = groupName;
            this.disabled = isDisabled;
            this.blockInDisabledFlag = flag;
        }

        /**
         * Shows an indeterminate, cancelable spinner before the background work starts. A failure
         * to build or show it is only logged, so the task still runs.
         */
        @Override
        protected void onPreExecute() {
            Logger.d("DDF_ onPreExecute");
            try {
                progressDialog = new ProgressDialog(activity, R.style.StyledProgressDialog);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                // 0 is the value of ProgressDialog.STYLE_SPINNER, the same style DeleteRecordsTask
                // sets by name.
                progressDialog.setProgressStyle(0);
                try {
                    // A ColorDrawable of 0 is fully transparent, so only the spinner is drawn. A
                    // null window would throw here, which the inner catch absorbs.
                    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
                progressDialog.show();
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }

            if (!multiPrefs.getBoolean("block_incoming_calls", true)) {
                isBlockInDisabled = true;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Logger.d("DDF_ doInBackground");
            if (!prefs.getBoolean("add_dialog_appeared", false)) {

                // Contacts are read only when the static list is empty. Later calls reuse whatever
                // is already cached until refreshContactLists reloads it.
                if (contactNumbers.isEmpty()) {
                    contactNumbers.addAll(Objects.requireNonNull(ContactsDBManager.getDataSource(activity.getApplicationContext())).readAllNumbers());
                    contactNames.addAll(Objects.requireNonNull(ContactsDBManager.getDataSource(activity.getApplicationContext())).readAllNames());
                }
                Logger.d("ZAE_ 1 numberListC=" + contactNumbers);


                // Creating dialogFragment Fragment
                fragmentManager = activity.getSupportFragmentManager();
                addFragment = DFragmentAdd.newInstance();
                addFragment.setCancelable(false);

                Bundle bundle = new Bundle();
                // "A" lists come from the call log, filled by loadCallLogContacts on a background
                // thread. If that thread has not finished yet, they may be empty.
                bundle.putStringArrayList("numberListA", callLogNumbers);
                bundle.putStringArrayList("nameListA", callLogNames);

                // On the group path, groupNumbers and groupNames are rebuilt from the current
                // database. They follow the sort preference and include every record, whitelist
                // and grouped rows too.
                if (who.equalsIgnoreCase("groupactivity")) {
                    List<DBRecord> list = loadBlacklistRecords();
                    groupNumbers.clear();
                    groupNames.clear();
                    for (int i = 0; i < list.size(); i++) {
                        groupNumbers.add(list.get(i).getNumber());
                        groupNames.add(list.get(i).getName());
                    }

                    try {
                        // Writes a group placeholder record whose name is "name" and whose
                        // profName is the group. displayList subtracts one from a group's count
                        // when it meets such a "name" record. typeOfDisabledGrp uses the same
                        // "1"/empty convention that onDisableBlocking writes into res1.
                        if (blockInDisabledFlag) {

                            String typeOfDisabledGrp = "";
                            if (disabled) {
                                typeOfDisabledGrp = "1";
                            }

                            Utility.addDBRecord(activity, "", "name",
                                    "00", "", ">&&\u00e0\u00e0\u00e0\u00a3\u00a3\u00a3\u00a4\u00a4\u00a9\u00a9234pakfhhhidjalkdf", "false", "0000", "0000", "b",
                                    "00", "", "", profName,
                                    DBManager.getDataSource(activity.getApplicationContext()),
                                    typeOfDisabledGrp, "", "in", "from_blacklist_fragment");
                        }
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                }
                // groupTypes is not refreshed on either path, so it still holds what the last
                // displayList built. On the "blacklist" path, the number and name lists are also
                // left as displayList last filled them.
                bundle.putStringArrayList("numberListB", groupNumbers);
                bundle.putStringArrayList("nameListB", groupNames);
                bundle.putStringArrayList("typeListB", groupTypes);

                Logger.d("FRT_ GKL_ numberListC=" + contactNumbers.toString());
                bundle.putStringArrayList("numberListC", contactNumbers);
                bundle.putStringArrayList("nameListC", contactNames);
                bundle.putString("who", who);
                bundle.putString("direction", "in");
                bundle.putString("profname", profName);
                bundle.putBoolean("isBlockInDisabled", isBlockInDisabled);
                bundle.putBoolean("isDisabled", disabled);
                addFragment.setArguments(bundle);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Logger.d("DDF_ onPostExecute");
            // Loading a contacts
            if (who.equalsIgnoreCase("groupactivity")) {
                new PhoneBook(activity.getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Display AddDialogFragment
            try {
                // The flag is set before show, so another DialogAdd finishing afterwards sees it
                // and shows nothing. Failures from show, for example after state is saved, are
                // logged.
                if (!prefs.getBoolean("add_dialog_appeared", false)) {
                    prefs.edit().putBoolean("add_dialog_appeared", true).apply();
                    addFragment.show(fragmentManager, "DFragmentAdd.TAG");
                }
            } catch (Exception e) {
                Logger.e(e.getMessage(), e.getCause());
            }

            // Close progressDialog
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }
    }


    /**
     * Remove entries from the blacklist.
     */
    private static class DeleteRecordsTask extends AsyncTask<Void, Void, Void> {
        /**
         * The same spinner as DialogAdd, built from the static hostActivity, so onCreateView must
         * have run.
         */
        ProgressDialog progressDialog; // This dialog title is "Loading"
        ArrayList<Long> recordIds = new ArrayList<>();
        ArrayList<String> groupNames;

        /**
         * ids holds single records to delete. grpNames holds groups to delete in full. Either may
         * be null or empty, and that part is then skipped.
         */
        private DeleteRecordsTask(ArrayList<Long> ids, ArrayList<String> grpNames) {
            this.recordIds = ids;
            this.groupNames = grpNames;
        }

        @Override
        protected void onPreExecute() {
            Logger.d("DDF_ onPreExecute");
            try {
                progressDialog = new ProgressDialog(hostActivity, R.style.StyledProgressDialog);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                try {
                    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
                progressDialog.show();
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }

        /**
         * Single ids are deleted from last to first. Then, for each group name, the grouped
         * records are read again and every record whose profName matches, ignoring case, is
         * deleted by id. For example, groups ["Work"] with three Work records in the database
         * means one re-read and three deletes.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Logger.d("DDF_ doInBackground");
            if ((recordIds != null) && (recordIds.size() > 0)) {
                for (int i = recordIds.size() - 1; i >= 0; i--) {
                    DBManager.getDataSource(hostActivity.getApplicationContext()).delete(new DBRecord(recordIds.get(i)));
                }
            }
            if ((groupNames != null) && (groupNames.size() > 0)) {
                for (int g = groupNames.size() - 1; g >= 0; g--) {
                    // Reading inside the loop means each group sees the database after earlier
                    // deletions. It always uses loadRecordsWithGroups, whatever the sort
                    // preference.
                    List<DBRecord> list = loadRecordsWithGroups();
                    ArrayList<Long> idBlackListTmpTmp = new ArrayList<>();
                    for (int k = 0; k < list.size(); k++) {
                        if (groupNames.get(g).equalsIgnoreCase(list.get(k).getProfName())) {
                            idBlackListTmpTmp.add(list.get(k).getId());
                        }
                    }
                    for (int j = idBlackListTmpTmp.size() - 1; j >= 0; j--) {
                        DBManager.getDataSource(hostActivity.getApplicationContext()).delete(new DBRecord(idBlackListTmpTmp.get(j)));
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Logger.d("DDF_ onPostExecute");
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                Logger.e(e.getMessage(), e.getCause());
            }
            if (actionMode != null) {
                actionMode.finish();
            }
            if (mainFab != null) {
                mainFab.show();
            }

            collapseSearchView();
            ((Interfaces.AddDialogListener) hostActivity).callbackAll();
        }
    }


    /**
     * Does nothing while fullBlockSnackbar is null. It is called from showAppDisabledSnackbar so
     * only one banner stays up.
     */
    private static void dismissFullBlockSnackbar() {
        if (fullBlockSnackbar != null) {
            fullBlockSnackbar.dismiss();
        }
    }

    /**
     * Thin wrapper. The real decision of whether to show or hide the energy snackbar is made in
     * checkEnergySavingSnackbar.
     */
    private void handlePowerSaving(Context context, SharedPreferences prefs) {
        Logger.d("POW_  handlePowerSaving");
        checkEnergySavingSnackbar(context, prefs);
    }

    /**
     * Runs on every onCreateView. It bumps a counter in MainPref, decides from it whether the
     * energy snackbar may appear this time, builds the snackbar and then checks whether it should
     * be shown.
     */
    private void showEnergySavingSnackbar(final SharedPreferences prefs, final Context context, final Activity activity, RelativeLayout parentLayout) {
        Logger.d("POW_ handleSnackBarEnerySaving");
        try {
            // Inc. a counter of times showed messgagebox for excepting power saving option
            if (prefs.getInt("showedFabEnergySavTimes", 0) == 1400) {
                prefs.edit().putInt("showedFabEnergySavTimes", 0).apply();
            }
            int showedTimes = prefs.getInt("showedFabEnergySavTimes", 0);
            prefs.edit().putInt("showedFabEnergySavTimes", ++showedTimes).apply();

            showedTimes = prefs.getInt("showedFabEnergySavTimes", 0);
            Logger.d("POW_ showedFabEnergySavTimes=" + showedTimes);

            // Worked counts: 1 shows, 2 to 13 do not, 14 shows, 28 shows. Because 1400 is
            // divisible by 14, both 1400 and the restart at 1 show.
            if ((showedTimes % 14 == 0) || (showedTimes == 1)) {
                prefs.edit().putBoolean("isShowFabEnergySav", true).apply();
            } else {
                prefs.edit().putBoolean("isShowFabEnergySav", false).apply();
            }

            // The single space is replaced by the close icon through an ImageSpan, so the action
            // button shows an icon. If the drawable is null, the action text stays a plain space.
            SpannableString spanString = new SpannableString(" ");
            final Drawable d = ContextCompat.getDrawable(context, R.drawable.ic_action_close);

            if (d != null) {
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
                spanString.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            // LENGTH_INDEFINITE keeps the snackbar up until something dismisses it: the close
            // action, the never-show choice or checkEnergySavingSnackbar. A tap on its body goes
            // to BlacklistEnergySnackbarClickListener.
            energySnackbar = Snackbar.make(parentLayout, R.string.message_avoid_stopping_app_with_add_to_energy_exception, Snackbar.LENGTH_INDEFINITE)
                    .setAction(spanString, new BlacklistEnergySnackbarCloseListener(this));

            View energySnackbarLayout = energySnackbar.getView();
            energySnackbarLayout.isClickable();
            energySnackbarLayout.isFocusable();
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) energySnackbarLayout.getLayoutParams();
            params.gravity = Gravity.BOTTOM;
            energySnackbarLayout.setLayoutParams(params);
            energySnackbarLayout.setOnClickListener(new BlacklistEnergySnackbarClickListener(this, context, activity));
            // The visibility check runs only while incoming blocking is on and the user has not
            // chosen "never show again". Otherwise the snackbar is built but not shown.
            if (multiPrefs.getBoolean("block_incoming_calls", true)) {
                Logger.d("POW_ DSW_ here 1");
                if (!prefs.getBoolean("IS_ENERGY_EXCEPTION_SNACKBAR_NEVER_SHOW_AGAIN", false)) {
                    Logger.d("POW_ DSW_ here 2");
                    handlePowerSaving(context, prefs);
                }
            }

        } catch (Exception e) {
            // Any exception, such as a layout-params cast failure, ends setup here after logging.
            // The counter may already have been incremented by then.
            Logger.e("Err:" + e.getLocalizedMessage());
        }
    }

    /**
     * Shows the energy snackbar only when "isShowFabEnergySav" (default true) is set and the app
     * is not yet exempt from battery optimization. In every other case an already visible snackbar
     * is dismissed.
     */
    private void checkEnergySavingSnackbar(Context context, SharedPreferences prefs) {
        Logger.d("POW_ checkVisiblePowerSaving");
        if (prefs.getBoolean("isShowFabEnergySav", true)) {
            Logger.d("POW_ DSW_ here 3");

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            String name = context.getPackageName();
            if (!BatteryOptimizationUtils.isIgnoringBatteryOptimizations(powerManager, name)) {
                energySnackbar.show();
            } else {
                if ((energySnackbar != null) && (energySnackbar.isShown())) {
                    energySnackbar.dismiss();
                }
            }
        } else {
            if ((energySnackbar != null) && (energySnackbar.isShown())) {
                energySnackbar.dismiss();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d("ABV_ onActivityCreated");
        mainFab.bringToFront();
        appOnFab.bringToFront();
        fullOffFab.bringToFront();

        mainFab.setOnClickListener(new BlacklistAddFabClickListener(this));
        appOnFab.setOnClickListener(new BlacklistUnblockAllClickListener(this));
        fullOffFab.setOnClickListener(new BlacklistFullBlockOffClickListener(this));
        // Fab button hiding and display when scrolling
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull final RecyclerView recyclerView, int dx, int dy) {
                // Scrolling down (positive dy) hides the add fab. Scrolling up shows it again, but
                // not while an action mode is open. A dy of 0 changes nothing.
                if (dy > 0) {
                    mainFab.hide();
                } else if (dy < 0) {
                    if (actionMode == null) {
                        mainFab.show();
                    }
                }
            }
        });

        headerCard.setOnClickListener(new BlacklistScheduleClickListener(this));

        blockAbsentHeaderCard.setOnClickListener(new BlacklistUnknownNumbersClickListener(this));

        outgoingHeaderCard.setOnClickListener(new BlacklistAllOutCallsClickListener());

    }

    // Activity creation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setHasOptionsMenu makes the host call onCreateOptionsMenu for this fragment. instance is
        // what getInstance returns to other classes.
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);

        instance = this;
        Logger.d("ABV_ onCreate");
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.main_blacklist, menu);

        // Search engine
        searchMenuItem = menu.findItem(R.id.action_search);
        // The action view may be null. setSearchableInfo sits in a try block, so any failure there
        // is only logged and the query listener is still attached below.
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        try {
            SearchManager searchManger = (SearchManager) (appContext).getSystemService(Context.SEARCH_SERVICE);
            if (searchManger != null) {
                Activity activity = getActivity();
                if (activity != null) {
                    searchView.setSearchableInfo(searchManger.getSearchableInfo(activity.getComponentName()));
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        if (searchView != null) {
            // Not iconified by default, so the field opens expanded when the menu item is
            // expanded.
            searchView.setIconifiedByDefault(false);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to the SearchView itself. Filtering
                    // already happens on each text change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Every keystroke re-filters the adapter and redraws the list. Nothing happens
                    // while the adapter is null, before the first displayList.
                    try {
                        if (adapter != null) {
                            adapter.filter(newText);
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                    return false;
                }
            });
        }

        try {
            // The title reflects the current sort flag. When sorted by name it offers to undo,
            // otherwise it offers ascending sort, and onOptionsItemSelected flips it.
            MenuItem sortItem = menu.findItem(R.id.action_sortings);
            if (sortItem != null) {
                if (multiPrefs.getBoolean("BLSortedByName", false)) {
                    sortItem.setTitle(R.string.undo_sort);
                } else {
                    sortItem.setTitle(R.string.sort_ascending);
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: the static prefs, multiPrefs and hostActivity, and the view fields, are
        // all assigned here. Nearly every other method, including the static record loaders, reads
        // them.
        View v = inflater.inflate(R.layout.blacklist_layout, container, false);

        hostActivity = getActivity();
        appContext = hostActivity.getApplicationContext();
        recyclerView = v.findViewById(R.id.cardList);
        mainFab = v.findViewById(R.id.fab);
        appOnFab = v.findViewById(R.id.fab_app_on);
        fullOffFab = v.findViewById(R.id.fab_full_off);
        // Two stores are in use. "MainPref" holds UI counters and flags such as
        // "add_dialog_appeared". The multiprocess default preferences hold blocking settings such
        // as "block_incoming_calls".
        prefs = hostActivity.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        multiPrefs = MultiprocessPreferences.getDefaultSharedPreferences(appContext);
        prefsEditor = multiPrefs.edit();
        headerText = v.findViewById(R.id.ll_text);
        headerText2 = v.findViewById(R.id.ll_text2);
        outgoingText = hostActivity.findViewById(R.id.ll_text3);
        headerCard = v.findViewById(R.id.ll_header);
        blockAbsentHeaderCard = v.findViewById(R.id.ll_header2);
        outgoingHeaderCard = v.findViewById(R.id.ll_header3);

        // Day rows init
        dayChipsLayout = v.findViewById(R.id.bydays_ll_bl);
        mondayFrom = v.findViewById(R.id.mo_from);
        mondayTo = v.findViewById(R.id.mo_to);
        tuesdayFrom = v.findViewById(R.id.tu_from);
        tuesdayTo = v.findViewById(R.id.tu_to);
        wednesdayFrom = v.findViewById(R.id.we_from);
        wednesdayTo = v.findViewById(R.id.we_to);
        thursdayFrom = v.findViewById(R.id.th_from);
        thursdayTo = v.findViewById(R.id.th_to);
        fridayFrom = v.findViewById(R.id.fr_from);
        fridayTo = v.findViewById(R.id.fr_to);
        saturdayFrom = v.findViewById(R.id.sa_from);
        saturdayTo = v.findViewById(R.id.sa_to);
        sundayFrom = v.findViewById(R.id.su_from);
        sundayTo = v.findViewById(R.id.su_to);

        mondayRow = v.findViewById(R.id.mo_ll);
        tuesdayRow = v.findViewById(R.id.tu_ll);
        wednesdayRow = v.findViewById(R.id.we_ll);
        thursdayRow = v.findViewById(R.id.th_ll);
        fridayRow = v.findViewById(R.id.fr_ll);
        saturdayRow = v.findViewById(R.id.sa_ll);
        sundayRow = v.findViewById(R.id.su_ll);
        scheduleToggleIcon = v.findViewById(R.id.hideSchDet);
        scheduleHeaderLayout = v.findViewById(R.id.hideSchDet_ll);
        scheduleDivider = v.findViewById(R.id.justView);
        // Initial state and theme for the toggle icon
        if (multiPrefs.getBoolean("hideSchDet", false)) {
            if (multiPrefs.getString("app_theme", "dark_theme").equalsIgnoreCase("dark_theme")) {
                scheduleToggleIcon.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
            } else {
                scheduleToggleIcon.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
            }
        } else {
            if (multiPrefs.getString("app_theme", "dark_theme").equalsIgnoreCase("dark_theme")) {
                scheduleToggleIcon.setImageResource(R.drawable.ic_arrow_drop_up_white_24dp);
            } else {
                scheduleToggleIcon.setImageResource(R.drawable.ic_arrow_drop_up_black_24dp);
            }
        }

        emptyText = v.findViewById(R.id.nothing_text);
        mainLayout = v.findViewById(R.id.rl_main_blacklist);

        // Register this fragment's tag with the host activity
        String incomingFragmentTag = getTag();
        ((MainActivity) getActivity()).setTabFragmentIn(incomingFragmentTag);

        RelativeLayout batOptRll = v.findViewById(R.id.blackListRL);
        // Runs on every view creation, so each recreation advances the energy-snackbar counter
        // once.
        showEnergySavingSnackbar(prefs, hostActivity.getApplicationContext(), hostActivity, batOptRll);

        Logger.d("ABV_ onCreateView");
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d("FFF Blacklist ondestroy");
    }

    /**
     * Public entry for other classes. Unlike showAddDialogFor, it neither ends the action mode nor
     * collapses search before starting the task.
     */
    public void startDialogAddBlacklist() {
        final DialogAdd task = new DialogAdd(hostActivity, "blacklist", "", false, false);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Disable/Enable blocking method for the records.
     *
     * @param context    Activity context
     * @param currentId  Record id
     * @param isDisabled Disabled or enabled current record
     */
    public void onDisableBlocking(Context context, long currentId, boolean isDisabled) {
        // Any open selection is ended first because refreshList rebuilds the adapter and selected
        // positions would no longer match. isDisabled true clears res1 to "" (enable), and false
        // writes "1" (disable).
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }

        collapseSearchView();
        if (isDisabled) {
            DBManager.getDataSource(context).updateDisable(new DBRecord(currentId, "res1", ""));
        } else {
            DBManager.getDataSource(context).updateDisable(new DBRecord(currentId, "res1", "1"));
        }
        refreshList();
    }

    /**
     * Disable/Enable blocking method for the group records.
     *
     * @param context   Activity context
     * @param groupName Group name
     */
    public void onDisableBlockingGrp(Context context, String groupName, boolean isDisabled) {
        // Запрос всех id из записей в текущей базе по группе
        List<DBRecord> recordGrpList = DBManager.getDataSource(context).readByGrpName(groupName);
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }

        collapseSearchView();
        // Изменяем все записи в БД под текущу группу записей
        for (int i = 0; i < recordGrpList.size(); i++) {
            long currentId = recordGrpList.get(i).getId();
            if (isDisabled) {
                DBManager.getDataSource(context).updateDisable(new DBRecord(currentId, "res1", ""));
            } else {
                DBManager.getDataSource(context).updateDisable(new DBRecord(currentId, "res1", "1"));
            }
        }

        refreshList();
    }

    /**
     * Reload layout and adapter.
     */
    private void reloadList() {
        // displayList replaces the layout manager and adapter, which would reset scrolling. Saving
        // before and restoring after keeps the user's position.
        Logger.d("FFD_ reloadList");
        // Saving the state of the RecyclerView
        saveRecyclerState();

        // Call Adapter
        displayList();

        // Restore the state of the RecyclerView
        restoreRecyclerState();

        Logger.d("FFD_ here 0" + prefs.getBoolean("from_add_dialog_started", false));
        // "from_add_dialog_started" is read once and cleared here. When set, the list jumps to its
        // highest adapter position. With five items that is position 4, while a single item
        // (position 0) causes no scroll.
        if (prefs.getBoolean("from_add_dialog_started", false)) {
            Logger.d("FFD_ here");
            prefs.edit().putBoolean("from_add_dialog_started", false).apply();
            // SCroll to bottom
            if ((adapter != null) && (recyclerView != null)) {
                int posLast = adapter.getItemCount() - 1;
                if (posLast > 0) {
                    recyclerView.scrollToPosition(posLast);
                }
            }
        }


    }

    private void displayList() {
        Logger.d("LLK_ displaylist");

        // A fresh list on each call. The adapter is rebuilt around it further down, so earlier
        // filter and selection state is discarded.
        records = new ArrayList<>();

        // Any schedule snackbar is dismissed up front. refreshHeader may show a new one at the end
        // if the schedule is not blocking right now.
        if ((scheduleSnackbar != null)) {
            Blacklist.scheduleSnackbar.dismiss();
        }

        boolean isActive = isIncomingBlocked(multiPrefs);

        // "unblockall" true means the app is turned off. The else branch then shows the disabled
        // state instead of the list.
        if (!multiPrefs.getBoolean("unblockall", false)) {

            // Refresh the top headers
            refreshBlockAbsentHeader(isActive);
            // In the enabled branch the outgoing header depends only on "blockall_out". The
            // disabled branch passes false and hides it.
            refreshOutgoingHeader(true);

            if (appOnFab != null) {
                appOnFab.hide();
            }
            if (fullOffFab != null) {
                fullOffFab.hide();
            }

            // Get records
            List<DBRecord> recordList = loadBlacklistRecords();
            Logger.d("FFF_ listsize =" + recordList.size());

            //====== Logic for joining records into a group =======//
            ArrayList<String> groupNamesStr = new ArrayList<>();
            // These static lists are rebuilt from the unfiltered record list, so they include
            // whitelist records and every member of each group. They are later passed to the add
            // dialog and GroupActivity.
            profileNames.clear();
            groupNumbers.clear();
            groupNames.clear();
            groupTypes.clear();
            boolean hasWhiteListNumbers = DBManager.getDataSource(appContext).hasWhiteListNumbers();

            for (int i = 0; i < recordList.size(); i++) {
                String groupNameStr = recordList.get(i).getProfName();
                groupNamesStr.add(groupNameStr);
                // profileNames keeps each distinct group name once. Blank names and "0" are not
                // counted as groups.
                if (!profileNames.contains(groupNameStr) && !groupNameStr.trim().equalsIgnoreCase("") && !groupNameStr.trim().equalsIgnoreCase("0")) { // группы
                    profileNames.add(groupNameStr);
                }
                // Write group types
                groupTypes.add(recordList.get(i).getTypeList());
                groupNumbers.add(recordList.get(i).getNumber());
                groupNames.add(recordList.get(i).getName());
            }

            // Find the repeating and exit with the hashmap: repeated grp name / size of repeating elements
            int numberOfGroupsCurrent;
            String key;
            String value;
            // Maps a group name to its member count as a string, which the adapter receives to
            // label group rows.
            Map<String, String> checkGroups = new HashMap<>();
            ArrayList<Integer> deleteRecordsIndexList = new ArrayList<>(); // Indexes of repeated group records to remove

            // The loop iterates over all received records
            for (int i = 0; i < recordList.size(); i++) {
                // Trace with records [A(name "name", group G), B(G), C(G), D(no group)]. At i=0 a
                // later G exists, so 0 is marked and G counts 3 minus 1 for "name", giving 2. At
                // i=1, C matches, so 1 is marked. At i=2 there is no later match. Removing 1 then
                // 0 leaves [C, D]: each group keeps only its last record.
                if (!recordList.get(i).getProfName().equalsIgnoreCase("")) { // Ignore records without groups
                    // For the repeating groups, remove the second and the rest at the end of the loop after we calculate everything
                    for (int k = i + 1; k < recordList.size(); k++) {
                        if (recordList.get(k).getProfName().equalsIgnoreCase(recordList.get(i).getProfName())) {
                            if (!deleteRecordsIndexList.contains(i)) {
                                deleteRecordsIndexList.add(i);
                            }
                        }
                    }
                    // If the value is already was in the hashmap - skip
                    if (!checkGroups.containsKey(groupNamesStr.get(i))) {
                        key = recordList.get(i).getProfName();
                        if (recordList.get(i).getName().trim().equalsIgnoreCase("name")) { // The group's own "name" record is not counted
                            value = String.valueOf(Collections.frequency(groupNamesStr, recordList.get(i).getProfName()) - 1);
                        } else {
                            value = String.valueOf(Collections.frequency(groupNamesStr, recordList.get(i).getProfName()));
                        }
                        checkGroups.put(key, value);
                    }
                }
            }

            numberOfGroupsCurrent = checkGroups.size();
            // The number of distinct groups is stored in MainPref for readers outside this method.
            prefs.edit().putInt("number_of_groups_current", numberOfGroupsCurrent).apply();

            // Delete duplicate groups
            for (int i = deleteRecordsIndexList.size() - 1; i >= 0; i--) {
                recordList.remove((int) deleteRecordsIndexList.get(i));
            }
            //====== Logic for joining records into a group =======//
            // Remove white list records
            for (int i = recordList.size() - 1; i >= 0; i--) {
                if (recordList.get(i).getTypeList().equalsIgnoreCase("w")) {
                    recordList.remove(i);
                }
            }
            records.addAll(recordList);

            // If the block method is empty or "silent", set it to "reject"
            for (int i = 0; i < records.size(); i++) {
                String resOld = records.get(i).getRes2();
                if (resOld.trim().equalsIgnoreCase("") || resOld.trim().equalsIgnoreCase("silent")) {
                    Utility.updateMethodBlock(i, hostActivity, appContext, records.get(i).getId(), "reject");
                }
            }

            // The adapter gets the filtered records, the group-count map and whether incoming
            // blocking is active. A new adapter on each refresh drops any search filter.
            adapter = new BlacklistAdapter(hostActivity, appContext, records, this, checkGroups, isActive);
            // Reverse layout with stack-from-end: position 0 is laid out at the end of the list
            // and the view fills from that end.
            layoutManager = new LinearLayoutManager(hostActivity, LinearLayoutManager.VERTICAL, true);
            layoutManager.setStackFromEnd(true);
            layoutManager.setReverseLayout(true);

            if (recyclerView != null) {
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);
            } else {
                Logger.d("SSE_ blList null");
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                recyclerView.invalidate();
            }

            // Static because refreshHeader reads it to decide whether the schedule header may
            // appear.
            listCount = records.size(); // количество записей в списке

            // Hide the empty-list text
            if (emptyText != null) {
                emptyText.setVisibility(View.GONE);
            }

            // The "nothing incoming blocked" snackbar follows isActive, and the empty text is
            // hidden here before the branches below may show it again.
            if (!isActive) {
                showNothingIncomingSnackbar(appContext);
            } else {
                dismissNothingIncomingSnackbar();
            }

            // Empty list: the layout depends on "blockall_in". When it is on, the add fab is
            // hidden, the full-off fab is shown and the text explains full blocking. When it is
            // off, the add fab returns and the text says the list is empty or that incoming
            // blocking is off.
            if (listCount == 0) {
                if (emptyText != null) {
                    emptyText.setVisibility(View.VISIBLE);
                }
                if (multiPrefs.getBoolean("blockall_in", false)) {
                    if (mainFab != null) {
                        mainFab.hide();
                    }
                    if (fullOffFab != null) {
                        fullOffFab.show();
                    }

                    // If the common schedule is blocking right now, the text is the full-blocking
                    // message. Otherwise, with a schedule set, it says incoming is disabled by
                    // schedule, and without one it falls back to full blocking.
                    if (BlockerUtility.isBlockedByCommonScheduleBlacklist(appContext, multiPrefs)) {
                        if (emptyText != null) {
                            emptyText.setText(getString(R.string.full_blocking));
                            // The whitelist note is appended only when the whitelist has numbers
                            // (hasWhiteListNumbers is true then) and "whiteinblack" is on, by default
                            // as the engine reads it.
                            if (hasWhiteListNumbers && multiPrefs.getBoolean("whiteinblack", true)) {
                                emptyText.append("\n" + this.getResources().getString(R.string.there_are_exceptions_to_the_white_list));
                            }
                        }
                    } else if (emptyText != null) {
                        if (multiPrefs.getBoolean("commonsch", false)) {
                            emptyText.setText(getString(R.string.disabled_incoming_on_sch));

                        } else {
                            emptyText.setText(getString(R.string.full_blocking));
                            if (hasWhiteListNumbers && multiPrefs.getBoolean("whiteinblack", true)) {
                                emptyText.append("\n" + this.getResources().getString(R.string.there_are_exceptions_to_the_white_list));
                            }
                        }
                    }
                } else {
                    // The text depends on "block_incoming_calls" (default true). Incoming blocking
                    // on gives the empty-list message, off gives the nothing-blocked message.
                    if (mainFab != null) {
                        mainFab.show();
                    }

                    if (emptyText != null) {
                        if (multiPrefs.getBoolean("block_incoming_calls", true)) {
                            emptyText.setText(getString(R.string.list_is_empty));
                        } else {
                            emptyText.setText(getString(R.string.nothing_incoming_blocked));
                        }
                    }
                }
            } else {
                // Records exist but "blockall_in" is on: the list is hidden and the same
                // full-blocking or schedule text as the empty case is shown instead.
                if (multiPrefs.getBoolean("blockall_in", false)) {
                    if (emptyText != null) {
                        emptyText.setVisibility(View.VISIBLE);
                    }

                    if (mainFab != null) {
                        mainFab.hide();
                    }
                    recyclerView.setVisibility(View.GONE);
                    if (fullOffFab != null) {
                        fullOffFab.show();
                    }
                    if (emptyText != null) {
                        if (BlockerUtility.isBlockedByCommonScheduleBlacklist(appContext, multiPrefs)) {
                            emptyText.setText(getString(R.string.full_blocking));
                            if (hasWhiteListNumbers && multiPrefs.getBoolean("whiteinblack", true)) {
                                emptyText.append("\n" + this.getResources().getString(R.string.there_are_exceptions_to_the_white_list));
                            }
                        } else {
                            if (multiPrefs.getBoolean("commonsch", false)) {
                                emptyText.setText(getString(R.string.disabled_incoming_on_sch));
                            } else {
                                emptyText.setText(getString(R.string.full_blocking));
                                if (hasWhiteListNumbers && multiPrefs.getBoolean("whiteinblack", true)) {
                                    emptyText.append("\n" + this.getResources().getString(R.string.there_are_exceptions_to_the_white_list));
                                }
                            }
                        }
                    }
                } else {
                    // The normal case: records exist and there is no full block, so the list is
                    // visible and the add fab is available.
                    if (emptyText != null) {
                        emptyText.setVisibility(View.GONE);
                    }
                    if (mainFab != null) {
                        mainFab.show();
                    }
                    if (recyclerView != null) {
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Called last, after listCount has been updated, since the schedule header depends on
            // it.
            refreshHeader(appContext, isActive);
        } else {
            // The app-disabled state: only the app-on fab remains, the list is hidden, and all
            // three headers are refreshed with the inactive state.
            if (emptyText != null) {
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(getActivity().getResources().getString(R.string.application_is_now_disabled));
            }
            if (mainFab != null) {
                mainFab.hide();
            }
            if (fullOffFab != null) {
                fullOffFab.hide();
            }
            if (appOnFab != null) {
                appOnFab.show();
            }
            if (recyclerView != null) {
                recyclerView.setVisibility(View.GONE);
            }

            showAppDisabledSnackbar(appContext);

            refreshHeader(appContext, isActive);
            refreshBlockAbsentHeader(isActive);
            refreshOutgoingHeader(false);
        }

        // Load contacts and call log
        startPhoneBookThread(appContext);
        loadPhoneBook(appContext);

        // Writing all items to the block editor
        Utility.addToBlockeditor(appContext, "in");
    }

    /**
     * With the flag true, the click starts or extends multi-selection. Otherwise, when nothing is
     * selected, the record's options dialog opens, and once a selection exists a click only
     * toggles selection.
     */
    public void onListItemClickCustom(View v, int position, long currentId, String currentNumber,
                                      String currentName, boolean isDisabled, String currentScheduleOnOff,
                                      String currentTimeFrom, String currentTimeTill, boolean isGroup) {

        if (isDisabled) {
            if (actionMode == null) {
                Activity activity = getActivity();
                if (activity != null) {
                    actionMode = activity.startActionMode(actionModeCallback);
                }
            }
            toggleItemSelection(position);
        } else {
            if ((adapter.getSelectedItemCount() < 1)) {
                showRecordOptionsDialog(currentNumber, currentName, currentId, currentScheduleOnOff, currentTimeFrom, currentTimeTill, isGroup);
            } else {
                toggleItemSelection(position);
            }
        }
    }

    /**
     * Works like onListItemClickCustom, except that with nothing selected the click opens
     * GroupActivity for that group instead of the options dialog.
     */
    public void onListItemClickCustomGroup(String currentGroup, int position, long currentId, String currentScheduleOnOff,
                                           String currentTimeFrom, String currentTimeTill, String currentTypeList,
                                           boolean isDisabled, boolean isGroup) {
        if (isDisabled) {
            if (actionMode == null) {
                Activity activity = getActivity();
                if (activity != null) {
                    actionMode = activity.startActionMode(actionModeCallback);
                }
            }
            toggleItemSelection(position);
        } else {
            if ((adapter.getSelectedItemCount() < 1)) {
                openGroupActivity(currentGroup, currentId, currentScheduleOnOff, currentTimeFrom,
                        currentTimeTill, currentTypeList, isGroup);
            } else {
                toggleItemSelection(position);
            }
        }
    }

    /**
     * A long press always enters selection mode, starting the action mode if needed, and toggles
     * the row.
     */
    public void onLongListItemClickCustom(int position) {
        if (actionMode == null) {
            Activity activity = getActivity();
            if (activity != null) {
                actionMode = activity.startActionMode(actionModeCallback);
            }
        }
        toggleItemSelection(position);
    }

    public void onLongListItemClickCustomGroup(int position) {
        if (actionMode == null) {
            Activity activity = getActivity();
            if (activity != null) {
                actionMode = activity.startActionMode(actionModeCallback);
            }
        }
        toggleItemSelection(position);
    }

    /**
     * Drives the contextual bar for multi-selection. While it is open the add fab stays hidden,
     * and ending it always clears the adapter's selection.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        private final String tag = ActionModeCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.actionmode_blacklist, menu);
            if (mainFab != null) {
                mainFab.hide();
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed. Title updates go
            // through invalidate in toggleItemSelection.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Selected positions index into the adapter's original list. Ungrouped rows
                // contribute their id, and grouped rows contribute their group name once, so
                // deleting a group row removes every record of that group.
                case (R.id.delete): {
                    ArrayList<Long> idBlackList = new ArrayList<>();
                    ArrayList<String> groupNames = new ArrayList<>();
                    List<Integer> selectedRowsTmp = adapter.getSelectedItems();
                    ArrayList<DBRecord> list0 = adapter.getArraylistOrig();

                    for (int i = 0; i < selectedRowsTmp.size(); i++) {
                        String currentGroup = list0.get(selectedRowsTmp.get(i)).getProfName();
                        if (currentGroup.equalsIgnoreCase("")) {
                            idBlackList.add(list0.get(selectedRowsTmp.get(i)).getId());
                        } else {
                            if (!groupNames.contains(list0.get(selectedRowsTmp.get(i)).getProfName())) {
                                groupNames.add(list0.get(selectedRowsTmp.get(i)).getProfName());
                            }
                        }
                    }

                    // The delete runs in the background. Ending the action mode right away clears
                    // the selection, and the task refreshes the host when it finishes.
                    deleteRecords(idBlackList, groupNames);
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    if (adapter != null) {
                        adapter.clearSelection();
                    }

                    collapseSearchView();
                    return true;
                }
                case R.id.selectall:
                    // Selection is cleared first, so the count compared below is 0. With three
                    // items, positions 2, 1 and 0 are toggled and the title becomes "3". Only an
                    // empty adapter makes the counts equal and goes to finish.
                    adapter.clearSelection();
                    if (adapter.getSelectedItemCount() != adapter.getItemCount()) {
                        for (int i = adapter.getItemCount() - 1; i >= 0; i--) {
                            toggleItemSelection(i);
                        }
                    } else {
                        // All items are selected - unchecked
                        actionMode.finish();
                    }
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Every way of ending selection, from the delete action, select-all,
            // toggleItemSelection or lifecycle calls, passes through here and resets the static
            // actionMode.
            adapter.clearSelection();
            actionMode = null;
            if (mainFab != null) {
                mainFab.show();
            }
        }
    }

    /**
     * Public entry used by other classes and by the disable handlers. It keeps the scroll position
     * through reloadList.
     */
    public void refreshList() {
        reloadList();
    }

    /**
     * The schedule header is hidden when the app is off or incoming blocking is inactive. It is
     * shown only with a common schedule ("commonsch") and when there is something to schedule:
     * records, full block or unknown-number blocking for calls or SMS.
     */
    public void refreshHeader(Context context, boolean isIncomingActive) {
        try {
            if (headerCard != null) {
                // Hide the top header (schedule) if not waiting for anything
                if (multiPrefs.getBoolean("unblockall", false) || !isIncomingActive) {
                    headerCard.setVisibility(View.GONE);
                } else if ((listCount > 0) || multiPrefs.getBoolean("blockall_in", false) || multiPrefs.getBoolean("blockabsentnumber", false) || multiPrefs.getBoolean("blockabsentnumber_sms", false)) {

                    if (multiPrefs.getBoolean("commonsch", false)) {
                        headerCard.setVisibility(View.VISIBLE);

                        Logger.d("DSW_ userprefs.getBoolean(PrefsConstants.COMMONSCH_BYDAYS, false)=" + multiPrefs.getBoolean("commonsch_bydays", false));
                        String prefix_by_days = context.getResources().getString(R.string.schedule_summary);
                        // Simple mode shows one line with the from/till times every day. Detailed
                        // mode shows a row per enabled day plus a collapsible chip area.
                        if (!multiPrefs.getBoolean("commonsch_bydays", false)) { // simple
                            scheduleHeaderLayout.setVisibility(View.GONE);
                            scheduleDivider.setVisibility(View.VISIBLE);
                            dayChipsLayout.setVisibility(View.GONE);

                            String from = context.getResources().getString(R.string.from_small);
                            String to = context.getResources().getString(R.string.to_small);

                            String jrs = context.getResources().getString(R.string.everyday);

                            // Check 24-hour clock
                            String time = multiPrefs.getString("commonschFrom", "0000");
                            String hf = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(time) / 100);
                            String mf = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(time) % 100);
                            String time_from = hf + mf;
                            if (!DateFormat.is24HourFormat(context)) {
                                time_from = Utility.convert24HourToAmPm(time_from);
                            } else {
                                time_from = hf + ":" + mf;
                            }
                            time = multiPrefs.getString("commonschTill", "0000");
                            String ht = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(time) / 100);
                            String mt = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(time) % 100);
                            String time_till = ht + mt;
                            if (!DateFormat.is24HourFormat(context)) {
                                time_till = Utility.convert24HourToAmPm(time_till);
                            } else {
                                time_till = ht + ":" + mt;
                            }
                            String resString = prefix_by_days + " " + from + " " + time_from + " " + to + " " + time_till + ".\n" + jrs;
                            headerText.setText(resString);
                        } else { // detailed

                            scheduleHeaderLayout.setVisibility(View.VISIBLE);
                            scheduleDivider.setVisibility(View.GONE);

                            // Display day rows
                            String days_prefix = context.getResources().getString(R.string.by_days_of_the_week_small) + ":";
                            String days_and_prefix = context.getResources().getString(R.string.by_days_of_the_week_small);
                            String days = "";

                            // Each day row follows its own "sch_day_XX" flag (default false), so
                            // with no days set all rows are hidden.
                            if (multiPrefs.getBoolean("sch_day_Mo", false)) {
                                days += " " + context.getResources().getString(R.string.mo);
                                mondayRow.setVisibility(View.VISIBLE);
                            } else {
                                mondayRow.setVisibility(View.GONE);
                            }

                            if (multiPrefs.getBoolean("sch_day_Tu", false)) {
                                days += " " + context.getResources().getString(R.string.tu);
                                tuesdayRow.setVisibility(View.VISIBLE);
                            } else {
                                tuesdayRow.setVisibility(View.GONE);
                            }

                            if (multiPrefs.getBoolean("sch_day_We", false)) {
                                days += " " + context.getResources().getString(R.string.we);
                                wednesdayRow.setVisibility(View.VISIBLE);
                            } else {
                                wednesdayRow.setVisibility(View.GONE);
                            }

                            if (multiPrefs.getBoolean("sch_day_Th", false)) {
                                days += " " + context.getResources().getString(R.string.th);
                                thursdayRow.setVisibility(View.VISIBLE);
                            } else {
                                thursdayRow.setVisibility(View.GONE);
                            }

                            if (multiPrefs.getBoolean("sch_day_Fr", false)) {
                                days += " " + context.getResources().getString(R.string.fr);
                                fridayRow.setVisibility(View.VISIBLE);
                            } else {
                                fridayRow.setVisibility(View.GONE);
                            }

                            if (multiPrefs.getBoolean("sch_day_Sa", false)) {
                                days += " " + context.getResources().getString(R.string.sa);
                                saturdayRow.setVisibility(View.VISIBLE);
                            } else {
                                saturdayRow.setVisibility(View.GONE);
                            }

                            if (multiPrefs.getBoolean("sch_day_Su", false)) {
                                days += " " + context.getResources().getString(R.string.su);
                                sundayRow.setVisibility(View.VISIBLE);
                            } else {
                                sundayRow.setVisibility(View.GONE);
                            }

                            // Two header texts: the first is used while the day chips are shown,
                            // the second while they are collapsed.
                            String resString = prefix_by_days + " " + days_prefix; // full days
                            String resString2 = prefix_by_days + " " + days_and_prefix; // less detailed display

                            // Check for current state of the toggler and apply hidding
                            if (multiPrefs.getBoolean("hideSchDet", false)) {
                                dayChipsLayout.setVisibility(View.GONE);
                                headerText.setText(resString2);
                            } else { // display full
                                dayChipsLayout.setVisibility(View.VISIBLE);
                                headerText.setText(resString);
                            }

                            // Display scheduling time for every day
                            bindScheduleTimes(mondayFrom, mondayTo, "sch_day_Mo_from", "sch_day_Mo_till");
                            bindScheduleTimes(tuesdayFrom, tuesdayTo, "sch_day_Tu_from", "sch_day_Tu_till");
                            bindScheduleTimes(wednesdayFrom, wednesdayTo, "sch_day_We_from", "sch_day_We_till");
                            bindScheduleTimes(thursdayFrom, thursdayTo, "sch_day_Th_from", "sch_day_Th_till");
                            bindScheduleTimes(fridayFrom, fridayTo, "sch_day_Fr_from", "sch_day_Fr_till");
                            bindScheduleTimes(saturdayFrom, saturdayTo, "sch_day_Sa_from", "sch_day_Sa_till");
                            bindScheduleTimes(sundayFrom, sundayTo, "sch_day_Su_from", "sch_day_Su_till");

                            final String fullHeader = resString;
                            final String simpleHeader = resString2;
                            // A new listener replaces the previous one on each refresh. It flips
                            // chip visibility, swaps the header text and arrow icon, and persists
                            // "hideSchDet" so onCreateView restores the same state.
                            scheduleHeaderLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (dayChipsLayout.getVisibility() == View.VISIBLE) {
                                        dayChipsLayout.setVisibility(View.GONE);
                                        headerText.setText(simpleHeader);
                                        // Set narrow icon
                                        if (multiPrefs.getString("app_theme", "dark_theme").equalsIgnoreCase("dark_theme")) {
                                            scheduleToggleIcon.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
                                        } else {
                                            scheduleToggleIcon.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
                                        }
                                        multiPrefs.edit().putBoolean("hideSchDet", true).apply();
                                    } else {
                                        dayChipsLayout.setVisibility(View.VISIBLE);
                                        headerText.setText(fullHeader);
                                        // Set wide icon
                                        if (multiPrefs.getString("app_theme", "dark_theme").equalsIgnoreCase("dark_theme")) {
                                            scheduleToggleIcon.setImageResource(R.drawable.ic_arrow_drop_up_white_24dp);
                                        } else {
                                            scheduleToggleIcon.setImageResource(R.drawable.ic_arrow_drop_up_black_24dp);
                                        }
                                        multiPrefs.edit().putBoolean("hideSchDet", false).apply();
                                    }
                                }
                            });

                        }

                        // Check the schedule and work
                        if (!BlockerUtility.isBlockedByCommonScheduleBlacklist(appContext, multiPrefs)) {
                            showScheduleDisabledSnackbar(context);
                        }
                    } else {
                        headerCard.setVisibility(View.GONE);
                    }
                } else {
                    headerCard.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * The unknown-number header appears only when it is not suppressed by "header2_dont_show",
     * incoming blocking is active, the app is on, full block is off, and "blockabsentnumber" is
     * set.
     */
    private void refreshBlockAbsentHeader(boolean isIncomingActive) {
        try {
            if ((hostActivity != null)) {
                // appContext may still be null if this runs before onCreateView has filled it, so
                // it is taken from the static host activity.
                if (appContext == null) {
                    appContext = hostActivity.getApplicationContext();
                }

                if (blockAbsentHeaderCard != null) {
                    // Do not hide if told; do not show if overall block is active
                    if (!multiPrefs.getBoolean("header2_dont_show", false) && isIncomingActive && !multiPrefs.getBoolean("unblockall", false) && !multiPrefs.getBoolean("blockall_in", false)) {
                        // Set the desired text, as well as setting visibility
                        boolean fShow = false;

                        if (multiPrefs.getBoolean("blockabsentnumber", false)) {
                            if (multiPrefs.getBoolean("block_incoming_calls", true)) {
                                fShow = true;
                            }
                        }

                        String prefixLongCard2 = appContext.getResources().getString(R.string.header_blockabsentnumber);

                        if (fShow) {
                            blockAbsentHeaderCard.setVisibility(View.VISIBLE);
                            headerText2.setText(prefixLongCard2);
                        } else {
                            blockAbsentHeaderCard.setVisibility(View.GONE);
                            headerText2.setText("");
                        }
                    } else {
                        blockAbsentHeaderCard.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * The text gains a "regardless of schedule" suffix when a common schedule is set. The card is
     * visible only when "blockall_out" is on and the caller passes true.
     */
    private void refreshOutgoingHeader(boolean isIncomingActive) {
        try {
            if (outgoingHeaderCard != null) {
                String outgoingLBLText;
                outgoingLBLText = hostActivity.getResources().getString(R.string.all_outgoing_are_blocked);

                if (multiPrefs.getBoolean("commonsch", false)) {
                    String endLine = " (" + hostActivity.getResources().getString(R.string.regardless_of_the_schedule) + ")";
                    outgoingLBLText += endLine;
                }

                if (outgoingText != null) {
                    outgoingText.setText(outgoingLBLText);
                }

                if (multiPrefs.getBoolean("blockall_out", false) && isIncomingActive) {
                    outgoingHeaderCard.setVisibility(View.VISIBLE);
                } else {
                    outgoingHeaderCard.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Asks the host activity to run its configuration-change handling again with the current,
     * unchanged configuration, so it can redraw after a global flag changes.
     */
    private void refreshActivityConfiguration() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.onConfigurationChanged(activity.getResources().getConfiguration());
        }
    }

    /**
     * Each call starts a new thread for BlacklistCallLogRunnable. No handle to it is kept.
     */
    private void loadPhoneBook(Context context) {
        Logger.d("SSE FRT_ getPhoneBook");
        Runnable runnable = new BlacklistCallLogRunnable(this, context);
        new Thread(runnable).start();
    }

    /**
     * Defaults to true, so incoming blocking counts as active until the preference is written.
     */
    private boolean isIncomingBlocked(MultiprocessPreferences.MultiprocessSharedPreferences prefs) {
        return prefs.getBoolean("block_incoming_calls", true);
    }

    /**
     * Picks the name-sorted or the grouped query from "BLSortedByName". Both go through the static
     * hostActivity, so onCreateView must have run first.
     */
    private static List<DBRecord> loadBlacklistRecords() {
        return (multiPrefs.getBoolean("BLSortedByName", false)) ? loadRecordsSortedByName() : loadRecordsWithGroups();
    }

    /**
     * Unlike loadPhoneBook, it keeps a handle in the static phoneBookThread, which is replaced on
     * each call.
     */
    private void startPhoneBookThread(Context context) {
        Logger.d("SSE FRT_ getPhoneBook");
        Runnable runnable = new BlacklistContactsRunnable(context);
        phoneBookThread = new Thread(runnable);
        phoneBookThread.start();
    }

    /**
     * Clears and refills the static call-log lists only when the contacts data source exists. The
     * log map must hold both "numberListA" and "nameListA", or requireNonNull throws.
     */
    private void loadCallLogContacts(Context context) {
        if (ContactsDBManager.getDataSource(context) != null) {
            callLogNumbers.clear();
            callLogNames.clear();
            Map<String, ArrayList<String>> callLog = Utility.getCallLog(appContext);
            if (callLog != null) {
                ArrayList<String> numbers = callLog.get("numberListA");
                Objects.requireNonNull(numbers);
                callLogNumbers.addAll(numbers);
                ArrayList<String> names = callLog.get("nameListA");
                Objects.requireNonNull(names);
                callLogNames.addAll(names);
            }
        }
        Logger.d("ZAE_ FRT_ numberListA=" + callLogNumbers);
    }

    private static void showAllOutCallsDialog(View view) {
        Utility.dialogAllOutCalls(hostActivity, multiPrefs);
    }

    /**
     * Static so callers without a fragment reference can delete records. Either list may be empty,
     * and the task refreshes the host afterwards.
     */
    static public void deleteRecords(ArrayList<Long> idBlackList, ArrayList<String> groupNames) {
        Logger.d("GRY_ deleteGrpNamesList=" + String.valueOf(groupNames));
        final DeleteRecordsTask task = new DeleteRecordsTask(idBlackList, groupNames);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does nothing before onCreateOptionsMenu has stored the search item.
     */
    private static void collapseSearchView() {
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
    }

    /**
     * With an action mode open, a count of 0 ends it and any other count becomes the title.
     * Without one, a mode starts only once two rows are selected: the first toggle selects one and
     * nothing starts, the second brings the count to 2 and starts it.
     */
    private void toggleItemSelection(int position) {

        adapter.toggleSelection(position);
        int count = adapter.getSelectedItemCount();
        Logger.d("GRY_ pos=" + position);
        Logger.d("GRY_ count=" + count);

        if (actionMode != null) {
            if (count == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(String.valueOf(count));
                actionMode.invalidate();
            }
        } else {
            if (count > 1) {
                Activity activity = getActivity();
                if (activity != null) {
                    actionMode = activity.startActionMode(actionModeCallback);
                }
                actionMode.setTitle(String.valueOf(count));
                actionMode.invalidate();
            }
        }
    }

    /**
     * Defaults are "0000" for from and "2359" for till. "2359" becomes "23:59" on a 24-hour clock,
     * and in 12-hour form the spaces are stripped from the converted text to fit the narrow row.
     */
    private void bindScheduleTimes(TextView fromView, TextView tillView, String fromKey, String tillKey) {
        String timeFrom = multiPrefs.getString(fromKey, "0000");
        String hoursFrom = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(timeFrom) / 100);
        String minutesFrom = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(timeFrom) % 100);
        String formattedFrom = hoursFrom + ":" + minutesFrom;
        fromView.setText(!DateFormat.is24HourFormat(appContext) ? Utility.convert24HourToAmPm(hoursFrom + minutesFrom).replace(" ", "") : formattedFrom);
        String timeTill = multiPrefs.getString(tillKey, "2359");
        String hoursTill = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(timeTill) / 100);
        String minutesTill = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(timeTill) % 100);
        String formattedTill = hoursTill + ":" + minutesTill;
        tillView.setText(!DateFormat.is24HourFormat(appContext) ? Utility.convert24HourToAmPm(hoursTill + minutesTill).replace(" ", "") : formattedTill);
    }

    /**
     * The title is the name unless it is blank or equals the number. The two item arrays differ
     * only in the third entry, the enable or disable label, and the listener receives the list
     * plus each label string.
     */
    private void showRecordOptionsDialog(String number, String name, long currentId, String scheduleOnOff,
                                         String timeFrom, String timeTill, boolean isDisabled) {
        if (hostActivity == null) {
            hostActivity = getActivity();
        }
        if (hostActivity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
            if (!name.equalsIgnoreCase("") && !name.equalsIgnoreCase(number)) {
                builder.setTitle(name);
            } else {
                builder.setTitle(number);
            }
            String delete = getString(R.string.delete);
            String disableBlocking = getString(R.string.disable_blocking);
            String enableBlocking = getString(R.string.enable_blocking);
            String call = getString(R.string.call);
            String sendSms = getString(R.string.send_sms);
            String schedule = getString(R.string.schedule);
            String moveToGroup = getString(R.string.move_to_group);
            String addToBlacklistOut = getString(R.string.add_to_blacklist_out);
            String[] items = isDisabled
                    ? new String[]{delete, moveToGroup, enableBlocking, schedule, call, addToBlacklistOut}
                    : new String[]{delete, moveToGroup, disableBlocking, schedule, call, addToBlacklistOut};
            ArrayList<String> itemList = new ArrayList<>(Arrays.asList(items));
            builder.setItems(items, new BlacklistRecordOptionsListener(this, itemList, delete, currentId, disableBlocking,
                    enableBlocking, isDisabled, call, number, sendSms, schedule, name, scheduleOnOff, timeFrom, timeTill,
                    moveToGroup, addToBlacklistOut));
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            // Buttons exist only after show, so their colour is set afterwards. Only the cancel
            // button is configured by the builder.
            if (dialog.isShowing()) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAlertDialogButtonText));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAlertDialogButtonText));
            }
        }
    }

    /**
     * Sends the current static group lists. The "number" extra carries the type list value.
     */
    private void openGroupActivity(String selectedGroup, long currentId, String schOnOffGrp, String schFromGrp, String schTillGrp, String scheduledBy, boolean isDisabled) {
        try {
            // NEW_TASK and NO_HISTORY flags are set, and the transition animation is turned off
            // after start. The static group lists sent along hold every record from the last
            // display, not just this group's.
            Intent intent = new Intent(this.getActivity(), GroupActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            if (selectedGroup != null) {
                intent.putExtra("title", selectedGroup);
            }
            if (groupNames != null) {
                intent.putStringArrayListExtra("nameListB", groupNames);
            }
            if (groupNumbers != null) {
                intent.putStringArrayListExtra("numberListB", groupNumbers);
            }
            intent.putExtra("id", currentId);
            if (scheduledBy != null) {
                intent.putExtra("number", scheduledBy);
            }
            if (schOnOffGrp != null) {
                intent.putExtra("schsw", schOnOffGrp);
            }
            if (schFromGrp != null) {
                intent.putExtra("schfrom", schFromGrp);
            }
            if (schTillGrp != null) {
                intent.putExtra("schtill", schTillGrp);
            }
            intent.putExtra("isDisabled", isDisabled);
            intent.putExtra("direction", "in");
            FragmentActivity actionbar = getActivity();
            if (actionbar != null) {
                actionbar.startActivity(intent);
                actionbar.overridePendingTransition(0, 0);
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Sorting flips "BLSortedByName", invalidates the menu so its title updates, and rebuilds the
     * list with the new query. The search item is consumed so it does nothing extra.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_sortings:
                if (multiPrefs.getBoolean("BLSortedByName", false)) {
                    prefsEditor.putBoolean("BLSortedByName", false);
                    prefsEditor.apply();
                } else {
                    prefsEditor.putBoolean("BLSortedByName", true);
                    prefsEditor.apply();
                }
                FragmentActivity actionbar = getActivity();
                if (actionbar != null) {
                    actionbar.invalidateOptionsMenu();
                }

                refreshList();
                return true;
            case R.id.action_search:
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * These static methods forward to private members, so that listener and runnable classes
     * holding a Blacklist reference can trigger them.
     */
    public static void onEnergySnackbarDismissClick(Blacklist instance, View view) {
        instance.dismissEnergySnackbar(view);
    }

    public static void onScheduleSnackbarClick(View view) {
        dismissScheduleSnackbar(view);
    }

    public static void onCancelClick(DialogInterface dialog, int id) {
        dismissDialog(dialog, id);
    }

    public static void onNeverShowEnergyButton(DialogInterface dialog, int id) {
        neverShowEnergyAgain(dialog, id);
    }

    public static void onScheduleButtonClick(Blacklist instance, View view) {
        instance.openScheduleActivity(view);
    }

    public static void onBatteryDialogPositive(Blacklist instance, Context context, DialogInterface dialog, int id) {
        instance.requestBatteryOptimizationExemption(context, dialog, id);
    }

    public static void onFullBlockOffButton(Blacklist instance, View view) {
        instance.onFullBlockOffClick(view);
    }

    public static void onUnblockAllButton(Blacklist instance, View view) {
        instance.onUnblockAllClick(view);
    }

    public static void onUnknownNumbersClick(Blacklist instance, View view) {
        instance.showUnknownNumbersDialog(view);
    }

    public static void onEnergyExceptionButton(Blacklist instance, Context context, Activity activity, View view) {
        instance.openEnergyExceptionDialog(context, activity, view);
    }

    public static void onAllOutCallsClick(View view) {
        showAllOutCallsDialog(view);
    }

    public static void onDismissIncomingButton(Blacklist instance, View view) {
        instance.dismissIncomingSnackbar(view);
    }

    public static void onLoadCallLog(Blacklist instance, Context context) {
        instance.loadCallLogContacts(context);
    }

    public static void onAddButtonClick(Blacklist instance, View view) {
        instance.showAddDialogFor(view);
    }

    /**
     * True while a multi-selection action mode is open.
     */
    public static boolean getActionMode() {
        return actionMode != null;
    }

    /**
     * The instance most recently created in onCreate, or null before any creation.
     */
    public static Blacklist getInstance() {
        return instance;
    }

    public static void refreshContactLists(Context context) {
        loadContactLists(context);
    }

    /**
     * The dialog is closed first. The system exemption request with this package's Uri starts only
     * if the app is not already ignoring battery optimizations.
     */
    private void requestBatteryOptimizationExemption(Context context, DialogInterface dialog, int id) {
        dialog.dismiss();

        Intent intent = new Intent();
        String name = context.getPackageName();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!BatteryOptimizationUtils.isIgnoringBatteryOptimizations(powerManager, name)) {
            Logger.d("POW_  not isIgnoringBatteryOptimizations");
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + name));
            startActivity(intent);
        } else {
            Logger.d("POW_  isIgnoringBatteryOptimizations");
        }
    }

    private void dismissIncomingSnackbar(View v) {
        incomingSnackbar.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private static void dismissScheduleSnackbar(View v) {
        Blacklist.scheduleSnackbar.dismiss();
    }

    /**
     * Sets the MainPref flag that showEnergySavingSnackbar checks, so the energy snackbar never
     * shows again.
     */
    private static void neverShowEnergyAgain(DialogInterface dialog, int id) {
        prefs.edit().putBoolean("IS_ENERGY_EXCEPTION_SNACKBAR_NEVER_SHOW_AGAIN", true).apply();
        dialog.dismiss();
    }

    /**
     * Loading records by groups
     *
     * @return List of records
     */
    private static List<DBRecord> loadRecordsWithGroups() {
        List<DBRecord> records;
        DBDataSource dbDataSource;

        dbDataSource = DBManager.getDataSource(hostActivity.getApplicationContext());
        records = dbDataSource.readWithGroupsIn();

        return records;
    }

    /**
     * Load records sorted by name
     *
     * @return List of records in blacklist
     */
    private static List<DBRecord> loadRecordsSortedByName() {
        DBDataSource dbDataSource = DBManager.getDataSource(hostActivity.getApplicationContext());
        return dbDataSource.readSortedByNameIn();
    }

    /**
     * Unlike DialogAdd's one-time load, this always clears and reloads both contact lists. It
     * leaves them untouched if the data source is null.
     */
    private static void loadContactLists(Context context) {
        ContactsDBDataSource contactsAll = ContactsDBManager.getDataSource(context);
        if (contactsAll != null) {
            contactNumbers.clear();
            contactNames.clear();
            contactNumbers.addAll(contactsAll.readAllNumbers());
            contactNames.addAll(contactsAll.readAllNames());
        }
        Logger.d("ZAE_ FRT_ numberListC=" + contactNumbers);
    }

    private void dismissEnergySnackbar(View view) {
        energySnackbar.dismiss();
    }

    /**
     * Opens the exemption dialog and then removes the snackbar that led to it.
     */
    private void openEnergyExceptionDialog(Context context, Activity activity, View view) {
        showEnergyExceptionDialog(context, activity);
        energySnackbar.dismiss();
    }

    /**
     * Ends any selection and collapses search before starting the add task with "blacklist", so
     * the group path is skipped.
     */
    private void showAddDialogFor(View view) {
        if (actionMode != null) {
            actionMode.finish();
        }
        collapseSearchView();
        DialogAdd dialogAddBlacklist = new DialogAdd(getActivity(), "blacklist", "", false, false);
        dialogAddBlacklist.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Turns full incoming blocking off and redraws directly through displayList, so the scroll
     * position is not kept. The host is then asked to re-run its configuration handling.
     */
    private void onFullBlockOffClick(View view) {
        Logger.d("EDR_ fab_full_off clicked");
        multiPrefs.edit().putBoolean("blockall_in", false).apply();
        displayList();
        refreshActivityConfiguration();
    }

    private void openScheduleActivity(View view) {
        try {
            Intent intent = new Intent(this.getActivity(), ScheduleActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
            if (hostActivity != null) {
                hostActivity.overridePendingTransition(0, 0);
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    private void showUnknownNumbersDialog(View view) {
        Utility.dialogUnknownNumbers(hostActivity, appContext);
    }

    /**
     * Writes "unblockall" false, turning the app back on. It then redraws and refreshes the host
     * the same way as onFullBlockOffClick.
     */
    private void onUnblockAllClick(View view) {
        MultiprocessPreferences.Editor editor = multiPrefs.edit();
        editor.putBoolean("unblockall", false).apply();
        displayList();
        refreshActivityConfiguration();
    }

    /**
     * Shown only while the fragment is visible. Each call creates a new snackbar and replaces the
     * static reference, and displayList dismisses the old one at its start.
     */
    private void showScheduleDisabledSnackbar(Context context) {
        try {
            if (isFragmentVisible) {
                //  Creating a snack bar
                scheduleSnackbar = Snackbar.make(mainLayout, context.getResources().getString(R.string.disabled_incoming_on_sch), Snackbar.LENGTH_INDEFINITE);

                scheduleSnackbar.setAction(android.R.string.yes, new BlacklistScheduleSnackbarListener());
                scheduleSnackbar.show();
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Show a snackbar saying that the application is disabled.
     */
    private void showAppDisabledSnackbar(Context context) {
        // The other three banners are dismissed first, so the app-disabled message appears alone.
        // It has a fixed background colour with white text.
        dismissAppDisabledSnackbar();
        dismissFullBlockSnackbar();
        dismissNothingIncomingSnackbar();

        try {
            if (isFragmentVisible) {
                appDisabledSnackbar = TSnackbar.make(mainLayout, context.getResources().getString(R.string.application_is_now_disabled) + ". " + context.getResources().getString(R.string.nothing_incoming_blocked), TSnackbar.LENGTH_LONG);
                View snackBarView = appDisabledSnackbar.getView();
                snackBarView.setBackgroundColor(Color.parseColor("#555555"));
                TextView textView = snackBarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                appDisabledSnackbar.show();
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Three choices: cancel, OK (which leads to the exemption request) and never show again (which
     * sets the MainPref flag).
     */
    private void showEnergyExceptionDialog(Context context, Activity activity) {
        try {
            Logger.d("POW_  showDialogEnableEnergySavingException");
            androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle("");
            // set dialog message
            alertDialogBuilder.setMessage(R.string.message_avoid_stopping_app_with_add_to_energy_exception);

            alertDialogBuilder.setNegativeButton(android.R.string.cancel, new BlacklistEnergyDialogCancelListener());

            alertDialogBuilder.setPositiveButton(android.R.string.ok, new BlacklistEnergyExemptionListener(this, context));

            alertDialogBuilder.setNeutralButton(getString(R.string.never_show_again), new BlacklistEnergyNeverShowListener());

            // create alert dialog and show it
            alertDialogBuilder.create().show();
        } catch (Exception e) {
            Logger.e("ERR e:" + e.getLocalizedMessage());
        }
    }

    private static void dismissAppDisabledSnackbar() {
        if (appDisabledSnackbar != null) {
            appDisabledSnackbar.dismiss();
        }
    }

    /**
     * Indefinite until OK or dismissal, and only while the fragment is visible. When hidden,
     * nothing is created and the old reference is kept.
     */
    private void showNothingIncomingSnackbar(Context context) {
        try {
            if (isFragmentVisible) {

                //  Creating a snack bar
                incomingSnackbar = Snackbar.make(mainLayout, context.getResources().getString(R.string.nothing_incoming_blocked), Snackbar.LENGTH_INDEFINITE);

                incomingSnackbar.setAction(android.R.string.ok, new BlacklistIncomingSnackbarOkListener(this));
                incomingSnackbar.show();
            } else {
                Logger.d("ABV_ NOT isFragmentVisible");
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    private void dismissNothingIncomingSnackbar() {
        if (incomingSnackbar != null) {
            incomingSnackbar.dismiss();
        }
    }

    /**
     * The bundle is static and created lazily, so the saved layout state outlives this fragment's
     * view. A single key holds the latest state.
     */
    private void saveRecyclerState() {
        if (recyclerView != null) {
            if (recyclerState == null) {
                recyclerState = new Bundle();
            }
            RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
            if (manager != null) {
                Parcelable listState = manager.onSaveInstanceState();
                recyclerState.putParcelable("key_recycler_state_blacklist", listState);
            }
        }
    }

    /**
     * Applies whatever was last saved. The first reload finds no bundle and only logs.
     */
    private void restoreRecyclerState() {
        if ((recyclerState != null) && recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager != null) {
                layoutManager.onRestoreInstanceState(recyclerState.getParcelable("key_recycler_state_blacklist"));
            }
        } else {
            Logger.d("SSD_ restore null");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Every resume ends any selection, collapses search and rebuilds the whole list from the
     * database.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.d("FFF_ Blacklist onResume");

        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
        isResumed = true;
        collapseSearchView();
        reloadList();
    }

    /**
     * Called by the neighbouring fragment when it is hidden. If the app is on, this fragment is
     * marked visible and the nothing-blocked snackbar is shown or dismissed to match
     * "block_incoming_calls".
     */
    public void resumeSnackBarFromNeighborFragment(MultiprocessPreferences.MultiprocessSharedPreferences prefs, Context context) {
        try {
            Logger.d("ABV_ resumeSnackBarFromNeighborFragment");
            if (!prefs.getBoolean("unblockall", false)) {

                isFragmentVisible = true;
                boolean isIncomingWorking = isIncomingBlocked(prefs);
                Logger.d("ABV_ isActive=" + isIncomingWorking);
                if (!isIncomingWorking) {
                    Logger.d("ABV_ here 1");
                    showNothingIncomingSnackbar(context);
                } else {
                    Logger.d("ABV_ here 2");
                    dismissNothingIncomingSnackbar();
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Acts only while the fragment is visible. Becoming hidden ends selection, collapses search,
     * marks the fragment invisible and asks BlacklistOut to refresh its own snackbar. Becoming
     * visible only sets the flag that the snackbar methods check.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Make sure that we are currently visible
        if (this.isVisible()) {
            Logger.d("ABV_ isVisible");
            // If we are becoming invisible, then...
            if (!isVisibleToUser) {
                Logger.d("ABV_ NOT isVisibleToUser");
                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }

                collapseSearchView();
                isFragmentVisible = false;

                if (multiPrefs != null) {
                    try {
                        BlacklistOut blackListOut = BlacklistOut.getInstance();
                        if (blackListOut != null) {
                            blackListOut.resumeSnackBarFromNeighborFragment(multiPrefs, appContext);
                        }
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                }

            } else {
                Logger.d("ABV_ isVisibleToUser");
                isFragmentVisible = true;
            }
        } else {
            Logger.d("ABV_ NOT isVisible");
        }
    }
}
