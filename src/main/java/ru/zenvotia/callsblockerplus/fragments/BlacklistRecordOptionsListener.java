/*
 * Carries out the choice a user makes in one blacklist record's options dialog: delete, disable or
 * enable, call, text, schedule, move to a group, or add. The builder of the dialog passes in the
 * shown labels as options, each option's label, and the record's data. onClick compares the tapped
 * index with each label's position to pick a branch. Most branches rely on static state in
 * Blacklist (hostActivity, prefs, multiPrefs, mainFab) and on the fragment's appContext and
 * profileNames, so all of these must be set before a tap arrives. A move opens a second picker,
 * whose BlacklistMoveToGroupListener calls back into moveRecordToGroup.
 */
package ru.zenvotia.callsblockerplus.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import ru.zenvotia.callsblockerplus.Interfaces;
import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.models.DBRecord;
import ru.zenvotia.callsblockerplus.utils.Logger;
import ru.zenvotia.callsblockerplus.utils.Utility;

/**
 * Handles a tap in a record's options dialog. Each branch matches the tapped position against
 * indexOf of an option label, so labels must be distinct entries of options. A label missing
 * from the list gives -1, which no tap index equals, so that branch is never taken.
 */
class BlacklistRecordOptionsListener implements DialogInterface.OnClickListener {
    /**
     * Every branch uses this fragment's appContext, profileNames, refreshList or activity.
     */
    final Blacklist blacklist;
    /**
     * Each field ending in Option is a label expected in options, and its position there is the
     * tap index that selects its branch.
     */
    final String addOption;
    final String callOption;
    final String deleteOption;
    /**
     * This flag is passed unchanged to onDisableBlocking for both the disable option and the
     * enable option.
     */
    final boolean isDisabled;
    final String disableOption;
    final String enableOption;
    final String moveOption;
    /**
     * The number serves as the dialled number, the SMS address, the schedule key and the number of
     * an added record.
     */
    final String number;
    /**
     * The list is kept by reference, so changing it after construction changes which branch a
     * given tap index selects.
     */
    final ArrayList options;
    /**
     * timeFrom, scheduleOnOff and timeTill are only passed on to openPersonalSchedule.
     */
    final String timeFrom;
    final String name;
    final String scheduleOnOff;
    final String timeTill;
    final String scheduleOption;
    /**
     * The delete, disable or enable, schedule and move branches all act on this id.
     */
    final long recordId;
    final String smsOption;

    /**
     * The constructor only stores its arguments. Matching labels to tap positions happens later,
     * in onClick.
     */
    BlacklistRecordOptionsListener(Blacklist blacklist, ArrayList options, String deleteOption, long recordId, String disableOption, String enableOption, boolean isDisabled, String callOption, String number, String smsOption, String scheduleOption, String name, String scheduleOnOff, String timeFrom, String timeTill, String moveOption, String addOption) {
        this.blacklist = blacklist;
        this.options = options;
        this.deleteOption = deleteOption;
        this.recordId = recordId;
        this.disableOption = disableOption;
        this.enableOption = enableOption;
        this.isDisabled = isDisabled;
        this.callOption = callOption;
        this.number = number;
        this.smsOption = smsOption;
        this.scheduleOption = scheduleOption;
        this.name = name;
        this.scheduleOnOff = scheduleOnOff;
        this.timeFrom = timeFrom;
        this.timeTill = timeTill;
        this.moveOption = moveOption;
        this.addOption = addOption;
    }

    /**
     * Static bridge that lets BlacklistMoveToGroupListener reach the private moveRecordToGroup.
     */
    public static void handleGroupSelected(BlacklistRecordOptionsListener listener, String[] groupNames, long recordId, DialogInterface dialogInterface, int i) {
        // i is the picker's item index, forwarded without a range check.
        listener.moveRecordToGroup(groupNames, recordId, dialogInterface, i);
    }

    // Moves the record to the chosen group, taking over that group's settings
    private void moveRecordToGroup(String[] groupNames, long recordId, DialogInterface dialogInterface, int i) {
        // An empty group list or a missing record makes get(0) throw, and that failure ends up in
        // the catch below.
        try {
            // With groups {"Work", "Home"}, a tap on the second item gives i = 1 and groupName
            // "Home". An index outside the array throws into the catch below.
            String groupName = groupNames[i];
            // Only the group's first record is used below, as the template for the moved record.
            List<DBRecord> groupRecords = DBManager.getDataSource(this.blacklist.appContext).readByGrpName(groupName);
            // The first entry of this list is taken as the record being moved.
            List<DBRecord> records = DBManager.getDataSource(this.blacklist.appContext).readByCertainId(recordId);
            // The number and the name stay those of the moved record, not the group's.
            String number = records.get(0).getNumber();
            String name = records.get(0).getName();
            // Only id, number, name and srt come from the record itself. Every other field comes
            // from the group's first record, and the chosen group name is stored with it.
            DBManager.getDataSource(this.blacklist.appContext).update(new DBRecord(recordId, number, name, groupRecords.get(0).getMode(), groupRecords.get(0).getDateTime(), records.get(0).getSrt(), groupRecords.get(0).getSch(), groupRecords.get(0).getSchFrom(), groupRecords.get(0).getSchTill(), groupRecords.get(0).getTypeList(), groupRecords.get(0).getAuto(), groupRecords.get(0).getAutoSmsCall(), groupRecords.get(0).getAutoSmsSms(), groupName, groupRecords.get(0).getRes1(), groupRecords.get(0).getRes2(), groupRecords.get(0).getRes3(), groupRecords.get(0).getVis()));
            Utility.setSchPersGroupByDays(this.blacklist.appContext, number, groupRecords.get(0).getNumber());
            // The list is reloaded so the record appears under its new group.
            this.blacklist.refreshList();
            // This is reached only when every step above succeeded, so after a failure the picker
            // stays open and the fab stays as it was.
            dialogInterface.dismiss();
            // The static fab may be null, and it is shown again only after a successful move.
            FloatingActionButton fab = Blacklist.mainFab;
            if (fab != null) {
                fab.show();
            }
        } catch (Exception e) {
            // A failure can come after the update has been written, for example in
            // setSchPersGroupByDays, so the record may already be moved when the error toast
            // appears.
            Logger.e(e.getMessage());
            // The toast has its own guard because showing it can fail too, for example when
            // getActivity() returns null. Such a failure is only logged.
            try {
                // This uses the fragment's activity, while most other branches use
                // Blacklist.hostActivity.
                Toast.makeText(this.blacklist.getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            } catch (Exception e2) {
                Logger.e("LLK_ " + e2.getMessage());
            }
        }
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        // Deletes only this record's id.
        if (i == this.options.indexOf(this.deleteOption)) {
            // deleteRecords takes a list of Long ids, and here the list holds just this one
            // record.
            ArrayList arrayList = new ArrayList();
            arrayList.add(Long.valueOf(this.recordId));
            Blacklist.deleteRecords(arrayList, null);
        } else if (i != this.options.indexOf(this.disableOption) && i != this.options.indexOf(this.enableOption)) {
            // Each label's index is looked up again on every tap, and the chain stops at the first
            // label that matches.
            if (i == this.options.indexOf(this.callOption)) {
                try {
                    // For "*#21#", replaceAll gives "*%2321%23", so the URI becomes tel:*%2321%23.
                    String dialNumber = this.number;
                    // '#' is percent-encoded to "%23" because a raw '#' would start a URI fragment
                    // and cut the number short.
                    if (this.number.contains("#")) {
                        dialNumber = this.number.replaceAll("#", Uri.encode("#"));
                    }
                    // ACTION_CALL dials at once without a confirmation screen, which is why
                    // CALL_PHONE is checked first.
                    Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + dialNumber));
                    // On API 23+ without CALL_PHONE, only the permission is requested (request
                    // code 81) and no call is placed. The user has to pick the option again after
                    // granting it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(Blacklist.hostActivity, "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) {
                        // The grant result goes to the host activity's onRequestPermissionsResult,
                        // not to this listener.
                        Blacklist.hostActivity.requestPermissions(new String[]{"android.permission.CALL_PHONE"}, 81);
                        // The dialog closes even though no call was made.
                        dialogInterface.dismiss();
                        return;
                    }
                    // Below API 23 the permission is granted at install time, so the call starts
                    // directly.
                    Blacklist.hostActivity.startActivity(intent);
                    dialogInterface.dismiss();
                } catch (Exception e) {
                    // Failures are only logged, and the dialog stays open.
                    Logger.e(e.getMessage());
                }
            } else if (i == this.options.indexOf(this.smsOption)) {
                try {
                    // The "address" extra prefills the number. Failures, such as no app handling
                    // the intent, are only logged.
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setType("vnd.android-dir/mms-sms");
                    intent.putExtra("address", this.number);
                    // This starts from the fragment, which throws if the fragment is no longer
                    // attached, and the catch only logs that.
                    this.blacklist.startActivity(intent);
                } catch (Exception e2) {
                    Logger.e("Exception: " + e2.getMessage());
                }
            } else if (i == this.options.indexOf(this.scheduleOption)) {
                // Scheduling is offered only when isPaid is true; otherwise the paid-version
                // dialog is shown.
                if (Utility.isPaid(this.blacklist.appContext)) {
                    // When "commonsch" is on, only a notice is shown and the personal schedule is
                    // not opened.
                    if (Blacklist.multiPrefs.getBoolean("commonsch", false)) {
                        // The builder uses the static host activity, while the text view and its
                        // resources come from the fragment's activity, so both must be non-null
                        // here.
                        AlertDialog.Builder builder = new AlertDialog.Builder(Blacklist.hostActivity);
                        TextView textView = new TextView(this.blacklist.getActivity());
                        textView.setText(this.blacklist.getActivity().getResources().getString(R.string.disable_schedule_for_all_phone_numbers));
                        // COMPLEX_UNIT_PX matches getDimension returning pixels.
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.blacklist.getActivity().getResources().getDimension(R.dimen.very_big));
                        // setPadding takes raw pixels, so this padding does not scale with screen
                        // density.
                        textView.setPadding(12, 20, 12, 20);
                        textView.setGravity(Gravity.CENTER);
                        textView.setTextColor(Utility.getAttr(this.blacklist.getActivity(), R.attr.textColor));
                        builder.setView(textView);
                        builder.setPositiveButton(android.R.string.ok, new OkDialogListener(this));
                        AlertDialog create = builder.create();
                        // The window feature must be requested before show().
                        create.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        create.show();
                        // The positive button exists only once the dialog has been shown.
                        if (create.isShowing()) {
                            create.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this.blacklist.appContext, R.color.colorAlertDialogButtonText));
                        }
                    } else {
                        Utility.openPersonalSchedule(this.blacklist.getActivity(), this.recordId, this.number, this.name, this.scheduleOnOff, this.timeFrom, this.timeTill, "", "Blacklist");
                    }
                } else {
                    Utility.paidVersionDialog(Blacklist.hostActivity);
                }
            } else if (i == this.options.indexOf(this.moveOption)) {
                // With no group names, a toast replaces an empty picker.
                if (this.blacklist.profileNames.size() > 0) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(Blacklist.hostActivity);
                    builder2.setTitle(this.blacklist.getString(R.string.move_to_group));
                    // The array order matches the item indexes, and moveRecordToGroup uses the
                    // index to pick the group name.
                    String[] groupNames = this.blacklist.profileNames.toArray(new String[0]);
                    builder2.setItems(groupNames, new BlacklistMoveToGroupListener(this, groupNames, this.recordId));
                    builder2.setNegativeButton(android.R.string.cancel, new CancelDialogListener(this));
                    AlertDialog create2 = builder2.create();
                    create2.show();
                    // The negative button is available only after show().
                    create2.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this.blacklist.appContext, R.color.colorAlertDialogButtonText));
                } else {
                    // The toast is shown on the static host activity, and no dialog opens.
                    Toast.makeText(Blacklist.hostActivity, R.string.no_groups, Toast.LENGTH_SHORT).show();
                }
            } else if (i == this.options.indexOf(this.addOption)) {
                // The list type comes from the "typelist" preference and defaults to "b".
                String listType = Blacklist.prefs.getString("typelist", "b");
                // Adds a new record for this number. Apart from the number, name and the list
                // type, every field is a fixed literal.
                Utility.addDBRecord(Blacklist.hostActivity, this.number, this.name, "00", "", ">&&\u00e0\u00e0\u00e0\u00a3\u00a3\u00a3\u00a4\u00a4\u00a9\u00a9234pakfhhhidjalkdf", "false", "00", "00", listType, "00", "", "", "", DBManager.getDataSource(this.blacklist.appContext), "", "", "out", "from_blacklist_fragment");
                // The host activity must implement Interfaces.AddDialogListener, or the cast
                // throws. A null activity skips the callback.
                Interfaces.AddDialogListener addDialogListener = (Interfaces.AddDialogListener) this.blacklist.getActivity();
                // getActivity() returns null once the fragment is detached, but by then the record
                // has already been added.
                if (addDialogListener != null) {
                    addDialogListener.callbackAll();
                }
            }
        } else {
            // Reached for both the disable and enable options.
            this.blacklist.onDisableBlocking(this.blacklist.appContext, this.recordId, this.isDisabled);
        }
    }
}
