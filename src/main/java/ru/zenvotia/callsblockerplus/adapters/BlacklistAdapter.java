/*
 * Feeds a RecyclerView with blocked-number records, drawing each one either as a single number row
 * or as a group row for a named profile, in either the incoming (Blacklist) or the outgoing
 * (BlacklistOut) fragment. getItemViewType picks the row kind. onCreateViewHolder and
 * onBindViewHolder then inflate the layout, fill the texts, schedule and blocking-method labels,
 * and attach listener objects. Those listeners call the static handle methods, which reach the
 * private notify methods; these forward to the owning fragment and then move the flip icon to the
 * selection state kept by SelectableAdapter. The shown list is filtered in place against a copy
 * taken at construction, and bound positions are mapped back to that copy so selection stays with
 * the same record. Schedule, default method and theme settings come from multiprocess shared
 * preferences.
 */
package ru.zenvotia.callsblockerplus.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.fragments.Blacklist;
import ru.zenvotia.callsblockerplus.fragments.BlacklistOut;
import ru.zenvotia.callsblockerplus.models.DBRecord;
import ru.zenvotia.callsblockerplus.ui.FlipView;
import ru.zenvotia.callsblockerplus.utils.IconLoad;
import ru.zenvotia.callsblockerplus.utils.Logger;
import ru.zenvotia.callsblockerplus.utils.Utility;

/**
 * Selection comes from SelectableAdapter through isSelected; each position that onBindViewHolder
 * hands to it or to a listener is an index into allRecords, not into the possibly filtered records
 * list.
 */
public class BlacklistAdapter extends SelectableAdapter<BlacklistAdapter.GroupAndItemViewHolder> {
    protected static final String TAG = BlacklistAdapter.class.getSimpleName();
    final Context context;
    final Fragment fragment;
    private final FragmentActivity activity;
    /**
     * When false, onBindViewHolder grays out the row texts through dimBlacklistTexts or
     * dimGroupTexts.
     */
    private final boolean dimWhenInactive;
    /**
     * Parallel arrays read from resources: a stored blocking-method value at index i is displayed
     * with the label at the same index in blockEntries.
     */
    final String[] blockValues;
    final String[] blockEntries;
    /**
     * This is the list object handed to the constructor, not a copy, so filter and clear change
     * the caller's list; swapRecords replaces the reference.
     */
    private List<DBRecord> records;
    /**
     * Copy of the constructor's items that filter searches; onBindViewHolder compares it with
     * records to tell whether the view is currently filtered.
     */
    private final ArrayList<DBRecord> allRecords;
    /**
     * A second copy of the constructor's items, returned by getArraylistOrig; nothing in this
     * class changes it after construction.
     */
    private final ArrayList<DBRecord> originalRecords;
    final MultiprocessPreferences.MultiprocessSharedPreferences prefs;
    /**
     * Maps a profile name to its member count as text for the group label; a name with no entry is
     * shown as "0".
     */
    private final Map<String, String> profileGroupCounts;
    /**
     * List views over the two arrays, so indexOf can turn a stored method value into the index of
     * its label.
     */
    private final List<String> blockValuesList;
    private final List<String> blockEntriesList;

    /**
     * Both copies are taken once here, so a list installed later by swapRecords is neither
     * searched by filter nor returned by getArraylistOrig.
     */
    public BlacklistAdapter(final FragmentActivity activity, final Context context, List<DBRecord> itemList, final Fragment fragment, final Map<String, String> profileGroupCounts, final boolean dimWhenInactive) {
        this.context = context;
        this.activity = activity;
        this.records = itemList;
        this.fragment = fragment;
        this.allRecords = new ArrayList<>();
        this.allRecords.addAll(itemList);
        this.originalRecords = new ArrayList<>();
        this.originalRecords.addAll(itemList);
        this.profileGroupCounts = profileGroupCounts;
        this.dimWhenInactive = dimWhenInactive;
        prefs = MultiprocessPreferences.getDefaultSharedPreferences(context);

        blockValues = context.getResources().getStringArray(R.array.methodblock_values_list_preference);
        blockEntries = context.getResources().getStringArray(R.array.methodblock_entry_list_preference);
        blockValuesList = Arrays.asList(blockValues);
        blockEntriesList = Arrays.asList(blockEntries);
    }

    /**
     * Grays a single row's texts and skips any null view. The method label is grayed only in the
     * incoming list, the only fragment for which onBindViewHolder shows it.
     */
    private void dimBlacklistTexts(TextView name, TextView number, TextView method, Fragment fragment) {
        if (name != null) name.setTextColor(Color.GRAY);
        if (number != null) number.setTextColor(Color.GRAY);
        if (fragment instanceof Blacklist) if (method != null) method.setTextColor(Color.GRAY);
    }

    /**
     * Group-row counterpart of dimBlacklistTexts, with the same incoming-only rule for the method
     * label.
     */
    private void dimGroupTexts(TextView groupName, TextView groupNumber, TextView groupMethod, Fragment fragment) {
        if (groupName != null) groupName.setTextColor(Color.GRAY);
        if (groupNumber != null) groupNumber.setTextColor(Color.GRAY);
        if (fragment instanceof Blacklist) if (groupMethod != null) groupMethod.setTextColor(Color.GRAY);
    }

    /**
     * Builds the overflow menu for a group row. The out menu resource is used when listType is
     * "out" (any letter case), the other one otherwise, and the block toggle item is retitled to
     * match the record's state before the popup is shown.
     */
    private void showGroupPopupMenu(final FragmentActivity activity, View view, final long recordId, final String number, final String name, final String sch, final String schFrom, final String schTill, final String profName, final boolean notBlocked, final String listType) {
        PopupMenu popup;
        popup = new PopupMenu(activity, view);
        Menu menu = popup.getMenu();
        if (listType.equalsIgnoreCase("out")) {
            popup.getMenuInflater().inflate(R.menu.menu_item_action_grp_out, menu);
        } else {
            popup.getMenuInflater().inflate(R.menu.menu_item_action_grp, menu);
        }
        MenuItem disable = menu.findItem(R.id.more_grp_mode_block);
        // A record marked not blocked is offered "enable blocking"; a blocked record is offered
        // "disable blocking".
        if (notBlocked) {
            disable.setTitle(activity.getApplicationContext().getResources().getString(R.string.enable_blocking));
        } else {
            disable.setTitle(activity.getApplicationContext().getResources().getString(R.string.disable_blocking));
        }
        // The menu listener receives the record's id, number, schedule values and profile name so
        // that the chosen action applies to this record.
        popup.setOnMenuItemClickListener(new BlacklistGroupMenuClickListener(this, activity, recordId, number, name, sch, schFrom, schTill, profName, notBlocked));
        popup.setOnDismissListener(new BlacklistPopupDismissListener());
        popup.show();
    }

    /**
     * Fills the name and number views. For a full-number record the number line is hidden when it
     * would just repeat the name, e.g. name "0551234" and number "0551234". For a prefix record
     * only the name view is used, holding the starts-with label, the stored name and an ellipsis.
     */
    private void bindNameAndNumber(Context context, TextView name, TextView number, String mainName, String mainNumber, String startsWith) {
        // this marker value means the record is a full number, otherwise it is a prefix
        if (">&&\u00e0\u00e0\u00e0\u00a3\u00a3\u00a3\u00a4\u00a4\u00a9\u00a9234pakfhhhidjalkdf".equalsIgnoreCase(startsWith)) {
            // The comparison ignores letter case, so a name that matches the number apart from
            // case also hides the number line.
            if (mainName.equalsIgnoreCase(mainNumber)) {
                number.setVisibility(View.GONE);
            } else {
                number.setVisibility(View.VISIBLE);
            }
            name.setText(mainName);
            number.setText(mainNumber);
        } else {
            number.setVisibility(View.GONE);
            name.setText(context.getResources().getString(R.string.num_starts_with) + " " + mainName + "...");
        }
    }

    /**
     * Chooses which schedule views a single row shows. showBlock false hides all of them; the
     * common schedule preference shows only the icon; a record whose schedule flag is the text
     * "true" (any case) shows the day list; any other record hides the layout and the icon.
     */
    private void bindScheduleInfo(Context context, boolean showBlock, LinearLayout scheduleLayout, TextView scheduleDays, ImageView scheduleIcon, String scheduleExist, String scheduleFrom, String scheduleTill, String number) {
        if (!showBlock) {
            scheduleIcon.setVisibility(View.GONE);
            scheduleLayout.setVisibility(View.GONE);
            scheduleDays.setVisibility(View.GONE);
        } else {
            // The common schedule preference wins over any per-number schedule, so the day list
            // stays hidden even for records that have their own schedule.
            if (prefs.getBoolean("commonsch", false)) {
                scheduleIcon.setVisibility(View.VISIBLE);
                scheduleLayout.setVisibility(View.GONE);
                scheduleDays.setVisibility(View.GONE);
            } else {
                if (scheduleExist.equalsIgnoreCase("true")) {
                    scheduleIcon.setVisibility(View.GONE);
                    scheduleLayout.setVisibility(View.VISIBLE);
                    scheduleDays.setVisibility(View.VISIBLE);

                    boolean pers_sch_day_Mon, pers_sch_day_Tue, pers_sch_day_Wed, pers_sch_day_Thu,
                            pers_sch_day_Fri, pers_sch_day_Sat, pers_sch_day_Sun, pers_sch_everyday;
                    pers_sch_day_Mon = false;
                    pers_sch_day_Tue = false;
                    pers_sch_day_Wed = false;
                    pers_sch_day_Thu = false;
                    pers_sch_day_Fri = false;
                    pers_sch_day_Sat = false;
                    pers_sch_day_Sun = false;
                    pers_sch_everyday = false;

                    // Each day key is a fixed prefix plus the record's number. A missing key
                    // counts as selected for Monday to Saturday and unselected for Sunday, so a
                    // number with no stored days shows the six Monday-to-Saturday labels, not the
                    // everyday label.
                    String daysOfWeek = "";
                    if (prefs.getBoolean("pers_sch_day_Mo_" + number, true)) {
                        pers_sch_day_Mon = true;
                        // Each label is appended after a space, so the text starts with a space:
                        // with only Monday and Friday set it becomes a space, the Monday label, a
                        // space and the Friday label.
                        daysOfWeek = daysOfWeek + " " + context.getResources().getString(R.string.mo);
                    }
                    if (prefs.getBoolean("pers_sch_day_Tu_" + number, true)) {
                        pers_sch_day_Tue = true;
                        daysOfWeek = daysOfWeek + " " + context.getResources().getString(R.string.tu);
                    }
                    if (prefs.getBoolean("pers_sch_day_We_" + number, true)) {
                        pers_sch_day_Wed = true;
                        daysOfWeek = daysOfWeek + " " + context.getResources().getString(R.string.we);
                    }
                    if (prefs.getBoolean("pers_sch_day_Th_" + number, true)) {
                        pers_sch_day_Thu = true;
                        daysOfWeek = daysOfWeek + " " + context.getResources().getString(R.string.th);
                    }
                    if (prefs.getBoolean("pers_sch_day_Fr_" + number, true)) {
                        pers_sch_day_Fri = true;
                        daysOfWeek = daysOfWeek + " " + context.getResources().getString(R.string.fr);
                    }
                    if (prefs.getBoolean("pers_sch_day_Sa_" + number, true)) {
                        pers_sch_day_Sat = true;
                        daysOfWeek = daysOfWeek + " " + context.getResources().getString(R.string.sa);
                    }
                    if (prefs.getBoolean("pers_sch_day_Su_" + number, false)) {
                        pers_sch_day_Sun = true;
                        daysOfWeek = daysOfWeek + " " + context.getResources().getString(R.string.su);
                    }

                    // The single everyday label replaces the list only when all seven days are
                    // set, Sunday included.
                    if (pers_sch_day_Mon && pers_sch_day_Tue && pers_sch_day_Wed && pers_sch_day_Thu &&
                            pers_sch_day_Fri && pers_sch_day_Sat && pers_sch_day_Sun) {
                        pers_sch_everyday = true;
                    }

                    if (!pers_sch_everyday) {
                        scheduleDays.setText(daysOfWeek);
                    } else {
                        scheduleDays.setText(context.getResources().getString(R.string.everyday));
                    }
                } else {
                    // A record without its own schedule shows neither the day layout nor the
                    // common-schedule icon.
                    scheduleLayout.setVisibility(View.GONE);
                    scheduleIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Group-row version of bindScheduleInfo with the same branches, preference keys and defaults,
     * keyed by the group record's number.
     */
    private void bindScheduleInfoOut(Context context, boolean showBlock, LinearLayout scheduleLayout, TextView scheduleDays, ImageView scheduleIcon, String scheduleExist, String scheduleFrom, String scheduleTill, String number) {
        if (!showBlock) {
            scheduleIcon.setVisibility(View.GONE);
            scheduleLayout.setVisibility(View.GONE);
            scheduleDays.setVisibility(View.GONE);
        } else {
            // Here too the common schedule preference hides the per-group day list and shows only
            // the icon.
            if (prefs.getBoolean("commonsch", false)) {
                scheduleIcon.setVisibility(View.VISIBLE);
                scheduleLayout.setVisibility(View.GONE);
                scheduleDays.setVisibility(View.GONE);
            } else {
                if (scheduleExist.equalsIgnoreCase("true")) {
                    scheduleIcon.setVisibility(View.GONE);
                    scheduleLayout.setVisibility(View.VISIBLE);
                    scheduleDays.setVisibility(View.VISIBLE);

                    boolean pers_sch_day_Mon, pers_sch_day_Tue, pers_sch_day_Wed, pers_sch_day_Thu,
                            pers_sch_day_Fri, pers_sch_day_Sat, pers_sch_day_Sun, pers_sch_everyday;
                    pers_sch_day_Mon = false;
                    pers_sch_day_Tue = false;
                    pers_sch_day_Wed = false;
                    pers_sch_day_Thu = false;
                    pers_sch_day_Fri = false;
                    pers_sch_day_Sat = false;
                    pers_sch_day_Sun = false;
                    pers_sch_everyday = false;

                    String daysOfWeek = "";
                    // As for single rows, a missing key selects Monday to Saturday and leaves
                    // Sunday unselected.
                    if (prefs.getBoolean("pers_sch_day_Mo_" + number, true)) {
                        pers_sch_day_Mon = true;
                        daysOfWeek = daysOfWeek + " " + context.getResources().getString(R.string.mo);
                    }
                    if (prefs.getBoolean("pers_sch_day_Tu_" + number, true)) {
                        pers_sch_day_Tue = true;
                        daysOfWeek = daysOfWeek + " " + context.getResources().getString(R.string.tu);
                    }
                    if (prefs.getBoolean("pers_sch_day_We_" + number, true)) {
                        pers_sch_day_Wed = true;
                        daysOfWeek = daysOfWeek + " " + context.getResources().getString(R.string.we);
                    }
                    if (prefs.getBoolean("pers_sch_day_Th_" + number, true)) {
                        pers_sch_day_Thu = true;
                        daysOfWeek = daysOfWeek + " " + context.getResources().getString(R.string.th);
                    }
                    if (prefs.getBoolean("pers_sch_day_Fr_" + number, true)) {
                        pers_sch_day_Fri = true;
                        daysOfWeek = daysOfWeek + " " + context.getResources().getString(R.string.fr);
                    }
                    if (prefs.getBoolean("pers_sch_day_Sa_" + number, true)) {
                        pers_sch_day_Sat = true;
                        daysOfWeek = daysOfWeek + " " + context.getResources().getString(R.string.sa);
                    }
                    if (prefs.getBoolean("pers_sch_day_Su_" + number, false)) {
                        pers_sch_day_Sun = true;
                        daysOfWeek = daysOfWeek + " " + context.getResources().getString(R.string.su);
                    }

                    // All seven days set gives the everyday label; any gap gives the
                    // space-separated list built above.
                    if (pers_sch_day_Mon && pers_sch_day_Tue && pers_sch_day_Wed && pers_sch_day_Thu &&
                            pers_sch_day_Fri && pers_sch_day_Sat && pers_sch_day_Sun) {
                        pers_sch_everyday = true;
                    }

                    if (!pers_sch_everyday) {
                        scheduleDays.setText(daysOfWeek);
                    } else {
                        scheduleDays.setText(context.getResources().getString(R.string.everyday));
                    }
                } else {
                    scheduleLayout.setVisibility(View.GONE);
                    scheduleIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Static entry points used by the listener objects built in onBindViewHolder; each forwards to
     * the matching private notify method of the given adapter.
     */
    public static void handleItemClick(BlacklistAdapter adapter, int position, long id, String number, String name, String sch, String schFrom, String schTill, boolean notBlocked, GroupAndItemViewHolder holder, View view) {
        adapter.notifyItemClick(position, id, number, name, sch, schFrom, schTill, notBlocked, holder, view);
    }

    /**
     * An icon tap reaches the fragment with its flip argument set to true, while a row tap passes
     * false.
     */
    public static void handleItemClickFlip(BlacklistAdapter adapter, int position, long id, String number, String name, String sch, String schFrom, String schTill, boolean notBlocked, GroupAndItemViewHolder holder, View view) {
        adapter.notifyItemClickFlip(position, id, number, name, sch, schFrom, schTill, notBlocked, holder, view);
    }

    /**
     * Passes back whatever notifyItemLongClick returns, which is false.
     */
    public static boolean handleItemLongClick(BlacklistAdapter adapter, int position, View view) {
        return adapter.notifyItemLongClick(position, view);
    }

    /**
     * A row tap first runs the fragment callback with flip false, then updates the icon. Outside
     * action mode the icon returns to its front face without animation; in action mode it animates
     * to the selection of position, read after the callback has run.
     */
    private void notifyItemClick(int position, long id, String number, String name, String sch, String schFrom, String schTill, boolean notBlocked, GroupAndItemViewHolder holder, View view) {
        if (fragment != null && fragment instanceof Blacklist) {
            ((Blacklist) fragment).onListItemClickCustom(view, position, id, number, name, false, sch, schFrom, schTill, notBlocked);
            if (!Blacklist.getActionMode()) {
                holder.iconFlip.flipSilently(false);
            } else {
                holder.iconFlip.flip(isSelected(position));
            }
        }
        if (fragment != null && fragment instanceof BlacklistOut) {
            ((BlacklistOut) fragment).onListItemClickCustom(view, position, id, number, name, false, sch, schFrom, schTill, notBlocked);
            if (!BlacklistOut.getActionMode()) {
                holder.iconFlip.flipSilently(false);
            } else {
                holder.iconFlip.flip(isSelected(position));
            }
        }
    }

    /**
     * An icon tap sends flip true to the fragment and always animates the icon to the selection
     * state, without the action-mode check that notifyItemClick makes.
     */
    private void notifyItemClickFlip(int position, long id, String number, String name, String sch, String schFrom, String schTill, boolean notBlocked, GroupAndItemViewHolder holder, View view) {
        if (fragment != null && fragment instanceof Blacklist) {
            ((Blacklist) fragment).onListItemClickCustom(view, position, id, number, name, true, sch, schFrom, schTill, notBlocked);
            holder.iconFlip.flip(isSelected(position));
        }
        if (fragment != null && fragment instanceof BlacklistOut) {
            ((BlacklistOut) fragment).onListItemClickCustom(view, position, id, number, name, true, sch, schFrom, schTill, notBlocked);
            holder.iconFlip.flip(isSelected(position));
        }
    }

    /**
     * Forwards a long press to whichever list fragment owns the adapter and returns false.
     */
    private boolean notifyItemLongClick(int position, View view) {
        if (fragment != null && fragment instanceof Blacklist) {
            ((Blacklist) fragment).onLongListItemClickCustom(position);
        }
        if (fragment != null && fragment instanceof BlacklistOut) {
            ((BlacklistOut) fragment).onLongListItemClickCustom(position);
        }
        return false;
    }

    public static void dismissPopupMenu(PopupMenu p) {
        ignoreMenu(p);
    }

    /**
     * Opens the personal schedule screen only from the incoming list, passing an empty profile
     * argument and "Blacklist" as the caller tag.
     */
    private void openSchedule(long id, String number, String name, String sch, String schFrom, String schTill, View view) {
        if (fragment instanceof Blacklist)
            Utility.openPersonalSchedule(activity, id, number, name, sch, schFrom, schTill, "", "Blacklist");
    }

    /**
     * Static bridge so the schedule listener can reach the private openSchedule.
     */
    public static void openScheduleStatic(BlacklistAdapter adapter, long id, String number, String name, String sch, String schFrom, String schTill, View view) {
        adapter.openSchedule(id, number, name, sch, schFrom, schTill, view);
    }

    private static void ignoreMenu(PopupMenu p) {
    }

    /**
     * Empties the shown list in place and returns that same list object, so the caller gets an
     * empty list back. Because records is the constructor's list, the caller's list is emptied as
     * well.
     */
    public List<DBRecord> clear() {
        final List<DBRecord> dbRecordsTmp = records;
        records.clear();
        if (dbRecordsTmp != null) {
            notifyDataSetChanged();
        }
        return dbRecordsTmp;
    }

    /**
     * Rebuilds records from allRecords in place. The query is lowercased with the default locale,
     * and an empty query restores every record. A group record matches on its profile name only, a
     * single record on its name or number, each as a substring; e.g. query "55" keeps a single
     * record with number "0551234" and a group named "Team 55".
     */
    public void filter(String query) {
        query = query.toLowerCase(Locale.getDefault());
        records.clear();
        if (query.length() == 0) {
            records.addAll(allRecords);
        } else {
            for (DBRecord dbRecord : allRecords) {
                // Lowercasing does not change whether a string is empty, so this only separates
                // group records from single ones, the same test that getItemViewType uses.
                if (!dbRecord.getProfName().toLowerCase(Locale.getDefault()).equalsIgnoreCase("")) {
                    if (dbRecord.getProfName().toLowerCase(Locale.getDefault()).contains(query)) {
                        records.add(dbRecord);
                    }
                } else {
                    if (dbRecord.getName().toLowerCase(Locale.getDefault()).contains(query)
                            || dbRecord.getNumber().toLowerCase(Locale.getDefault()).contains(query)) {
                        records.add(dbRecord);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the field itself rather than a copy.
     */
    public ArrayList<DBRecord> getArraylistOrig() {
        return originalRecords;
    }

    /**
     * A group row tap forwards to the fragment with flip false; unlike notifyItemClick, the group
     * icon is not updated here.
     */
    private void notifyGroupClick(final String profName, final int position, long id, final String sch, final String schFrom, final String schTill, final String number, final boolean notBlocked, View view) {
        if (fragment != null && fragment instanceof Blacklist) {
            ((Blacklist) fragment).onListItemClickCustomGroup(profName, position, id, sch, schFrom, schTill, number, false, notBlocked);
        }
        if (fragment != null && fragment instanceof BlacklistOut) {
            ((BlacklistOut) fragment).onListItemClickCustomGroup(profName, position, id, sch, schFrom, schTill, number, false, notBlocked);
        }
    }

    /**
     * A group icon tap sends flip true to the fragment, then animates the icon to the selection of
     * position.
     */
    private void notifyGroupClickFlip(final String profName, final int position, long id, final String sch, final String schFrom, final String schTill, final String number, final boolean notBlocked, GroupAndItemViewHolder holder, View view) {
        if (fragment != null && fragment instanceof Blacklist) {
            ((Blacklist) fragment).onListItemClickCustomGroup(profName, position, id, sch, schFrom, schTill, number, true, notBlocked);
            holder.groupIconFlip.flip(isSelected(position));
        }
        if (fragment != null && fragment instanceof BlacklistOut) {
            ((BlacklistOut) fragment).onListItemClickCustomGroup(profName, position, id, sch, schFrom, schTill, number, true, notBlocked);
            holder.groupIconFlip.flip(isSelected(position));
        }
    }

    /**
     * Forwards a group long press to the owning fragment and returns false.
     */
    private boolean notifyGroupLongClick(int position, View view) {
        if (fragment != null && fragment instanceof Blacklist) {
            ((Blacklist) fragment).onLongListItemClickCustomGroup(position);
        }
        if (fragment != null && fragment instanceof BlacklistOut) {
            ((BlacklistOut) fragment).onLongListItemClickCustomGroup(position);
        }
        return false;
    }

    /**
     * listType stays "in" unless the fragment is the outgoing list. The name argument passed on is
     * empty for group menus.
     */
    private void showGroupMenu(long id, String number, String sch, String schFrom, String schTill, String profName, boolean notBlocked, View view) {
        String listType = "in";
        if (fragment != null && fragment instanceof Blacklist) {
            listType = "in";
        }
        if (fragment != null && fragment instanceof BlacklistOut) {
            listType = "out";
        }
        showGroupPopupMenu(activity, view, id, number, "", sch, schFrom, schTill, profName, notBlocked, listType);
    }

    /**
     * Static bridges from the group listener objects to the private group notify methods.
     */
    public static void handleGroupClick(BlacklistAdapter adapter, String profileName, int position, long id, String sch, String schFrom, String schTill, String number, boolean notBlocked, View view) {
        adapter.notifyGroupClick(profileName, position, id, sch, schFrom, schTill, number, notBlocked, view);
    }

    public static void handleGroupClickFlip(BlacklistAdapter adapter, String profileName, int position, long id, String sch, String schFrom, String schTill, String number, boolean notBlocked, GroupAndItemViewHolder holder, View view) {
        adapter.notifyGroupClickFlip(profileName, position, id, sch, schFrom, schTill, number, notBlocked, holder, view);
    }

    public static boolean handleGroupLongClick(BlacklistAdapter adapter, int position, View view) {
        return adapter.notifyGroupLongClick(position, view);
    }

    /**
     * Entry point for a group row's more button; it opens the popup through showGroupMenu.
     */
    public static void showRecordMenu(BlacklistAdapter adapter, long id, String number, String sch, String schFrom, String schTill, String profName, boolean notBlocked, View view) {
        adapter.showGroupMenu(id, number, sch, schFrom, schTill, profName, notBlocked, view);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view shows no rows.
        return records == null ? 0 : records.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a group row (non-empty profile name) and 0 is a single number row;
        // onCreateViewHolder and the ViewHolder constructor use the same codes.
        DBRecord record = records.get(position);
        return !(record.getProfName().equalsIgnoreCase("")) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(final GroupAndItemViewHolder holder, int position) {
        // Type 0 and any value other than 1 go to the default branch, which binds a single row.
        final int itemType = holder.getItemViewType();
        switch (itemType) {
            default: {
                // The record is read using the holder's adapter position within the shown list.
                position = holder.getAdapterPosition();
                final DBRecord record = records.get(position);
                // When the list is filtered, position is remapped to the record's index in
                // allRecords, so selection and callbacks refer to the unfiltered list; e.g.
                // allRecords [A, B, C] filtered to [C] maps position 0 to 2.
                if (!allRecords.equals(records)) {
                    position = allRecords.indexOf(records.get(position));
                }
                final String number = record.getNumber();
                final String name = record.getName();
                final long id = record.getId();
                final String startsWith = record.getSrt();
                final String sch = record.getSch();
                final String schFrom = record.getSchFrom();
                final String schTill = record.getSchTill();
                // A Res1 value of "1" marks a record whose blocking is switched off; it drives the
                // strike-through and the not-blocked badge below.
                final boolean notBlocked = record.getRes1().equalsIgnoreCase("1");

                if (fragment instanceof Blacklist) {
                    prefs.getBoolean("blockall_out", false);
                }
                if (fragment instanceof BlacklistOut) {
                    prefs.getBoolean("blockall_in", false);
                }

                // The indicator is hidden on every bind.
                holder.indicator.setVisibility(View.GONE);

                if (fragment instanceof Blacklist) {
                    holder.method.setVisibility(View.VISIBLE);

                    // Res2 holds the stored method value; a blank value is treated as "reject" and
                    // then looked up like any other value.
                    String tmpMethod = record.getRes2().trim();
                    if (tmpMethod.equalsIgnoreCase("")) {
                        tmpMethod = "reject";
                    }

                    String tmpMethodEntyStr = "";
                    try {
                        // indexOf gives -1 for a value that is not in the array, and get(-1)
                        // throws, so the exception is logged and the label stays empty.
                        tmpMethodEntyStr = blockEntriesList.get(blockValuesList.indexOf(tmpMethod));
                    } catch (Exception ex) {
                        Logger.e(ex.getMessage());
                    }
                    holder.method.setText(tmpMethodEntyStr);
                }

                // Loads the row icon on the shared AsyncTask thread pool, so several rows can load
                // at once instead of queuing on the serial default executor.
                IconLoad load = new IconLoad(context, number, startsWith, holder.frontImage);
                load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                bindNameAndNumber(context, holder.name, holder.number, name, number, startsWith);

                // Both branches set or clear the flag explicitly because a recycled view keeps the
                // paint flags left by its previous record.
                if (notBlocked) {
                    holder.name.setPaintFlags(holder.name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.number.setPaintFlags(holder.number.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.notBlocked.setVisibility(View.VISIBLE);
                } else {
                    holder.name.setPaintFlags(holder.name.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.number.setPaintFlags(holder.number.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.notBlocked.setVisibility(View.GONE);
                }

                // show the selection state on the icon
                holder.iconFlip.flipSilently(isSelected(position));

                // Attach item click listeners
                holder.iconFlip.setOnClickListener(new ItemFlipClickListener(this, position, id, number, name, sch, schFrom, schTill, notBlocked, holder));
                // Each bind installs new listener objects holding this record's values and the
                // remapped position, so a recycled view does not act on its previous record.
                holder.row.setOnClickListener(new ItemRowClickListener(this, position, id, number, name, sch, schFrom, schTill, notBlocked, holder));
                holder.row.setOnLongClickListener(new ItemRowLongClickListener(this, position));
                // The schedule tap goes through openScheduleStatic, and only the incoming list
                // responds to it.
                holder.schedule.setOnClickListener(new ItemScheduleClickListener(this, id, number, name, sch, schFrom, schTill));

                // schedule info is shown on incoming only
                boolean showBlock = !(fragment instanceof BlacklistOut);
                // The outgoing list passes showBlock false, which hides every schedule view.
                bindScheduleInfo(context, showBlock, holder.schedule, holder.scheduleDays, holder.scheduleIcon, sch, schFrom, schTill, number);

                // dim some element's color
                if (!dimWhenInactive) {
                    dimBlacklistTexts(holder.name, holder.number, holder.method, fragment);
                }
                break;
            }
            case 1: {
                position = holder.getAdapterPosition();
                final DBRecord record = records.get(position);
                if (!allRecords.equals(records)) {
                    position = allRecords.indexOf(records.get(position));
                }

                final String profName = record.getProfName();
                final String number = record.getNumber();
                final long id = record.getId();
                final String sch = record.getSch();
                final String schFrom = record.getSchFrom();
                final String schTill = record.getSchTill();
                final boolean notBlocked = record.getRes1().equalsIgnoreCase("1");

                // select current blocking method for a group
                if (fragment instanceof Blacklist) {
                    holder.groupMethod.setVisibility(View.VISIBLE);
                    // Trimmed as on a single row; an unknown value is logged and leaves the label
                    // empty.
                    String tmpGrpMethod = record.getRes2().trim();

                    Logger.d("HUN_ method_callblock=" + tmpGrpMethod + "  number_grp=" + number + "");
                    // A group with no stored method shows the default method preference ("reject"
                    // if unset), looked up through the same parallel arrays.
                    if (!tmpGrpMethod.equalsIgnoreCase("")) {
                        String tmpGrpMethodEntyStr = "";
                        try {
                            tmpGrpMethodEntyStr = blockEntriesList.get(blockValuesList.indexOf(tmpGrpMethod));
                        } catch (Exception ex) {
                            Logger.e(ex.getMessage());
                        }
                        holder.groupMethod.setText(tmpGrpMethodEntyStr);
                    } else {
                        // fall back to the default blocking method
                        holder.groupMethod.setText(blockEntriesList.get(blockValuesList.indexOf(prefs.getString("methodblock_preference", "reject"))));
                    }
                } else {
                    // The outgoing list hides the group's method label.
                    holder.groupMethod.setVisibility(View.GONE);
                }

                // set the total number of records in the current group
                String groupInfo = context.getResources().getString(R.string.group);
                // The label becomes the group string followed by the count in parentheses, e.g. "
                // (3)" for a map entry "3"; a profile missing from the map gives " (0)".
                String totalNumberInGroup = "0";
                try {
                    totalNumberInGroup = profileGroupCounts.get(profName) == null ? "0" : profileGroupCounts.get(profName);
                    groupInfo = groupInfo + " (" + totalNumberInGroup + ")";
                } catch (Exception ex) {
                    Logger.e("EFG_ " + ex.getMessage());
                }

                holder.groupName.setText(profName);
                holder.groupNumber.setText(groupInfo);

                // Only the group name is struck through; the count line is left as it is.
                if (notBlocked) {
                    holder.groupName.setPaintFlags(holder.groupName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.groupNotBlocked.setVisibility(View.VISIBLE);
                } else {
                    holder.groupName.setPaintFlags(holder.groupName.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.groupNotBlocked.setVisibility(View.GONE);
                }

                // show the selection state on the icon
                holder.groupIconFlip.flipSilently(isSelected(position));

                // Attach item click listeners
                holder.groupRow.setOnClickListener(new GroupClickListener(this, profName, position, id, sch, schFrom, schTill, number, notBlocked));
                // The icon listener receives the holder so it can animate the icon; the row
                // listener above does not, since a group row tap leaves the icon alone.
                holder.groupIconFlip.setOnClickListener(new GroupFlipClickListener(this, profName, position, id, sch, schFrom, schTill, number, notBlocked, holder));
                // Long presses on group rows report the remapped position, like single rows.
                holder.groupRow.setOnLongClickListener(new BlacklistGroupRowLongClickListener(this, position));

                // schedule info is shown on incoming only
                boolean showBlock = !(fragment instanceof BlacklistOut);
                // Group rows use bindScheduleInfoOut, keyed by the group record's number.
                bindScheduleInfoOut(context, showBlock, holder.groupSchedule, holder.groupScheduleDays, holder.groupScheduleIcon, sch, schFrom, schTill, number);

                // The more button opens the group popup menu for this record.
                holder.groupMoreButton.setOnClickListener(new GroupMoreClickListener(this, id, number, sch, schFrom, schTill, profName, notBlocked));

                // The group schedule passes the profile name both as the name and as the profile
                // argument and tags the call "BlacklistAdapter"; as for single rows, only the
                // incoming list opens it.
                holder.groupSchedule.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (fragment instanceof Blacklist) {
                                    Utility.openPersonalSchedule(activity, id, number, profName, sch, schFrom, schTill, profName, "BlacklistAdapter");
                                }
                            }
                        }
                );

                // dim some element's color
                if (!dimWhenInactive) {
                    // dimGroupTexts grays the group name, count and, in the incoming list, the
                    // method label.
                    dimGroupTexts(holder.groupName, holder.groupNumber, holder.groupMethod, fragment);
                }
                break;
            }
        }
    }

    @Override
    @NonNull
    public GroupAndItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;
        GroupAndItemViewHolder viewHolder;
        switch (viewType) {
            case 0:
                if (fragment instanceof BlacklistOut) {
                    v = inflater.inflate(R.layout.blacklist_row_out, parent, false);
                    viewHolder = new GroupAndItemViewHolder(v, viewType);
                } else {
                    v = inflater.inflate(R.layout.blacklist_row, parent, false);
                    viewHolder = new GroupAndItemViewHolder(v, viewType);
                }
                break;
            case 1:
                v = inflater.inflate(R.layout.blacklist_row_group, parent, false);
                viewHolder = new GroupAndItemViewHolder(v, viewType);
                break;
            // Any other type is inflated like type 0, though the ViewHolder constructor then binds
            // none of its views.
            default:
                if (fragment instanceof BlacklistOut) {
                    v = inflater.inflate(R.layout.blacklist_row_out, parent, false);
                    viewHolder = new GroupAndItemViewHolder(v, viewType);
                } else {
                    v = inflater.inflate(R.layout.blacklist_row, parent, false);
                    viewHolder = new GroupAndItemViewHolder(v, viewType);
                }
                break;
        }

        return viewHolder;
    }

    /**
     * Replaces the list of records shown by the adapter.
     *
     * @param dbRecords the new list of records
     * @return the old list, or null if the same list was passed
     */
    public List<DBRecord> swapRecords(final List<DBRecord> dbRecords) {
        // Only records is replaced; allRecords and originalRecords keep the constructor's items,
        // so a later filter call searches those.
        if (records == dbRecords) {
            return null;
        }
        final List<DBRecord> oldRecord = records;
        this.records = dbRecords;
        // A null new list skips notifyDataSetChanged; getItemCount then reports 0.
        if (records != null) {
            this.notifyDataSetChanged();
        }
        return oldRecord;
    }

    /**
     * An inner (non-static) class, so it can read the adapter's prefs for the theme. One class
     * serves both row kinds: the constructor binds only the views of its viewType and leaves the
     * other kind's fields null, so each field may be used only from the matching branch of
     * onBindViewHolder.
     */
    class GroupAndItemViewHolder extends RecyclerView.ViewHolder {
        LinearLayout row;
        LinearLayout groupRow;
        CardView card;
        CardView groupCard;

        protected TextView name;
        protected TextView number;
        TextView scheduleDays;
        TextView method;
        ImageView scheduleIcon;
        FlipView iconFlip;
        LinearLayout schedule;
        AppCompatImageView indicator;
        TextView notBlocked;

        TextView groupName;
        TextView groupNumber;
        TextView groupScheduleDays;
        TextView groupMethod;
        ImageView groupScheduleIcon;
        FlipView groupIconFlip;
        AppCompatImageView frontImage;
        LinearLayout groupSchedule;
        AppCompatImageView groupMoreButton;
        TextView groupNotBlocked;

        GroupAndItemViewHolder(final View v, final int viewType) {
            super(v);
            switch (viewType) {
                case 0:
                    card = v.findViewById(R.id.ly_root);
                    row = v.findViewById(R.id.rl_row);
                    name = v.findViewById(R.id.name);
                    number = v.findViewById(R.id.number);
                    iconFlip = v.findViewById(R.id.contact_icon_flip);
                    frontImage = v.findViewById(R.id.imageview_front);
                    schedule = v.findViewById(R.id.sch_ll);
                    scheduleDays = v.findViewById(R.id.sch_days);
                    scheduleIcon = v.findViewById(R.id.sch_icon);
                    notBlocked = v.findViewById(R.id.not_blocked);
                    indicator = v.findViewById(R.id.ind);
                    method = v.findViewById(R.id.method_callblock);
                    break;
                case 1:
                    groupCard = v.findViewById(R.id.ly_root_grp);
                    groupRow = v.findViewById(R.id.rl_row_grp);
                    groupName = v.findViewById(R.id.name_grp);
                    groupNumber = v.findViewById(R.id.number_grp);
                    groupIconFlip = v.findViewById(R.id.contact_icon_flip_grp);
                    // Group rows also look up frontImage by the same id as single rows.
                    frontImage = v.findViewById(R.id.imageview_front);
                    groupSchedule = v.findViewById(R.id.sch_ll_grp);
                    groupScheduleDays = v.findViewById(R.id.sch_days_grp);
                    groupScheduleIcon = v.findViewById(R.id.sch_icon_grp);
                    groupMoreButton = v.findViewById(R.id.more_grp);
                    // A missing theme value counts as the dark theme, which gets the white more
                    // icon; any other theme gets the black one.
                    if (prefs.getString("app_theme", "dark_theme").equalsIgnoreCase("dark_theme")) {
                        groupMoreButton.setImageResource(R.drawable.ic_more_vert_white_24dp);
                    } else {
                        groupMoreButton.setImageResource(R.drawable.ic_more_vert_black_48px);
                    }
                    groupNotBlocked = v.findViewById(R.id.not_blocked_grp);
                    groupMethod = v.findViewById(R.id.method_callblock_grp);
                    break;
            }
        }
    }
}
