/*
 * Shows the rows behind Constants.CONTENT_URI_LOG in a RecyclerView, with search, a per-row action
 * dialog, multi-select deletion through an action mode, and a switch for the "calljournal"
 * preference. A CursorLoader with id 2 on the activity's LoaderManager is created in onResume and
 * destroyed in onPause. Each delivery from it starts a LoadLogsTask, which re-queries the provider
 * off the UI thread and then, on the UI thread, rebuilds the adapter and layout manager and
 * refreshes logIds. Deletions run in DeleteLogsTask, which first sets the static restoringScroll
 * flag so that a load finishing afterwards keeps the scroll position. Dialog buttons reach the
 * fragment's private handlers through public static methods that take the fragment instance.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.Manifest;
import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenvotia.callsblockerplus.Interfaces;
import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.adapters.ListAdaptLog;
import ru.zenvotia.callsblockerplus.adapters.LogAdapterCallBack;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.models.WorldNumberLog;
import ru.zenvotia.callsblockerplus.topsnackbar.TSnackbar;
import ru.zenvotia.callsblockerplus.utils.Constants;
import ru.zenvotia.callsblockerplus.utils.Logger;
import ru.zenvotia.callsblockerplus.utils.Utility;

/**
 * Acts as the loader callback for the log cursor and as the adapter's click callback, so row taps
 * and long presses come back here as adapter positions.
 */
public class Logs extends Fragment implements
                                   LoaderManager.LoaderCallbacks<Cursor>,
        LogAdapterCallBack {

    /**
     * Replaced by every LoadLogsTask.onPostExecute and null until the first load finishes, which
     * is why the search listener checks it before filtering.
     */
    ListAdaptLog adapter;
    /**
     * Static, so it is shared by all instances of this fragment and readable through
     * getActionMode. It is set when a long press or a second selection starts the mode, and
     * cleared in onDestroyActionMode.
     */
    private static ActionMode actionMode;
    SharedPreferences mainPrefs;
    /**
     * Holds "calljournal", where true or missing means logging is on, and "app_theme", which picks
     * the adapter theme and the style of the disable dialog.
     */
    MultiprocessPreferences.MultiprocessSharedPreferences preferences;
    /**
     * One callback object serves every action mode this fragment starts.
     */
    private final ActionModeCallback actionModeCallback = new ActionModeCallback();

    /**
     * Ids of the rows the adapter shows, in adapter order. Only the UI thread changes it, when a
     * load hands over its rows.
     */
    private final ArrayList<String> logIds = new ArrayList<>();

    Context context;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    private ProgressBar progressBar;

    /**
     * Static so that other classes can ask whether a selection mode is open without holding a
     * fragment instance.
     */
    public static boolean getActionMode(){
        return actionMode != null;
    }

    /**
     * Cleared in LoadLogsTask.onPreExecute and refilled with the same items the adapter receives
     * in onPostExecute.
     */
    ArrayList<WorldNumberLog> logItems = new ArrayList<>();
    /**
     * Static scroll anchor, -1 until a restoring load records the first visible adapter position
     * in LoadLogsTask.onPreExecute; onPostExecute scrolls the new layout manager back to it.
     */
    public static int lastFirstVisiblePosition = -1;
    /**
     * Recorded with lastFirstVisiblePosition: the first child's top minus the list's top padding,
     * in pixels, or 0 when no child is laid out.
     */
    public static int top = -1;
    MenuItem searchMenuItem;
    TextView emptyText;
    TSnackbar logDisabledSnackbar;
    TSnackbar infoSnackbar;
    TSnackbar warningSnackbar;
    FragmentActivity activity;

    /**
     * Holds the layout manager state under "recycler_state2" for a restore done within
     * onLoadFinished.
     */
    private static Bundle savedScrollState;
    /**
     * Set by DeleteLogsTask.onPreExecute and cleared only by LoadLogsTask.onPostExecute, so the
     * whole load that follows a deletion, from onLoadFinished to the new adapter, runs in restore
     * mode.
     */
    private static boolean restoringScroll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu, and the search and log
        // switch items would not appear.
        this.setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No projection, selection or sort order. onLoadFinished never reads the cursor it
        // delivers; the loader only serves as the trigger for LoadLogsTask, which runs its own
        // ordered query.
        CursorLoader cl_local = new CursorLoader(getActivity(),
                Constants.CONTENT_URI_LOG,
                null,
                null,
                null,
                null);
        return cl_local;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Logger.d("FFF onLoadFinished");

        // Snapshots the current layout manager before the load starts, so the restore below has a
        // state to apply.
        if (restoringScroll) {
            if (layoutManager != null) {
                savedScrollState = new Bundle();
                Parcelable listState = layoutManager.onSaveInstanceState();
                savedScrollState.putParcelable("recycler_state2", listState);
            }
        }

        // Returns at once: the rows arrive later in the task's onPostExecute, so the restore below
        // applies to the layout manager that is still attached.
        loadLogs();

        // The flag stays set: the task's onPostExecute scrolls its new layout manager back and
        // clears it.
        if (restoringScroll) {
            if (layoutManager != null && savedScrollState != null) {
                Parcelable listState = savedScrollState.getParcelable("recycler_state2");
                layoutManager.onRestoreInstanceState(listState);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void loadLogs(){
        Logger.d("DDF_ displaylist ");
        // The thread pool lets several loads run at the same time. Each task fills only its own
        // lists, and whichever onPostExecute runs last sets the adapter.
        new LoadLogsTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Null until onCreateOptionsMenu has run, so callers in onResume and elsewhere may safely call
     * it before the menu exists.
     */
    private void collapseSearchItem() {
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
    }

    /**
     * Each snackbar is dismissed and its field set to null, so a later updateSnackbars can build
     * the disabled one again.
     */
    private void dismissSnackbars() {
        if (logDisabledSnackbar != null) {
            logDisabledSnackbar.dismiss();
            logDisabledSnackbar = null;
        }
        if (infoSnackbar != null) {
            infoSnackbar.dismiss();
            infoSnackbar = null;
        }
        if (warningSnackbar != null) {
            warningSnackbar.dismiss();
            warningSnackbar = null;
        }
    }

    private void dismissDisabledSnackbar() {
        if (logDisabledSnackbar != null) {
            logDisabledSnackbar.dismiss();
            logDisabledSnackbar = null;
        }
    }

    /**
     * Creates the "log disabled" snackbar only when "calljournal" is false and none is held,
     * anchors it to relative_layout_main, and then lets any held snackbar's text wrap to four
     * lines. Without a view, no snackbar is created. Any exception, such as an error from
     * preferences or a null text view, is only logged.
     */
    private void updateSnackbars() {
        try {
            View view = getView();
            RelativeLayout relativeLayoutMain = view != null ? view.findViewById(R.id.relative_layout_main) : null;

            // The default of true means a missing key counts as logging enabled, so no snackbar
            // appears.
            if (!preferences.getBoolean("calljournal", true) && logDisabledSnackbar == null) {
                if (relativeLayoutMain != null) {
                    // -2: shown until dismissed
                    logDisabledSnackbar = TSnackbar.make(relativeLayoutMain, getString(R.string.log_disabled), -2).setAction(android.R.string.yes, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismissing here leaves the field set, so later updateSnackbars calls
                            // will not rebuild the snackbar until dismissSnackbars or
                            // dismissDisabledSnackbar clears it.
                            logDisabledSnackbar.dismiss();
                        }
                    });
                }

                if (logDisabledSnackbar != null) {
                    // activity is the field set in onCreateView, so this relies on the view having
                    // been created.
                    logDisabledSnackbar.setActionTextColor(activity.getResources().getColor(R.color.colorAccent));
                    View sbView = logDisabledSnackbar.getView();
                    sbView.setBackgroundColor(Color.parseColor("#555555"));
                    TextView textView = sbView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    logDisabledSnackbar.show();
                }
            }

            if (logDisabledSnackbar != null) {
                TextView logDisText = logDisabledSnackbar.getView().findViewById(R.id.snackbar_text);
                logDisText.setMaxLines(4);
            }

            if (infoSnackbar != null) {
                TextView infoText = infoSnackbar.getView().findViewById(R.id.snackbar_text);
                infoText.setMaxLines(4);
            }

            if (warningSnackbar != null) {
                TextView warningText = warningSnackbar.getView().findViewById(R.id.snackbar_text);
                warningText.setMaxLines(4);
            }

        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Reads every log row, ordered by date_time ascending, into one list per column on a
     * background thread. onPostExecute then combines index i of every list into one
     * WorldNumberLog, in the same order as logIds.
     */
    private class LoadLogsTask extends AsyncTask<Void, Void, Void> {

        /**
         * All eight lists grow together, one entry per row read without error, so index i refers
         * to the same row in each.
         */
        private final ArrayList<String> res2Values = new ArrayList<>();
        private final ArrayList<String> numbers = new ArrayList<>();
        private final ArrayList<String> texts = new ArrayList<>();
        private final ArrayList<String> dateTimes = new ArrayList<>();
        private final ArrayList<String> types = new ArrayList<>();
        private final ArrayList<String> res1Values = new ArrayList<>();
        private final ArrayList<String> res3Values = new ArrayList<>();
        private final ArrayList<String> ids = new ArrayList<>();
        private Cursor cursor;
        /**
         * Created fresh in onPreExecute and handed to the new adapter in onPostExecute.
         */
        List<WorldNumberLog> logs;

        /**
         * Captured when the task is created, so the background query uses the activity the caller
         * had at that time.
         */
        FragmentActivity activity;

        LoadLogsTask(FragmentActivity mActivity) {
            activity = mActivity;
        }

        @Override
        protected Void doInBackground(Void... param) {
            Logger.d("DDF_ doInBackground");
            try {
                // Each task queries into its own cursor field, and the finally block below closes it
                // whatever happens in the loop.
                cursor = activity.getApplicationContext()
                        .getContentResolver().query(Constants.CONTENT_URI_LOG,
                                null,
                                null,
                                null,
                                "date_time"+" ASC");

                if (cursor != null) {
                    cursor.moveToFirst();
                    // An empty cursor makes this false, the lists stay empty, and onPostExecute
                    // shows the empty text.
                    if (cursor.moveToFirst()) {
                        // Обрабатываем страки полученной выборки

                        while (!cursor.isAfterLast()) {
                            try{
                                // getColumnIndexOrThrow throws IllegalArgumentException for a
                                // missing column. The inner catch then skips this row and the loop
                                // carries on.
                                String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));

                                String number = cursor.getString(cursor.getColumnIndexOrThrow("number"));

                                String text = cursor.getString(cursor.getColumnIndexOrThrow("text"));

                                String dateTime = cursor.getString(cursor.getColumnIndexOrThrow("date_time"));

                                String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));

                                String res1 = cursor.getString(cursor.getColumnIndexOrThrow("res1"));
                                String res2 = cursor.getString(cursor.getColumnIndexOrThrow("res2"));
                                String res3 = cursor.getString(cursor.getColumnIndexOrThrow("res3"));

                                // The adds happen only after all eight reads succeed, so a failing
                                // row adds to none of the lists and they stay the same length.
                                numbers.add(number);
                                texts.add(text);
                                dateTimes.add(dateTime);
                                ids.add(id);
                                types.add(type);
                                res1Values.add(res1);
                                res2Values.add(res2);
                                res3Values.add(res3);
                            } catch (Exception e) {
                                Logger.e("Err:"  +e.getLocalizedMessage());
                            }
                            // This sits outside the inner try, so a row that fails still advances
                            // the cursor; otherwise the loop would read the same row forever.
                            cursor.moveToNext();
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }finally {
                // The query result is closed here whether the loop finished or threw, and any
                // error from closing is only logged.
                try{
                    if (cursor!=null){
                        if (!cursor.isClosed()){
                            cursor.close();
                        }
                    }
                } catch (Exception ex) {
                    Logger.e("Err:"+  ex.getMessage());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Zero rows read shows the "nothing" text. The adapter is still built below, with
                // an empty list.
                if (numbers.size() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                }

                // logIds is replaced in the order of logs, so an adapter position p maps to row id
                // logIds.get(p) in the delete action.
                logIds.clear();
                logIds.addAll(ids);
                for (int i = 0; i < numbers.size(); i++) {
                    // The constructor takes id, res2, number, dateTime, text, type, res1, res3 in
                    // that order, which differs from the order the columns were read.
                    WorldNumberLog item = new WorldNumberLog(ids.get(i), res2Values.get(i), numbers.get(i), dateTimes.get(i), texts.get(i), types.get(i), res1Values.get(i), res3Values.get(i));
                    logs.add(item);
                }
                logItems.addAll(logs);

                // Falls back to "dark_theme" when no theme is stored.
                String theme = preferences.getString("app_theme", "dark_theme");
                adapter = new ListAdaptLog(
                        activity.getApplicationContext(),
                        R.layout.logs_row,
                        logs,
                        theme,
                        Logs.this);

                // A reversed layout places position 0, the earliest date_time, at the bottom, and
                // the last row in date_time order at the top. setStackFromEnd keeps that reversed
                // list filled from the top edge.
                layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,true);
                layoutManager.setStackFromEnd(true);
                layoutManager.setReverseLayout(true);

                // recyclerView is assigned in onCreateView; if the view was never created, the
                // adapter is built but not attached.
                if (recyclerView != null) {
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);
                } else {
                    Logger.d("RRR_ recList null");
                }
            } catch (Exception e) {
                Logger.e("Err:"+e.getMessage());
            }

            // Kept outside the try, so the progress bar hides even if building the adapter failed.
            progressBar.setVisibility(View.GONE);
            // Scrolls the new layout manager to the position recorded in onPreExecute, then clears
            // the flag so ordinary reloads keep the default position.
            if (restoringScroll) {
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastFirstVisiblePosition);
                }
                restoringScroll = false;
            }
        }

        @Override
        protected void onPreExecute() {
            Logger.d("DDF_ onPreExecute");
            // The bar stays visible until onPostExecute, including while the query runs.
            progressBar.setVisibility(View.VISIBLE);
            if (restoringScroll) {
                if (layoutManager != null) {
                    // findFirstVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when
                    // nothing is shown.
                    lastFirstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                }
                // For example, a first child whose top is at 40 px in a list with 16 px top
                // padding gives top = 24.
                View item = recyclerView.getChildAt(0);
                top = (item == null) ? 0 : (item.getTop() - recyclerView.getPaddingTop());
            }

            // Done on the UI thread before the background query starts, so logs is always a new
            // list that only this task fills.
            logItems.clear();
            logs = new ArrayList<>();
        }
    }

    /**
     * Filters the adapter on each change of the query text; both methods return false so that the
     * SearchView keeps its own default handling.
     */
    SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            try {
                if (adapter != null) {
                    adapter.filter(newText);
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                Logger.e("Err:" + e.getMessage());
            }
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // Wires the search item to the host activity's searchable info, shows the field expanded
        // by default, and titles the log switch after its current state. Any exception is logged
        // and the rest of the menu still loads.
        inflater.inflate(R.menu.main_log, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        try {
            SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
            if (null != searchManager) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        if (null != searchView) {
            searchView.setIconifiedByDefault(false);
            searchView.setOnQueryTextListener(queryTextListener);
        }

        try {
            //set menu item state
            MenuItem logSwitch = menu.findItem(R.id.log_switch);
            if (logSwitch != null) {
                // The title names the action a tap would take: "disable" while logging is on,
                // "enable" while it is off.
                if (preferences.getBoolean("calljournal", true)) {                                               //  вкл
                    logSwitch.setTitle(R.string.log_disable);
                } else {                                                                    //  выкл
                    logSwitch.setTitle(R.string.log_enable);
                }
            }
        } catch (Exception e) {
            Logger.e("Err:" + e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // action_search returns true so the tap counts as handled; ids not listed here return
        // false for other handlers.
        switch (item.getItemId()) {

            case R.id.action_clear_log:
                showClearLogDialog();
                return true;

            case R.id.log_switch:
                // Turning logging off asks first through a dialog; turning it back on happens at
                // once.
                if (preferences.getBoolean("calljournal", true)) {                                             //  вкл
                    showDisableLogDialog();
                } else {                                                                    //  выкл
                    Logger.d("DDH_ here ya");
                    preferences.edit().putBoolean("calljournal", true).apply();
                    if (activity == null) {
                        activity = getActivity();
                    }
                    if (activity != null) {
                        // Makes the framework call onCreateOptionsMenu again, so the switch title
                        // flips to match the new value.
                        activity.invalidateOptionsMenu();
                    }
                    dismissDisabledSnackbar();
                }
                return true;
            case R.id.action_search:
                return true;
        }

        return false;
    }

    /**
     * Lists delete, call, send SMS and add to blacklist, titled with the number. The listener gets
     * the labels, and onItemActionSelected maps a tapped index back to an action through each
     * label's position in items.
     */
    private void showLogItemMenu(final String number, final String text, final long id) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(activity);

        builder.setTitle(number);

        final String delete = getString(R.string.delete);
        final String call = getString(R.string.call);
        final String sendSMS = getString(R.string.send_sms);
        final String add2blacklist = getString(R.string.add_to_blacklist);

        final String[] menuItems = new String[]{delete, call, sendSMS, add2blacklist};
        ArrayList<String> items = new ArrayList<String>(Arrays.asList(menuItems));
        builder.setItems(menuItems, new LogsItemDialogListener(this, items, delete, id, call, number, sendSMS, add2blacklist, text));

        builder.setNegativeButton(android.R.string.cancel, new LogsCancelDialogListener());
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAlertDialogButtonText));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAlertDialogButtonText));
    }

    @Override
    public void onListItemClickCustom(int position, String number, String text, long id) {

        // While nothing is selected, a tap opens the per-row menu; once any row is selected, taps
        // only toggle selection.
        if (adapter.getSelectedItemCount() < 1) {
            showLogItemMenu(number, text, id);
        }else{
            toggleItemSelection(position);
        }
    }
    @Override
    public void onLongListItemClickCustom(int position) {
        // The mode starts before the toggle, so toggleItemSelection finds it and sets the title,
        // for example "1" after the first long press.
        if (actionMode == null) {
            actionMode = this.activity.startActionMode(actionModeCallback);
        }
        toggleItemSelection(position);
    }

    /**
     * Toggles one position and keeps the action mode in step with the count. A count of 0 finishes
     * the mode, and onDestroyActionMode then clears the selection and the static field. With no
     * mode open, one is started only once more than one row is selected.
     */
    private void toggleItemSelection(int position) {
        adapter.toggleSelection(position);
        int count = adapter.getSelectedItemCount();

        if (actionMode != null) {
            if (count == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(String.valueOf(count));
                actionMode.invalidate();
            }
        } else {
            if (count > 1) {
                actionMode = activity.startActionMode(actionModeCallback);
                actionMode.setTitle(String.valueOf(count));
                actionMode.invalidate();
            }
        }
    }

    /**
     * Handles the contextual bar for multi-select: delete the selected rows or toggle between
     * selecting all and none.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        private final String TAG = ActionModeCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.actionmode_blacklist, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {

                case R.id.delete:

                    try {
                        // Selected entries are adapter positions, converted to row ids through
                        // logIds. A non-numeric id makes Long.parseLong throw, and the catch then
                        // skips the whole deletion.
                        List<Integer> selectedItemsList = adapter.getSelectedItems();
                        ArrayList<Long> idList = new ArrayList<Long>();
                        for (int i = 0; i < selectedItemsList.size(); i++) {
                            idList.add(Long.parseLong(logIds.get(selectedItemsList.get(i))));
                        }
                        deleteLogs(getActivity(), idList);
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                    return true;

                case R.id.selectall:
                    // Example: with 5 rows and 2 selected, the selection is cleared and positions
                    // 0 to 4 are toggled, giving a count of 5 and the title "5". With all 5
                    // already selected, the mode ends instead.
                    if (adapter.getSelectedItemCount() != adapter.getItemCount()) {
                        adapter.clearSelection();
                        for (int i = 0; i < adapter.getItemCount(); i++) {
                            toggleItemSelection(i);
                        }
                    } else {
                        actionMode.finish();
                        adapter.clearSelection();
                    }
                    return true;

                default:
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the static field lets the next long press start a new mode and makes
            // getActionMode report false.
            adapter.clearSelection();
            actionMode = null;
        }
    }

    private void deleteLogs(FragmentActivity activity, ArrayList<Long> logIdsArrayList) {
        new DeleteLogsTask(activity, logIdsArrayList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Deletes each id through its own URI, built by appending the id to CONTENT_URI_LOG, then ends
     * the selection mode and collapses the search field.
     */
    private class DeleteLogsTask extends AsyncTask<Void, Void, Void> {
        FragmentActivity activity;
        /**
         * This field shares the name logIds with the fragment's list; inside this task the name
         * means the row ids to delete.
         */
        ArrayList<Long> logIds;

        DeleteLogsTask(FragmentActivity activ, ArrayList<Long> ids) {
            activity = activ;
            logIds = ids;

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Walks the ids from last to first. An exception ends the loop, so ids at lower
                // indexes than the failing one are not deleted.
                for (int i = logIds.size() - 1; i >= 0; i--) {
                    Uri uri = ContentUris.withAppendedId(Constants.CONTENT_URI_LOG, logIds.get(i));
                    activity.getContentResolver().delete(uri, null, null);
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Logger.d("DDF_ onPostExecute");

            if (actionMode != null) {
                actionMode.finish();
            }

            collapseSearchItem();
        }

        @Override
        protected void onPreExecute() {
            Logger.d("DDF_ onPreExecute");
            // Set before any delete runs, so the load that follows the change restores the scroll
            // position.
            restoringScroll = true;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Caches the activity, its application context, both preference stores and the three
        // views. Later callbacks rely on these fields, starting with onResume's use of activity.
        View rootView = inflater.inflate(R.layout.logs_layout, container, false);

        activity = getActivity();
        context = activity.getApplicationContext();

        // "MainPref" supplies "typelist", which picks the target list when a number is added to
        // the blacklist.
        mainPrefs = activity.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        preferences = MultiprocessPreferences.getDefaultSharedPreferences(context);

        recyclerView = rootView.findViewById(R.id.cardList_log);
        progressBar = rootView.findViewById(R.id.pblog);
        emptyText = rootView.findViewById(R.id.nothing_text_log);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        collapseSearchItem();
        // onPause destroys loader 2, so every resume creates it again, and its first delivery
        // starts a fresh LoadLogsTask.
        Loader logItemsLoader = activity.getLoaderManager().getLoader(2);
        if (logItemsLoader==null) {
            activity.getLoaderManager().initLoader(2, null, this);
        }
        updateSnackbars();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the default state is saved; the scroll anchors live in static fields instead of the
        // bundle.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Destroying the loader on pause stops deliveries, and the loads they trigger, while the
        // fragment is not resumed.
        Loader logItemsLoader = activity.getLoaderManager().getLoader(2);
        if (logItemsLoader!=null) {
            activity.getLoaderManager().destroyLoader(2);
        }
        dismissSnackbars();
    }

    /**
     * Confirms clearing the whole log with a centred custom title. The title padding values are
     * raw pixels, not dp.
     */
    private void showClearLogDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        TextView titile = new TextView(getActivity());
        titile.setText(getString(R.string.log_clear) + "?");
        // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size as the resource
        // defines it.
        titile.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.very_big));
        titile.setPadding(12, 20, 12, 20);
        titile.setGravity(Gravity.CENTER);
        titile.setTextColor(Utility.getAttr(getActivity(), R.attr.textColor));

        builder.setView(titile);

        builder.setPositiveButton(android.R.string.ok, new LogsDeleteDialogListener(this));

        builder.setNegativeButton(android.R.string.cancel, new LogsClearLogCancelListener());

        AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAlertDialogButtonText));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAlertDialogButtonText));
    }

    /**
     * Deletes every row at CONTENT_URI_LOG, since a null where clause matches all rows.
     * requireActivity throws IllegalStateException if the fragment is no longer attached.
     */
    private void clearLog(DialogInterface dialog, int id) {
        ContentResolver contentResolver = requireActivity().getContentResolver();
        contentResolver.delete(Constants.CONTENT_URI_LOG, null, null);
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private void showDisableLogDialog() {
        AlertDialog.Builder builder;
        // Compared without case, so any casing of "dark_theme" selects the dark dialog style.
        if (preferences.getString("app_theme", "dark_theme").equalsIgnoreCase("dark_theme")) {      //  dark
            builder = new AlertDialog.Builder(activity, R.style.MultichoiceDialogCustom_Dark);
        } else {
            builder = new AlertDialog.Builder(activity, R.style.MultichoiceDialogCustom);
        }
        builder.setTitle(getString(R.string.attention));

        TextView titile = new TextView(activity);
        titile.setText(getString(R.string.log_disable) + "?");
        titile.setPadding(35, 35, 35, 35);
        builder.setView(titile);

        builder.setNegativeButton(android.R.string.cancel, new LogsDisableLogCancelListener());

        builder.setPositiveButton(android.R.string.ok, new LogsDisableLogConfirmListener(this));

        AlertDialog dialog = builder.create();
        dialog.show();

        // Buttons are recoloured only if the dialog actually showed.
        if (dialog.isShowing()) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAlertDialogButtonText));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAlertDialogButtonText));
        }
    }

    private static void dismissDialogListener(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * The preference is written before updateSnackbars runs, because that method reads
     * "calljournal" to decide whether to show the disabled snackbar; invalidateOptionsMenu then
     * flips the switch title.
     */
    private void onDisableLogConfirmed(DialogInterface dialog, int which) {
        preferences.edit().putBoolean("calljournal", false).apply();

        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
        updateSnackbars();
        dialog.dismiss();
    }

    /**
     * Picks the action whose label sits at index which in items. indexOf returns the first match,
     * so if two labels had the same text, only the first of them could ever be chosen.
     */
    private void onItemActionSelected(ArrayList items, String delete, long id, String call, String number, String sendSMS, String add2blacklist, String text, DialogInterface dialog, int which) {
        if (which == items.indexOf(delete)) {
            //delete one item
            try {
                ArrayList<Long> idList = new ArrayList<Long>();
                idList.add(id);
                deleteLogs(activity, idList);
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        } else if (which == items.indexOf(call)) {
            try {
                // A raw '#' in a tel: URI would begin the fragment part and cut the number, so
                // each one is encoded: "*100#" becomes "*100%23".
                String number_to_call = number.contains("#") ? number.replaceAll("#", Uri.encode("#")) : number;
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number_to_call));
                // From API 23, CALL_PHONE is a runtime permission. Without it, permission is
                // requested with code 81, the dialog closes, and this tap places no call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheck = ContextCompat.checkSelfPermission(context,
                            Manifest.permission.CALL_PHONE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        activity.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 81);
                        dialog.dismiss();
                        return;
                    }
                }
                activity.startActivity(intent);
                dialog.dismiss();
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        } else if (which == items.indexOf(sendSMS)) {
            try {
                // Opens a messaging screen through the SMS/MMS MIME type, with the number passed
                // in the "address" extra.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setType("vnd.android-dir/mms-sms");
                intent.putExtra("address", number);
                startActivity(intent);
            } catch (Exception e) {
                Logger.e("Exception: " + e.getMessage());
            }
        } else if (which == items.indexOf(add2blacklist)) {
            // "typelist" picks the list the number is added to, with "b" when nothing is stored.
            String listToAdd = mainPrefs.getString("typelist", "b");
            Utility.addDBRecord(getActivity(), number, text, "00", "", ">&&\u00e0\u00e0\u00e0\u00a3\u00a3\u00a3\u00a4\u00a4\u00a9\u00a9234pakfhhhidjalkdf", "false", "00", "00", listToAdd, "00", "", "", "", DBManager.getDataSource(context), "", "", "in", "from_log_fragment");
            // The host activity must implement Interfaces.AddDialogListener, or this cast throws
            // ClassCastException; callbackAll then tells the host that a record was added.
            Interfaces.AddDialogListener addDialogListener = (Interfaces.AddDialogListener) activity;
            if (addDialogListener != null) {
                addDialogListener.callbackAll();
            }
        }
    }

    /**
     * cancel, unlike dismiss, also runs the dialog's cancel listener before it closes.
     */
    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * These static bridges take the fragment explicitly, letting the separate listener classes
     * reach its private handlers without holding a reference to them.
     */
    public static void clearLogFromDialog(Logs instance, DialogInterface dialog, int id) {
        instance.clearLog(dialog, id);
    }

    public static void disableLogFromDialog(Logs instance, DialogInterface dialog, int which) {
        instance.onDisableLogConfirmed(dialog, which);
    }

    public static void itemActionFromDialog(Logs instance, ArrayList items, String delete, long id, String call, String number, String sendSMS, String add2blacklist, String text, DialogInterface dialog, int which) {
        instance.onItemActionSelected(items, delete, id, call, number, sendSMS, add2blacklist, text, dialog, which);
    }

    public static void dismissDialogFromListener(DialogInterface dialog, int id) {
        dismissDialogListener(dialog, id);
    }

    public static void dismissDialogFromButton(DialogInterface dialog, int id) {
        dismissDialog(dialog, id);
    }

    public static void cancelDialogFromButton(DialogInterface dialog, int id) {
        cancelDialog(dialog, id);
    }

    /**
     * Called when a pager shows or hides this page. isVisible limits the work to an added fragment
     * with a visible view. Leaving ends any selection, collapses search and drops the snackbars;
     * returning rebuilds them from the current preference.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisible()) {
            if (!isVisibleToUser)   // If we are becoming invisible, then...
            {
                Logger.d("FFF Not visible fragment.");
                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }
                collapseSearchItem();
                dismissSnackbars();
            } else {
                updateSnackbars();
            }
        }
    }
}
