/*
 * Shows the outgoing-call blacklist as a list and keeps the empty text, floating buttons, header
 * card and snackbars in line with the "unblockall", "blockall_out" and "block_outgoing_calls"
 * preferences. Each reload runs reloadAndScroll. That method saves the scroll position, lets
 * refreshAdapter read records, fold each group into one row, drop "w" records and build a new
 * adapter, then restores the position. The adapter reports taps back through the public click
 * methods. These open an options dialog or GroupActivity, or toggle selection in an action mode
 * whose delete runs DeleteTask. Static lists of call-log, contact and blocked entries are shared
 * with DialogAdd, which hands them to the add dialog. The static preferences are assigned in
 * onCreateView, so static code needs that to have run.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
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
import java.util.Map;

import ru.zenvotia.callsblockerplus.GroupActivity;
import ru.zenvotia.callsblockerplus.Interfaces;
import ru.zenvotia.callsblockerplus.MainActivity;
import ru.zenvotia.callsblockerplus.PhoneBook;
import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.adapters.BlacklistAdapter;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.databases.ContactsDBDataSource;
import ru.zenvotia.callsblockerplus.databases.ContactsDBManager;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.dialogs.DFragmentAdd;
import ru.zenvotia.callsblockerplus.models.DBRecord;
import ru.zenvotia.callsblockerplus.topsnackbar.TSnackbar;
import ru.zenvotia.callsblockerplus.utils.Logger;
import ru.zenvotia.callsblockerplus.utils.Utility;

public class BlacklistOut extends Fragment {

	RecyclerView recyclerView;
	LinearLayoutManager layoutManager;
	private BlacklistAdapter adapter;
	/**
	 * Number of rows shown after groups are folded and "w" records dropped, not the number of
	 * records read.
	 */
	int recordCount;
	TextView emptyText;
	List<DBRecord> records;
	/**
	 * Static so that the static DeleteTask can show it again after deleting.
	 */
	static FloatingActionButton addFab;
	FloatingActionButton appOnFab;
	FloatingActionButton fullOffFab;
	CardView headerCard;
	TextView headerText;
	/**
	 * Distinct group names of the last refresh, excluding blank and "0"; the move-to-group dialog
	 * offers exactly these.
	 */
	ArrayList<String> groupNames = new ArrayList<>();
	/**
	 * Call-log and contact lists are static so DialogAdd can pass them to the add dialog;
	 * loadCallLog fills the first pair, loadContactsDb or DialogAdd the second.
	 */
	static ArrayList<String> callLogNumbers = new ArrayList<>();
	static ArrayList<String> callLogNames = new ArrayList<>();
	static ArrayList<String> contactNumbers = new ArrayList<>();
	static ArrayList<String> contactNames = new ArrayList<>();
	/**
	 * One entry per record as read, before groups are folded; the three lists share indexes and
	 * are rebuilt together in refreshAdapter.
	 */
	static ArrayList<String> blockedNumbers = new ArrayList<>();
	static ArrayList<String> blockedNames = new ArrayList<>();
	static ArrayList<String> typeLists = new ArrayList<>();
	/**
	 * Static so the static collapseSearch can reach it from tasks and callbacks.
	 */
	static MenuItem searchMenuItem;
	Snackbar snackbar;
	Context appContext;
	/**
	 * Holds the layout manager state under recyclerStateKey; being static, it keeps the scroll
	 * position across fragment instances.
	 */
	private static Bundle savedState;
	private static String recyclerStateKey = "key_recycler_state_blacklistOut";
    FragmentActivity activity;
	private SelectionCallback actionModeCallback = new SelectionCallback();
	/**
	 * Non-null exactly while a selection action mode is open; toggleItemSelection and the click
	 * handlers test it to decide between opening and selecting.
	 */
	private static ActionMode actionMode;
    private CoordinatorLayout coordinatorLayout;
	/**
	 * Both are only dismissed here, before the disabled-app snackbar is shown.
	 */
	static Snackbar cachedSnackbar;
	static Snackbar pendingSnackbar;
	/**
	 * Cleared while the tab is hidden from the user; both snackbar methods show nothing while it
	 * is false.
	 */
	boolean snackbarEnabled = true;
	boolean resumeEnabled = true;
	/**
	 * Set in onCreate and returned by getInstance, so it refers to the most recently created
	 * fragment.
	 */
	static BlacklistOut instance;
	/**
	 * Assigned in onCreateView; the static readers, DialogAdd and updateHeader read them, so they
	 * need a created view first.
	 */
	static SharedPreferences mainPrefs;
	static MultiprocessPreferences.MultiprocessSharedPreferences prefs;

	/**
	 * Rebuilds the whole screen state: when the app is enabled it reads and folds the records,
	 * sets the adapter and chooses empty text, buttons and snackbar. When "unblockall" is set it
	 * shows only the disabled message. Both branches then start the contact and call-log loads and
	 * report "out" to Utility.addToBlockeditor.
	 */
	private void refreshAdapter() {
		records = new ArrayList<>();
		// The preference defaults to true, so outgoing blocking counts as on until it is turned
		// off.
		boolean isOutgoingCalls = isBlockingOutgoing(prefs);
		if (!prefs.getBoolean("unblockall", false)) {
			onActiveChanged(isOutgoingCalls);
			if (appOnFab != null) appOnFab.hide();
			if (fullOffFab != null) fullOffFab.hide();
			// Sort order comes from "BLSortedByNameOut", which the sort menu item toggles.
			List<DBRecord> recordsT = readRecords(activity);
			Logger.d("CDS_ list size" + "=" + recordsT.size());
			ArrayList<String> profnamesArray = new ArrayList<>();
			// Cleared before refilling so these lists mirror only the current read.
			groupNames.clear();
			blockedNumbers.clear();
			blockedNames.clear();
			typeLists.clear();
			// Queried once and used by both full-blocking texts below.
			boolean hasWhiteListNumbers = DBManager.getDataSource(appContext).hasWhiteListNumbers();
			for (int i=0; i<recordsT.size(); i++){
				String s = recordsT.get(i).getProfName();
				profnamesArray.add(s);
				// Example: group names "A", "", "A", "0", "B" give groupNames ["A", "B"]; contains
				// keeps each name once.
				if (!groupNames.contains(s) && !s.trim().equalsIgnoreCase("") && !s.trim().equalsIgnoreCase("0")) {
					groupNames.add(s);
				}
				typeLists.add(recordsT.get(i).getTypeList());
				blockedNumbers.add(recordsT.get(i).getNumber());
				blockedNames.add(recordsT.get(i).getName());
			}
			// Maps each group name to its member count, kept as a string, for the adapter to show
			// on the group row.
			Map<String, String> profNameValAll = new HashMap<>();
			ArrayList<Integer> listToRemove = new ArrayList<>();
			// Marks record i for removal when any later record has the same group name (ignoring
			// case). Only the last record of each group survives. Example: groups at indexes 0
			// "A", 2 "A", 3 "B" mark index 0 only.
			for (int i=0; i<recordsT.size(); i++){
				if (!recordsT.get(i).getProfName().equalsIgnoreCase("")){
					for (int j=i+1; j<recordsT.size(); j++){
						if (recordsT.get(j).getProfName().equalsIgnoreCase(recordsT.get(i).getProfName()) && !listToRemove.contains(i)){
							listToRemove.add(i);
						}
					}
					// The count is computed once, at the group's first record in read order;
					// profnamesArray still matches recordsT by index here.
					if (!profNameValAll.containsKey(profnamesArray.get(i))){
						// A group's header record named "name" is not counted as a member
						String nameValue = "+";
						if (recordsT.get(i).getName().trim().equalsIgnoreCase("name")) nameValue = "-";
                        String objectValue;
						if (nameValue.equalsIgnoreCase("+")) {
                            // Collections.frequency compares with equals, so it counts exact-case
                            // matches. Example: three records in group "A", the first named
                            // "name", give "2"; otherwise "3". Only that first record's name is
                            // checked.
                            objectValue = String.valueOf(Collections.frequency(profnamesArray, recordsT.get(i).getProfName()));
                        } else {
                            objectValue = String.valueOf(Collections.frequency(profnamesArray, recordsT.get(i).getProfName()) - 1);
                        }
						profNameValAll.put(recordsT.get(i).getProfName(), objectValue);
					}
				}
			}
			// Stores the number of distinct non-empty group names of the outgoing list.
			mainPrefs.edit().putInt("number_of_groups_current_out", profNameValAll.size()).apply();

			// Removed from the end because listToRemove is ascending; removing forwards would
			// shift later indexes. intValue() selects remove(int) rather than remove(Object).
			for(int i=listToRemove.size()-1; i>=0;i--){
				recordsT.remove(listToRemove.get(i).intValue());
			}

			// Drops "w" records after folding, walking backwards so removals do not shift indexes
			// still to be visited.
			for(int i=recordsT.size()-1; i>=0;i--){
				if (recordsT.get(i).getTypeList().equalsIgnoreCase("w")) {
					recordsT.remove(i);
				}
			}

			records.addAll(recordsT);

			// A new adapter is built on every refresh and gets the per-group counts and the
			// direction flag.
			adapter = new BlacklistAdapter(activity, appContext, records, this, profNameValAll, isOutgoingCalls);
			// The constructor argument and setReverseLayout both request reverse layout, so
			// position 0 is laid out at the bottom.
			layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, true);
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

			// Counts the folded rows, so a group of five records counts as one.
			recordCount = records.size();
			if (emptyText != null) emptyText.setVisibility(View.GONE);
			// The indefinite snackbar is shown while outgoing blocking is off and removed when it
			// is on.
			if (!isOutgoingCalls) {
				showNothingSnackbar(appContext);
			} else {
				dismissSnackbar();
			}
			// Empty list: either full blocking is on, shown with the exit button, or the text
			// tells whether the list is just empty or outgoing blocking is off.
			if (recordCount == 0) {
				if (emptyText != null) emptyText.setVisibility(View.VISIBLE);
				Logger.d("FFD_ BLOCK_OUT_CALLS" + "="
						+ prefs.getBoolean("block_outgoing_calls", true));
				if (emptyText != null) {
					if (prefs.getBoolean("blockall_out", false)) {
						if (addFab != null) addFab.hide();
						if (fullOffFab != null) fullOffFab.show();
						emptyText.setText(getString(R.string.full_blocking));
						// "whiteinblack" defaults to true, so the exceptions note appears whenever
						// whitelist numbers exist unless it is turned off.
						if (hasWhiteListNumbers && prefs.getBoolean("whiteinblack", true)) {
							emptyText.append("\n" + getResources().getString(R.string.there_are_exceptions_to_the_white_list));
						}
					} else {
						if (addFab != null) addFab.show();
						if (prefs.getBoolean("block_outgoing_calls", true)) {
							emptyText.setText(getString(R.string.list_is_empty));
						} else {
							emptyText.setText(getString(R.string.nothing_outgoing_blocked));
						}
					}
				}
			} else {
				// Full blocking overrides a non-empty list: the list is hidden and the text plus
				// the exit button are shown instead.
				if (prefs.getBoolean("blockall_out", false)) {
					if (emptyText != null) {
						emptyText.setVisibility(View.VISIBLE);
						emptyText.setText(getString(R.string.full_blocking));
						if (hasWhiteListNumbers && prefs.getBoolean("whiteinblack", true)) {
							emptyText.append("\n" + getResources().getString(R.string.there_are_exceptions_to_the_white_list));
						}
					}
					if (addFab != null) addFab.hide();
					if (recyclerView != null) recyclerView.setVisibility(View.GONE);
					if (fullOffFab != null) fullOffFab.show();

				} else {
					if (emptyText != null) emptyText.setVisibility(View.GONE);
					if (addFab != null) addFab.show();
					if (recyclerView != null) recyclerView.setVisibility(View.VISIBLE);
				}
			}
			updateHeader(appContext, isOutgoingCalls);
		} else {

			if (emptyText != null) {
				emptyText.setVisibility(View.VISIBLE);
				Resources res = appContext.getResources();
				emptyText.setText(res.getString(R.string.application_is_now_disabled));
			}
			if (addFab != null) addFab.hide();
			if (fullOffFab != null) fullOffFab.hide();
			if (appOnFab != null) appOnFab.show();
			if (recyclerView != null) recyclerView.setVisibility(View.GONE);
			showDisabledSnackbar(appContext);
			updateHeader(appContext, isOutgoingCalls);
			onActiveChanged(isOutgoingCalls);
		}
		// Runs on both branches; both loads run on new threads, so the lists may still be filling
		// when this method returns.
		loadContacts(appContext);

		loadPhoneBook(appContext);

		Utility.addToBlockeditor(appContext, "out");
	}


	/**
	 * Starts BlacklistOutCallLogRunnable with this fragment on a new thread and returns at once.
	 */
	private void loadPhoneBook(Context context) {
		Logger.d("SSE FRT_ getPhoneBook");
		new Thread(new BlacklistOutCallLogRunnable(this, context)).start();
	}



	/**
	 * Returns the "block_outgoing_calls" value, true when the preference is absent.
	 */
	private boolean isBlockingOutgoing(MultiprocessPreferences.MultiprocessSharedPreferences prefs){
		boolean isOutgoingCalls = false;
		if (prefs.getBoolean("block_outgoing_calls", true)){
			isOutgoingCalls = true;
		}
		return isOutgoingCalls;
	}

	/**
	 * Static and reading the static prefs, so it fails if no fragment view has yet assigned them;
	 * DialogAdd and DeleteTask also call it.
	 */
	private static List<DBRecord> readRecords(FragmentActivity activity){

		List<DBRecord> recordsList;
		if (prefs.getBoolean("BLSortedByNameOut", false)){
			recordsList = readSortedByName(activity);
		} else {
			recordsList = readWithGroups(activity);
		}

		return recordsList;
	}

	/**
	 * Starts BlacklistOutContactsRunnable on a new thread and returns without waiting.
	 */
	private static void loadContacts(Context context) {
		Logger.d("SSE getPhoneBook");
		Thread loadContactsThread = new Thread(new BlacklistOutContactsRunnable(context));
		loadContactsThread.start();
	}

	/**
	 * Replaces the call-log lists with the "numberListA" and "nameListA" entries from
	 * Utility.getCallLog. It does nothing when the contacts data source is null and leaves the
	 * lists empty when the map is null. The log is read with appContext, not the passed context.
	 */
	private void loadCallLog(Context context){
        ContactsDBDataSource dataSource = ContactsDBManager.getDataSource(context);
        if (dataSource != null) {
            callLogNumbers.clear();
            callLogNames.clear();
            Map<String, ArrayList<String>> map = Utility.getCallLog(appContext);
            if (map != null) {
                callLogNumbers.addAll(map.get("numberListA"));
                callLogNames.addAll(map.get("nameListA"));
            }
        }
		Logger.d("ZAE_ FRT_ GKL_ numberListA" + "=" + callLogNumbers);
	}

	/**
	 * Replaces the contact lists with all numbers and all names from the contacts database; the
	 * two reads are separate calls, so their order must match for the indexes to pair up.
	 */
	private static void loadContactsDb(Context context){
		contactNumbers.clear();
		contactNames.clear();
		contactNumbers.addAll(ContactsDBManager.getDataSource(context).readAllNumbers());
		contactNames.addAll(ContactsDBManager.getDataSource(context).readAllNames());
	}

	private static List<DBRecord> readWithGroups(FragmentActivity activity){
		return DBManager.getDataSource(activity.getApplicationContext()).readWithGroupsOut();
	}

	private static List<DBRecord> readSortedByName(FragmentActivity activity){
		return DBManager.getDataSource(activity.getApplicationContext()).readSortedByNameOut();
	}

	// No-op hook for blocking state changes
	private void onActiveChanged(boolean isOutgoing) {}

	/**
	 * setHasOptionsMenu makes the host call onCreateOptionsMenu and onOptionsItemSelected for this
	 * fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		this.instance = this;
	}

	/**
	 * Caches the activity, application context, both preference stores and all views before
	 * returning the layout; the listeners in onActivityCreated depend on these fields.
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//Inflate main layout for the fragment
		View v = inflater.inflate(R.layout.blacklist_out_layout, container, false);

		activity = getActivity();
		appContext = activity.getApplicationContext();

		// The private "MainPref" file holds UI flags such as "from_add_dialog_started_out",
		// "add_dialog_appeared" and "typelist".
		mainPrefs = activity.getSharedPreferences("MainPref", Context.MODE_PRIVATE);

		prefs = MultiprocessPreferences.getDefaultSharedPreferences(getActivity().getApplicationContext());
		//Reference variables with UI elements defined in the layout by id
		addFab = v.findViewById(R.id.fab_out);
		appOnFab = v.findViewById(R.id.fab_app_on_out);
		fullOffFab = v.findViewById(R.id.fab_full_off_out);
		recyclerView = v.findViewById(R.id.cardList_out);
		emptyText = v.findViewById(R.id.nothing_text_out);
		headerCard = v.findViewById(R.id.ll_header2_out);
		headerText = v.findViewById(R.id.ll_text2_out);
		coordinatorLayout = v.findViewById(R.id.rl_main_blacklist_out);
		String fragmentTag = getTag();
		// The cast requires the host to be MainActivity; any other host throws ClassCastException
		// here.
		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.setTabFragmentOut(fragmentTag);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//Attach event listeners
		addFab.bringToFront();
        appOnFab.bringToFront();
        fullOffFab.bringToFront();
		addFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any selection is ended and the search collapsed before the add dialog opens, so
				// the list is not left filtered or in selection mode.
				if (actionMode != null){
					actionMode.finish();
				}
				collapseSearch();
				new DialogAdd(activity, "blacklist", "", false, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		appOnFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-enables the app, rebuilds the list, then makes the host rerun
				// onConfigurationChanged so it can react to the changed preference.
				prefs.edit().putBoolean("unblockall", false).apply();
				refreshAdapter();
				applyConfigChange();
			}
		});

		fullOffFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.d("EDR_ fab_full_off clicked");

				// Turns off full outgoing blocking, rebuilds, and asks the host to refresh its
				// blacklist. The cast needs the host to implement AddDialogListener; the null
				// check only covers a null activity.
				prefs.edit().putBoolean("blockall_out", false).apply();
				refreshAdapter();
				applyConfigChange();
				Interfaces.AddDialogListener listener = (Interfaces.AddDialogListener) activity;
				if (listener != null) {
					listener.callbackRefreshBlacklist();
				}
			}
		});

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				// Scrolling down hides the add button and scrolling up shows it unless a selection
				// is open; dy of zero leaves it as it is.
				if (dy > 0) {
					addFab.hide();
				} else if (dy < 0) {
					if (actionMode == null) addFab.show();
				}
			}
		});

		headerCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The header card only appears for the "blockabsentnumber" case (see
				// updateHeader), and tapping it opens the related dialog.
				Utility.dialogUnknownNumbers(getActivity(), appContext);
			}
		});
	}

	@Override
	public void onResume() {
		// Any selection and search from before the pause is ended, then the list is reloaded with
		// its scroll position kept.
		super.onResume();
		Logger.d("FFF Blacklist Out onResume");
		if (actionMode != null){
			actionMode.finish();
			actionMode = null;
		}
		collapseSearch();
		reloadAndScroll();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.d("FFF Blacklist Out ondestroy");
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Public entry point for callers outside the fragment; it is the same reload as onResume
	 * performs.
	 */
	public void refreshList(){
		reloadAndScroll();
	}


	/**
	 * Flips one record's "res1" field: "" re-enables a disabled record, "1" disables an active
	 * one. The list then reloads to show the change.
	 */
	public void onDisableBlocking(Context context, long id, boolean isCurrentlyDisabled){
		if (actionMode != null){
			actionMode.finish();
			actionMode = null;
		}
		collapseSearch();
		if (isCurrentlyDisabled) {
			DBManager.getDataSource(context).updateDisable(new DBRecord(id, "res1", ""));
		} else {
			DBManager.getDataSource(context).updateDisable(new DBRecord(id, "res1", "1"));
		}
		refreshList();
	}


	/**
	 * Applies the same "res1" flip to every record of the group, with one update per record, then
	 * reloads once.
	 */
	public void onDisableBlockingGrp(Context context, String groupName, boolean isCurrentlyDisabled){
		List<DBRecord> records = DBManager.getDataSource(context).readByGrpName(groupName);
		if (actionMode != null){
			actionMode.finish();
			actionMode = null;
		}
		collapseSearch();
		for (int i=0; i<records.size(); i++){
			long id = records.get(i).getId();
			if (isCurrentlyDisabled) {
				DBManager.getDataSource(context).updateDisable(new DBRecord(id, "res1", ""));
			} else {
				DBManager.getDataSource(context).updateDisable(new DBRecord(id, "res1", "1"));
			}
		}
		refreshList();
	}

	/**
	 * Inside a group activity a tap always selects, opening the action mode if needed. Otherwise a
	 * tap with nothing selected opens the options dialog, and a tap while something is selected
	 * toggles that row.
	 */
	public void onListItemClickCustom(View v, int pos, long id, String number, String name, boolean isGroupActivity, String schsw, String schfrom, String schtill, boolean isCurrentlyDisabled){

		if (isGroupActivity) {
			if (actionMode == null) {
				actionMode = activity.startActionMode(actionModeCallback);
			}
			toggleItemSelection(pos);
		} else if (adapter.getSelectedItemCount() < 1) {
			showRecordOptions(number, name, id, schsw, schfrom, schtill, isCurrentlyDisabled);
		} else {
			toggleItemSelection(pos);
		}
	}

	/**
	 * Same three cases as for single rows, except that an unselected tap opens GroupActivity for
	 * the group.
	 */
	public void onListItemClickCustomGroup(String groupname, int pos, long id, String schsw, String schfrom, String schtill, String disabled, boolean isGroupActivity, boolean isCurrentlyDisabled){

		if (isGroupActivity) {
			if (actionMode == null) {
				actionMode = activity.startActionMode(actionModeCallback);
			}
			toggleItemSelection(pos);
		} else if (adapter.getSelectedItemCount() < 1) {
			openGroupActivity(groupname, id, schsw, schfrom, schtill, disabled, isCurrentlyDisabled);
		} else {
			toggleItemSelection(pos);
		}
	}

	/**
	 * Opens the action mode when the fragment is attached, then toggles the row. If it could not
	 * open, toggleItemSelection opens it once two rows are selected.
	 */
	public void onLongListItemClickCustom(int pos){
		if (actionMode == null) {
			Activity activity = getActivity();
			if (activity != null) {
				actionMode = activity.startActionMode(actionModeCallback);
			}
		}
		toggleItemSelection(pos);
	}

	public void onLongListItemClickCustomGroup(int pos){
		if (actionMode == null) {
			Activity activity = getActivity();
			if (activity != null) {
				actionMode = activity.startActionMode(actionModeCallback);
			}
		}
		toggleItemSelection(pos);
	}

	/**
	 * refreshAdapter installs a new layout manager, so the state is saved before and restored
	 * after it. After the add dialog has set the flag, the list jumps once to the last position
	 * and the flag is cleared. Example: three rows give count 2 and scroll to position 2; a single
	 * row gives count 0 and no scroll.
	 */
	private void reloadAndScroll(){
		saveScrollState();   // saves recyclerview state
		refreshAdapter();
		restoreScrollState();   // restores recyclerview state
		Logger.d("FFD_ here 0" + mainPrefs.getBoolean("from_add_dialog_started_out", false));
		if (mainPrefs.getBoolean("from_add_dialog_started_out", false)){
			Logger.d("FFD_ here");
			mainPrefs.edit().putBoolean("from_add_dialog_started_out", false).apply();
			if (adapter != null && recyclerView != null) {
				int count = adapter.getItemCount() - 1;
				if (count > 0) {
					recyclerView.scrollToPosition(adapter.getItemCount() - 1);
				}
			}
		}
	}

	/**
	 * Builds a four-item dialog for one record: delete, move to group, enable or disable, and add
	 * to the incoming list. The title is the number when the name is empty or equals the number.
	 */
	private void showRecordOptions(final String number, final String name, final long id, final String schsw, final String schFrom, final String schTill, final boolean isCurrentlyDisabled) {
		if (activity != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			if (name.equalsIgnoreCase("") || name.equalsIgnoreCase(number)) {
				builder.setTitle(number);
			} else {
				builder.setTitle(name);
			}
			final String delete = getString(R.string.delete);
			final String disable = getString(R.string.disable_blocking);
			final String enable = getString(R.string.enable_blocking);
			final String move = getString(R.string.move_to_group);
			final String b_in = getString(R.string.add_to_blacklist_in);
			//noinspection ConstantConditions
			final String[] options = isCurrentlyDisabled ? new String[]{delete, move, enable, b_in} : new String[]{delete, move, disable, b_in};
			final List<String> allOptions = new ArrayList<>(Arrays.asList(options));

			builder.setItems(options, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == allOptions.indexOf(delete)) {
						ArrayList<Long> idsToDelete = new ArrayList<>();
						idsToDelete.add(id);
						deleteRecords(idsToDelete, null, activity);
					} else if (which == allOptions.indexOf(disable) || which == allOptions.indexOf(enable)) {
						onDisableBlocking(appContext, id, isCurrentlyDisabled);
					} else if (which == allOptions.indexOf(move)) {
						// Groups come from the last refresh; without any, a toast is shown instead
						// of a dialog.
						if (groupNames.size() > 0) {
							AlertDialog.Builder builderGroups = new AlertDialog.Builder(activity);
							builderGroups.setTitle(getString(R.string.move_to_group));
							final String[] options = groupNames.toArray(new String[groupNames.size()]);
							builderGroups.setItems(options, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {

										// The record keeps its own number, name and "srt" value
										// and takes every other setting from the target group's
										// first record. If either read is empty, get(0) throws and
										// the catch shows an error toast.
										final String value_grp_wanted = options[which];
										List<DBRecord> recordsFromGrp = DBManager.getDataSource(appContext).readByGrpName(value_grp_wanted);
										List<DBRecord> recordsCertainId = DBManager.getDataSource(appContext).readByCertainId(id);
										String numberByCertainId = recordsCertainId.get(0).getNumber();
										String nameByCertainId = recordsCertainId.get(0).getName();
										// The record takes over the target group's settings
										DBManager.getDataSource(appContext).update(new DBRecord(id, numberByCertainId, nameByCertainId, recordsFromGrp.get(0).getMode(), recordsFromGrp.get(0).getDateTime(), recordsCertainId.get(0).getSrt(), recordsFromGrp.get(0).getSch(), recordsFromGrp.get(0).getSchFrom(), recordsFromGrp.get(0).getSchTill(), recordsFromGrp.get(0).getTypeList(), recordsFromGrp.get(0).getAuto(), recordsFromGrp.get(0).getAutoSmsCall(), recordsFromGrp.get(0).getAutoSmsSms(), value_grp_wanted, recordsFromGrp.get(0).getRes1(), recordsFromGrp.get(0).getRes2(), recordsFromGrp.get(0).getRes3(), recordsFromGrp.get(0).getVis()));

										// Copies the group's day schedule to the moved number,
										// keyed by the number of the group's first record.
										Utility.setSchPersGroupByDays(appContext, numberByCertainId, recordsFromGrp.get(0).getNumber());

										refreshList();
										dialog.dismiss();
										if (addFab != null) addFab.show();
									} catch (Exception e) {
										Logger.e(e.getMessage());
										try {
											Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
										} catch (Exception e1) {
											Logger.e("LLK_ " + e1.getMessage());
										}
									}
								}
							});
							builderGroups.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							});
							final AlertDialog dialogGroups = builderGroups.create();
							dialogGroups.show();
							// The buttons exist only after show(), so the colour is set
							// afterwards.
							dialogGroups.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAlertDialogButtonText));
						} else {
							Toast.makeText(activity, R.string.no_groups, Toast.LENGTH_SHORT).show();
						}
					} else if (which == allOptions.indexOf(b_in)) {
						// Adds the number to the incoming list with the stored "typelist" ("b"
						// when absent), then asks the host to refresh all lists. The cast requires
						// the host to implement AddDialogListener.
						String typelist = mainPrefs.getString("typelist", "b");
						Utility.addDBRecord(activity, number, name, "00", "", ">&&\u00e0\u00e0\u00e0\u00a3\u00a3\u00a3\u00a4\u00a4\u00a9\u00a9234pakfhhhidjalkdf", "false", "00", "00", typelist, "00", "", "", "", DBManager.getDataSource(activity.getApplicationContext()), "", "", "in", "from_blacklistout_fragment");
						Interfaces.AddDialogListener listener = (Interfaces.AddDialogListener) activity;
						if (listener != null){
							listener.callbackAll();
						}
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			final AlertDialog dialog = builder.create();
			dialog.show();
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAlertDialogButtonText));
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAlertDialogButtonText));
		}
	}


	/**
	 * Passes the group name as "title", the full uncollapsed blocked lists, the record id,
	 * schedule values and disabled state, with direction "out". The disabled value travels under
	 * the key "number". Both flags plus overridePendingTransition(0, 0) give a transition without
	 * animation. Any exception is only logged.
	 */
	private void openGroupActivity(String groupname, long id, String schsw, String schFrom, String schTill, String disabled, boolean isCurrentlyDisabled) {
		try {
			Intent intentDetail = new Intent(activity, GroupActivity.class);
			intentDetail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentDetail.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			if (groupname != null) {
				intentDetail.putExtra("title", groupname);
			}
			if (blockedNames != null) {
				intentDetail.putStringArrayListExtra("nameListB", blockedNames);
			}
			if (blockedNumbers != null) {
				intentDetail.putStringArrayListExtra("numberListB", blockedNumbers);
			}
			intentDetail.putExtra("id", id);
			if (disabled != null) {
				intentDetail.putExtra("number", disabled);
			}
			if (schsw != null) {
				intentDetail.putExtra("schsw", schsw);
			}
			if (schFrom != null) {
				intentDetail.putExtra("schfrom", schFrom);
			}
			if (schTill != null) {
				intentDetail.putExtra("schtill", schTill);
			}
			intentDetail.putExtra("isDisabled", isCurrentlyDisabled);
            intentDetail.putExtra("direction", "out");
			final FragmentActivity a = getActivity();
			if (a != null) {
				a.startActivity(intentDetail);
				a.overridePendingTransition(0, 0);
			}
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The search item returns true without action because its action view handles expansion.
		// The sort item flips "BLSortedByNameOut", rebuilds the menu so its title changes, and
		// reloads.
		switch (item.getItemId()) {
			case R.id.action_search:
				break;
			case R.id.action_sortings:
				if (prefs.getBoolean("BLSortedByNameOut", false)) {
					prefs.edit().putBoolean("BLSortedByNameOut", false).apply();
				} else {
					prefs.edit().putBoolean("BLSortedByNameOut", true).apply();
				}
				Activity activity = getActivity();
				if (activity != null) {
					activity.invalidateOptionsMenu();
				}
				refreshList();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Binds the search view to the host activity's searchable configuration and filters the
	 * adapter on every text change. The sort title shows the action the next tap will take.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.main_blacklist, menu);
		searchMenuItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) searchMenuItem.getActionView();
		try {
			SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
			if (searchManager != null) {
				Activity activity = getActivity();
				if (activity != null) {
					ComponentName componentName = activity.getComponentName();
					SearchableInfo searchableInfo = searchManager.getSearchableInfo(componentName);
					searchView.setSearchableInfo(searchableInfo);
				}
			}
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
		if (searchView != null) {
			searchView.setIconifiedByDefault(false);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				public boolean onQueryTextChange(String newText) {
					try {
						if (adapter != null) {
							// The filter runs on each keystroke; returning false leaves the
							// default query handling in place.
							adapter.filter(newText);
							adapter.notifyDataSetChanged();

						}
					} catch (Exception e) {
						Logger.e(e.getMessage());
					}
					return false;
				}

				// нажатие кнопки на клавиатуре
				public boolean onQueryTextSubmit(String query) {
					return false;
				}
			});
		}
		try {
			MenuItem itemSmth = menu.findItem(R.id.action_sortings);
			if (itemSmth != null) {
				if (prefs.getBoolean("BLSortedByNameOut", false)) {
					itemSmth.setTitle(R.string.undo_sort);
				} else {
					itemSmth.setTitle(R.string.sort_ascending);
				}
			}
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}

	}

	/**
	 * Same dialog start as the add button, but without ending a selection or collapsing the
	 * search.
	 */
	public void startDialogAddBlacklist_out (){
		DialogAdd task = new DialogAdd(activity, "blacklist", "", false, false);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    /**
     * The header is shown only when all of these hold: it was not dismissed ("header2_dont_show"),
     * outgoing blocking is on, the app is enabled, full blocking is off, and "blockabsentnumber"
     * is set. Every other combination hides it.
     */
    private void updateHeader(Context context, boolean isOutgoing){
		if (!prefs.getBoolean("header2_dont_show", false) && isOutgoing) {
			if (!prefs.getBoolean("unblockall", false)) {
				if (!prefs.getBoolean("blockall_out", false)) {
					if (prefs.getBoolean("block_outgoing_calls", true)) {
						if (prefs.getBoolean("blockabsentnumber", false)) {
                            String text = appContext.getResources().getString(R.string.header_blockabsentnumber_out);
                            headerCard.setVisibility(View.VISIBLE);
							headerText.setText(text);
						} else {
							headerCard.setVisibility(View.GONE);
                        }
                    } else {
                        headerCard.setVisibility(View.GONE);
					}
                } else {
                    headerCard.setVisibility(View.GONE);
				}
            } else {
                headerCard.setVisibility(View.GONE);
			}
        } else {
            headerCard.setVisibility(View.GONE);
		}
	}

	/**
	 * Makes the host rerun onConfigurationChanged with its current configuration, so it refreshes
	 * after a preference change without any real configuration change.
	 */
	private void applyConfigChange() {
		Activity hostActivity = getActivity();
		if (hostActivity != null) {
			hostActivity.onConfigurationChanged(hostActivity.getResources().getConfiguration());
		}
	}

	/**
	 * Called by the neighbouring tab when it becomes hidden: re-enables snackbars and shows or
	 * removes the nothing-blocked snackbar. While the app is disabled nothing changes, not even
	 * snackbarEnabled.
	 */
	public void resumeSnackBarFromNeighborFragment(MultiprocessPreferences.MultiprocessSharedPreferences prefs, Context context) {
		try {
			Logger.d("ABV_ resumeSnackBarFromNeighborFragment");
			if (!prefs.getBoolean("unblockall", false)) {
				snackbarEnabled = true;
				boolean isOutgoingCalls = isBlockingOutgoing(prefs);
				Logger.d("ABV_ isActive=" + isOutgoingCalls);
				if (!isOutgoingCalls) {
					Logger.d("ABV_ here 1");
					showNothingSnackbar(context);
				} else {
					Logger.d("ABV_ here 2");
					dismissSnackbar();
				}
			}
        } catch (Exception e) {
            Logger.e(e.getMessage());
		}
	}

	/**
	 * Applies the stored state to whichever layout manager is current; if nothing was saved only a
	 * log line is written.
	 */
	private void restoreScrollState() {
		if ((savedState != null) && (recyclerView != null)) {
			RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
			if (layoutManager != null) {
				layoutManager.onRestoreInstanceState(savedState.getParcelable(recyclerStateKey));
			}
		} else {
			Logger.d("SSD_ restore null");
		}
	}

	/**
	 * The Bundle is created on first use and reused afterwards, so only the latest state under the
	 * key is kept.
	 */
	private void saveScrollState() {
		if (recyclerView != null) {
			if (savedState == null) savedState = new Bundle();
			RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
			if (layoutManager != null) {
				Parcelable parcelable = layoutManager.onSaveInstanceState();
				savedState.putParcelable(recyclerStateKey, parcelable);
			}
		}
	}

	/**
	 * Shows an indefinite snackbar that stays until OK is tapped or dismissSnackbar runs; each
	 * call makes a new one and stores it in the field.
	 */
	private void showNothingSnackbar(Context context) {
		try {
			if (snackbarEnabled) {
				snackbar = Snackbar.make(coordinatorLayout, context.getResources().getString(R.string.nothing_outgoing_blocked), Snackbar.LENGTH_INDEFINITE);
				snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						snackbar.dismiss();
					}
				});
				snackbar.show();
			}
        } catch (Exception e) {
            Logger.e(e.getMessage());
		}
	}

	private void dismissSnackbar() {
		if (snackbar != null) {
			snackbar.dismiss();
		}
	}

	/**
	 * Removes every other snackbar first, then shows a top snackbar with a grey background and
	 * white text. The local variable shadows the field, so dismissSnackbar cannot later reach this
	 * one.
	 */
	private void showDisabledSnackbar(Context context) {
		dismissCachedSnackbar();
		dismissPendingSnackbar();
		dismissSnackbar();
		try {
			if (snackbarEnabled) {
				TSnackbar snackbar = TSnackbar.make(coordinatorLayout, context.getResources().getString(R.string.application_is_now_disabled) + ". " + context.getResources().getString(R.string.nothing_outgoing_blocked), TSnackbar.LENGTH_LONG);
				View view = snackbar.getView();
				view.setBackgroundColor(Color.parseColor("#555555"));
				TextView tv = view.findViewById(R.id.snackbar_text);
				tv.setTextColor(Color.WHITE);
				snackbar.show();
			}
        } catch (Exception e) {
            Logger.e(e.getMessage());
		}
	}

	private static void dismissCachedSnackbar() {
		if (cachedSnackbar != null) {
			cachedSnackbar.dismiss();
		}
	}

	private static void dismissPendingSnackbar() {
		if (pendingSnackbar != null) {
			pendingSnackbar.dismiss();
		}
	}

	/**
	 * Drives the selection action mode: it hides the add button while open, and on close clears
	 * the selection, nulls actionMode and shows the button again.
	 */
	private class SelectionCallback implements ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.delete:
					ArrayList<Long> idsToDelete = new ArrayList<>();
					ArrayList<String> groupNamesToDelete = new ArrayList<>();
					// Positions are indexes into the adapter's original list. Rows without a group
					// are deleted by id, grouped rows by group name, each name once.
					List<Integer> selectedItemPositions = adapter.getSelectedItems();
					ArrayList<DBRecord> arraylistOrig = adapter.getArraylistOrig();
					// Single records are deleted by id, grouped records by group name
					for (int i = 0; i < selectedItemPositions.size(); i++) {
						if (arraylistOrig.get(selectedItemPositions.get(i)).getProfName().equalsIgnoreCase("")) {
							idsToDelete.add(arraylistOrig.get(selectedItemPositions.get(i)).getId());
						} else {
							if (!groupNamesToDelete.contains(arraylistOrig.get(selectedItemPositions.get(i)).getProfName())) {
								groupNamesToDelete.add(arraylistOrig.get(selectedItemPositions.get(i)).getProfName());
							}
						}
					}
					deleteRecords(idsToDelete, groupNamesToDelete, activity);
					// The mode is ended and the selection cleared right away, while deletion
					// continues on DeleteTask's background thread.
					if (actionMode != null) {
						actionMode.finish();
					}
					if (adapter != null) {
						adapter.clearSelection();
					}
					collapseSearch();
					break;

				case R.id.selectall:
					// After clearSelection the count is 0, so it differs from the item count
					// unless the list is empty. Every row is then toggled on from last to first,
					// and toggleItemSelection keeps the title current. An empty list just closes
					// the mode.
					adapter.clearSelection();
					if (adapter.getSelectedItemCount() != adapter.getItemCount()) {
						for (int i = adapter.getItemCount() - 1; i >= 0; i--) {
							toggleItemSelection(i);
						}
					} else {
						actionMode.finish();
					}
					break;

				default:
					return false;
			}
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.actionmode_blacklist, menu);
			if (addFab != null) addFab.hide();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			adapter.clearSelection();
			actionMode = null;
			if (addFab != null) addFab.show();
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu did not change.
			return false;
		}

	}

	/**
	 * Fills the contact lists on the caller's thread without needing a fragment instance.
	 */
	public static void preloadContacts(Context context){
		loadContactsDb(context);
	}

	/**
	 * Acts only while the fragment is visible. Leaving the tab ends selection and search, blocks
	 * snackbars and lets the Blacklist tab update its snackbar state. Coming back re-enables
	 * snackbars. prefs is checked because it is set only in onCreateView.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisible()){
			if (!isVisibleToUser) {
				if (actionMode != null) {
					actionMode.finish();
					actionMode = null;
				}
				collapseSearch();
				snackbarEnabled = false;
				if (prefs != null){
					try {
                        Blacklist b = Blacklist.getInstance();
						if (b != null) b.resumeSnackBarFromNeighborFragment(prefs, appContext);
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
					}
				}
			} else {
				snackbarEnabled = true;
			}
		}
	}

	/**
	 * Gives code outside the instance access to the private loadCallLog of a given fragment.
	 */
	public static void loadCallLogFor(BlacklistOut blacklistOut, Context context){
		blacklistOut.loadCallLog(context);
	}

    public static BlacklistOut getInstance() {

        return instance;
    }

	/**
	 * Reports whether a selection action mode is currently open.
	 */
	public static boolean getActionMode(){
		return actionMode != null;
	}

    /**
     * Three-step task: onPreExecute shows a spinner and records whether outgoing blocking is off,
     * doInBackground builds the add dialog and its argument Bundle, and onPostExecute shows it
     * once. The "add_dialog_appeared" flag, set when the dialog is shown, makes later runs skip
     * both building and showing until it is cleared.
     */
    public static class DialogAdd extends AsyncTask {

        @SuppressLint("StaticFieldLeak")
        private FragmentActivity activity;
		String who;
		String profName;
		@SuppressLint("StaticFieldLeak")
		private Context appContext;
        ProgressDialog progressDialog;
		FragmentManager fragmentManager;
		DFragmentAdd dialogFragment;
		boolean isDisabled;
		boolean addRecord;
		/**
		 * Set in onPreExecute and placed in the arguments as "isBlockOutDisabled"; there a missing
		 * "block_outgoing_calls" preference counts as off.
		 */
		boolean blockOutDisabled = false;

        public DialogAdd(FragmentActivity activity, String who, String profName, boolean isDisabled, boolean addRecord) {
            super();
            this.activity = activity;
			this.appContext = activity.getApplicationContext();
			this.who = who;
			this.profName = profName;
			this.isDisabled = isDisabled;
			this.addRecord = addRecord;
        }

		@Override
		protected Object doInBackground(Object[] objects) {
			Logger.d("DDF_ doInBackground");
			if (!mainPrefs.getBoolean("add_dialog_appeared", false)) {
				// Contacts are read here, on the background thread, only when the static lists are
				// still empty.
				if (contactNumbers.isEmpty()) {
					contactNumbers.addAll(ContactsDBManager.getDataSource(activity.getApplicationContext()).readAllNumbers());
					contactNames.addAll(ContactsDBManager.getDataSource(activity.getApplicationContext()).readAllNames());
				}

				fragmentManager = activity.getSupportFragmentManager();
				dialogFragment = DFragmentAdd.newInstance();
				dialogFragment.setCancelable(false);
				Bundle args = new Bundle();

				args.putStringArrayList("numberListA", callLogNumbers);
				args.putStringArrayList("nameListA", callLogNames);
				// Called from a group activity: the blocked lists are reread uncollapsed. When
				// addRecord is set, a record named "name" with an empty number is stored under
				// profName; refreshAdapter leaves such records out of the member count.
				if (who.equalsIgnoreCase("groupactivity")) {
					List<DBRecord> recordsT = readRecords(activity);
					Logger.d("CDS_ " + "2 " + "list size" + "=" + recordsT.size());
					blockedNumbers.clear();
					blockedNames.clear();
					for (int i=0; i<recordsT.size(); i++){
						blockedNumbers.add(recordsT.get(i).getNumber());
						blockedNames.add(recordsT.get(i).getName());
					}
					try {
						if (addRecord){
							String prIsDisabled = "";
							if (isDisabled) {
								// "1" stores the new group record as disabled; "" leaves it
								// active.
								prIsDisabled = "1";
							}
							Utility.addDBRecord(activity, "", "name", "00", "", ">&&\u00e0\u00e0\u00e0\u00a3\u00a3\u00a3\u00a4\u00a4\u00a9\u00a9234pakfhhhidjalkdf", "false", "0000", "0000", "b", "00", "", "", profName, DBManager.getDataSource(appContext), prIsDisabled, "", "out", "from_blacklistout_fragment");
						}
					} catch (Exception e) {
						Logger.e(e.getMessage());
					}
				}
				args.putStringArrayList("numberListB", blockedNumbers);
				args.putStringArrayList("nameListB", blockedNames);
				args.putStringArrayList("typeListB", typeLists);
				args.putStringArrayList("numberListC", contactNumbers);
				args.putStringArrayList("nameListC", contactNames);
				args.putString("who", who);
                args.putString("direction", "out");
				args.putString("profname", profName);
				args.putBoolean("isDisabled", isDisabled);
				args.putBoolean("isBlockOutDisabled", blockOutDisabled);
				dialogFragment.setArguments(args);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object o) {
			Logger.d("DDF_ " + "onPostExecute");
			// The PhoneBook task is started only for the group activity caller.
			if (who.equalsIgnoreCase("groupactivity")) {
				new PhoneBook(activity.getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}


			try {
				// The flag is set before showing so a second run started meanwhile does not show a
				// second dialog; a failed show is only logged.
				if (!mainPrefs.getBoolean("add_dialog_appeared", false)) {
					mainPrefs.edit().putBoolean("add_dialog_appeared", true).apply();
					dialogFragment.show(fragmentManager, "DFragmentAdd.TAG");
				}
            } catch (Exception e) {
                Logger.e(e.getMessage(), e.getCause());
			}

			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
            } catch (Exception e) {
                Logger.e(e.getMessage());
			}
		}

		@Override
		protected void onPreExecute() {
			Logger.d("DDF_ " + "onPreExecute");
			try {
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

			if (!prefs.getBoolean("block_outgoing_calls", false)){
				blockOutDisabled = true;
			}
		}
	}

	/**
	 * Static so tasks and static code can collapse the search without an instance; does nothing
	 * before the menu is created.
	 */
	private static void collapseSearch(){
		if (searchMenuItem != null) searchMenuItem.collapseActionView();
	}

	/**
	 * Deletes single records by id, then for each group name deletes every record whose group name
	 * matches ignoring case. Afterwards it ends selection, shows the add button, collapses search
	 * and asks the host to refresh all lists.
	 */
	private static class DeleteTask extends AsyncTask<Void, Void, Void> {

		ProgressDialog progressDialog;
		ArrayList<Long> recordIds = new ArrayList<>();
		ArrayList<String> groupNames;
		FragmentActivity activity;

		DeleteTask(ArrayList<Long> recordIds, ArrayList<String> groupIds,  FragmentActivity activity) {
			super();
			this.recordIds = recordIds;
			this.groupNames = groupIds;
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			Logger.d("DDF_ " + "doInBackground");
			if (recordIds != null && recordIds.size() > 0) {
				for (int i = recordIds.size() - 1; i >= 0; i--) {
					DBManager.getDataSource(activity.getApplicationContext()).delete(new DBRecord(recordIds.get(i)));
				}
			}
			if (groupNames != null && groupNames.size() > 0) {
				for (int i = groupNames.size() - 1; i >= 0; i--) {
					// The grouped list is reread for each group name, so records deleted in
					// earlier passes are no longer included.
					List<DBRecord> listFromGroup = readWithGroups(activity);
					ArrayList<Long> grpItems = new ArrayList<>();
					for (int j = 0; j < listFromGroup.size(); j++) {
						if (groupNames.get(i).equalsIgnoreCase(listFromGroup.get(j).getProfName())) {
							grpItems.add(listFromGroup.get(j).getId());
						}
					}

					for (int j = grpItems.size() - 1; j >= 0; j--) {
						DBManager.getDataSource(activity.getApplicationContext()).delete(new DBRecord(grpItems.get(j)));
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Logger.d("DDF_ " + "onPostExecute");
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

			if (addFab != null) addFab.show();
			collapseSearch();

			// The cast requires the host to implement AddDialogListener; nothing checks for null
			// before the call.
			Interfaces.AddDialogListener listener = (Interfaces.AddDialogListener) activity;
			listener.callbackAll();
		}

		@Override
		protected void onPreExecute() {
			Logger.d("DDF_ " + "onPreExecute");
			try {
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
	}

	/**
	 * Either list may be null or empty; the options dialog passes null group names and DeleteTask
	 * skips that part.
	 */
	public static void deleteRecords(ArrayList<Long> ids, ArrayList<String> grpNames, FragmentActivity activity){
		Logger.d("GRY_ " + "deleteGrpNamesList" + "=" + grpNames);
		new DeleteTask(ids, grpNames, activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Toggles one row, then keeps the action mode in step with the count. With a mode open, a
	 * count of 0 closes it and any other count becomes the title. Without a mode, one is started
	 * only at two or more selections, so a single selection opens none.
	 */
	private void toggleItemSelection(int pos){
		adapter.toggleSelection(pos);
		int count = adapter.getSelectedItemCount();
		Logger.d("GRY_ "+ "pos" + "=" + pos);
		Logger.d("GRY_ "+ "count" + "=" + count);
		if (actionMode != null){
			if (count == 0){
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

}
