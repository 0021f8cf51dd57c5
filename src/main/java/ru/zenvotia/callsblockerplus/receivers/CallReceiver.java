/*
 * Decides for each call event passed in from PhonecallReceiver whether to block the call, and
 * cleans up after a blocked call ends. Start events run startIncomingCallBlockProcedure or
 * startOutgoingCallBlockProcedure. These check switches in the shared preferences, white-list and
 * black-list entries stored under prefixed keys in MultiprocessMyPref1, contacts, and day/time
 * schedules, then call block or blockOutgoingCalls. End events run the matching end procedure.
 * That procedure acts only when a preference flag such as isInblacklist or isInblacklistOut is
 * true, and it writes the call log, resets the flags and may refresh the phone book. All methods
 * share the lazily loaded preferences field, and each entry point loads it before use.
 */
package ru.zenvotia.callsblockerplus.receivers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telecom.TelecomManager;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.zenvotia.callsblockerplus.PhoneBook;
import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessMyPref1;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessMyPrefContacts;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.utils.BlockerUtility;
import ru.zenvotia.callsblockerplus.utils.Logger;

public class CallReceiver extends PhonecallReceiver

{


    /**
     * When true, onOutgoingCallStarted skips the outgoing block check entirely; only
     * setCallMyScreen changes it, and it starts false.
     */
    boolean callMyScreen = false;

    private int methodBlock = -1;
    /**
     * Shared settings store, null until the first event arrives; every procedure that reads it
     * first loads it with getDefaultSharedPreferences, so later events reuse the same object.
     */
    private MultiprocessPreferences.MultiprocessSharedPreferences preferences;


    /**
     * The constructor also assigns this, so getInstance returns the most recently constructed
     * receiver, not necessarily one it created itself.
     */
    static CallReceiver instance;

    /**
     * Creates a receiver only when none has been constructed yet; otherwise returns the existing
     * one.
     */
    public static CallReceiver getInstance() {
        if(instance == null) {
            instance = new CallReceiver();
        }
        return instance;
    }
    public CallReceiver()

    {
        // Registers each new receiver as the shared instance, replacing any earlier one.
        instance = this;
    }

    /**
     * Picks the blocking helper by platform level: API 26 (Oreo) and later use
     * blockCallPrecedureOreoPlus, older releases use blockCallPrecedure, both given the method
     * string, for example the default "reject". It always returns true, and
     * startIncomingCallBlockProcedure passes that on as "blocked". It uses the preferences field
     * as it stands, and the callers in this class load it beforehand.
     */
    public boolean block(Context context, String number, String methodBlock){
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BlockerUtility.blockCallPrecedureOreoPlus(context, preferences, number, methodBlock);
            Logger.d("XTE_ oreo block");
        } else {
            BlockerUtility.blockCallPrecedure(context, preferences, number, methodBlock);
            Logger.d("XTE_ old block");
        }

        return true;
    }

    public int getMethod_block() {
        return methodBlock;
    }






    /**
     * Runs the same start check as the ringing event, so one incoming call can be checked both
     * when it rings and when it is answered.
     */
    @Override
    protected void onIncomingCallStarted(Context ctx, String number, Date start)
    {
        Logger.d("BBB_ LTD_ DSA_ XSE_ onIncomingCallAnswered");
        startIncomingCallBlockProcedure(ctx, number, start);
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start)
    {
        Logger.d("BBB_ DSA_ XSE_ onOutgoingCallStarted");
        // Outgoing checks are skipped while callMyScreen is set.
        if(!callMyScreen) {
            startOutgoingCallBlockProcedure(ctx, number);
        }
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end)
    {
        Logger.d("BBB_ DSA_ XSE_ onIncomingCallEnded");
        // The end procedure only does work if the matching start path left isInblacklist set.
        endIncomingCallBlockProcedure(ctx, number);

    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end)
    {
        Logger.d("BBB_  DSA_ XSE_ onOutgoingCallEnded");
        // Does work only when blockOutgoingCalls has set isInblacklistOut for this call.
        endOutgoingCallBlockProcedure(ctx, number);

    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start)
    {
        Logger.d("BBB_ DSA_ XRE_ XSE_ onMissedCall");
        // A missed call is not tagged as incoming or outgoing here, so both cleanups run; each one
        // does work only when its own flag (isInblacklist or isInblacklistOut) is true.
        endIncomingCallBlockProcedure(ctx, number);
        endOutgoingCallBlockProcedure(ctx, number);
    }

    @Override
    protected void onIncomingCallRinging(Context ctx, String number, Date start)
    {
        Logger.d("BBB_ DSA_ XSE_ onIncomingCallRinging");
        // Ringing is the first chance to reject an incoming call, using the same procedure as the
        // answered event.
        startIncomingCallBlockProcedure(ctx, number, start);

    }

    @Override
    protected void onIncomingCallNullNumberStarted(Context ctx, String number, Date start){
        // A hidden caller arrives with no usable number; the check runs only if blockunknownnumber
        // is on (default false). Inside the start procedure a null number either blocks directly
        // under block-all or reaches the unknown-number branch.
        Logger.d("BBB_ DSA_ XSE_ onIncomingCallNullNumberStarted");
        if(preferences == null) {
            preferences = MultiprocessPreferences.getDefaultSharedPreferences(ctx);
        }
        if(preferences.getBoolean("blockunknownnumber", false)) {
            startIncomingCallBlockProcedure(ctx, number, start);
        }
    }

    @Override
    protected void onIncomingCallNullNumberEnded(Context ctx, String number, Date start, Date end){
        // Cleanup for a hidden caller is gated by the same blockunknownnumber setting as its
        // start, so the two stay paired.
        Logger.d("BBB_ DSA_ XSE_ onIncomingCallEnded");
        if(preferences == null) {
            preferences = MultiprocessPreferences.getDefaultSharedPreferences(ctx);
        }
        if(preferences.getBoolean("blockunknownnumber", false)) {
            endIncomingCallBlockProcedure(ctx, number);
        }

    }




    /**
     * Ends an outgoing call. On API 26+ it first calls blockCallOut, then, if a TelecomManager
     * exists and ANSWER_PHONE_CALLS is granted, also tries CallEnder.endCall. If either attempt
     * reports success, it sets isInblacklistOut for endOutgoingCallBlockProcedure and shows a
     * notice. Below API 26 it hands the whole job to BlockerUtility.blockOut, and this method sets
     * no flag.
     */
    public void blockOutgoingCalls(Context context, String number) {
        Logger.d("XSE_" + " blockAllOutgoingCalls");
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // First attempt, made before any permission check, so its result counts even when
            // TelecomManager is unavailable.
            boolean success = BlockerUtility.blockCallOut(context, preferences);
            boolean success2 = false;
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null) {
                Logger.d("XSE_" + " telecomManager not null here");
                // Without ANSWER_PHONE_CALLS the method returns here: isInblacklistOut is not set
                // and no notification is shown, even if the first blockCallOut succeeded.
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                    Logger.d("XSE_" + " ANSWER_PHONE_CALLS NOT granted 17 here");
                    return;
                }
                Logger.d("XSE_" + " 18 here");

                try {
                    // If ending the call through TelecomManager throws, the error is logged and
                    // blockCallOut is tried again, and its result takes the place of success2.
                    success2 = CallEnder.endCall(telecomManager);
                } catch (Exception e) {
                    Logger.e("XSE_ " + e.getMessage());
                    success2 = BlockerUtility.blockCallOut(context, preferences);
                }
            } else {
                Logger.d("XSE_" + " telecomManager null here");
            }

            if (success || success2) {
                // This flag tells endOutgoingCallBlockProcedure to log and tidy up this call when
                // it ends.
                preferences.edit().putBoolean("isInblacklistOut", true).apply();

                // parent_notice defaults to true, so the fake child notification appears only when
                // parent_notice is off and child_notice is on.
                if (preferences.getBoolean("parent_notice", true)) {
                    BlockerUtility.displayNotification(context, preferences, "reject", "out");
                } else if(preferences.getBoolean("child_notice", false)) {
                    BlockerUtility.displayFakeNotification(context, number);
                }

            }
        } else {
            BlockerUtility.blockOut(context, preferences, number);

        }
    }
    /**
     * Checks an outgoing number in a fixed order. unblockall skips everything. Next comes
     * block-all (blockall or blockall_out) with white-list exceptions, then black-list entries
     * under "numberOut_" keys matched by prefix, then blockabsentnumber for numbers in neither
     * contacts nor the white list. It returns true on every path, so the result does not tell
     * whether the call was blocked.
     */
    public boolean startOutgoingCallBlockProcedure(Context context, String number) {
        Logger.d("BBB_1" + " OUT_" + " XSE_" + " startOutgoingCallBlockProcedure");

        Logger.d("BBB_1" + " OUT_" + " XSE_" +"55" + " startOutgoingCallBlockProcedure number=" + number);

        if(preferences == null) {
            preferences = MultiprocessPreferences.getDefaultSharedPreferences(context);
        }

        // prefer1 holds the number lists, keyed by a prefix ("wnumber_" for the white list,
        // "numberOut_" for the outgoing black list) plus the number lower-cased with the English
        // locale.
        MultiprocessMyPref1.MultiprocessSharedMyPref1 prefer1 = MultiprocessMyPref1.getSharedPreferences(context);

        if (!preferences.getBoolean("unblockall", false)) {
            Logger.d("DSA_" + " XSE_" + " OUT_" + " not unblockall");
            if (preferences.getBoolean("blockall", false) || preferences.getBoolean("blockall_out", false)) {
                Logger.d("DSA_" + " OUT_" + " BLOCKALL true");
                // whiteinblack (default true) enables white-list exceptions; with it off, or with
                // no number to look up, every outgoing call is blocked.
                if (number == null|| !preferences.getBoolean("whiteinblack", true)) {
                    blockOutgoingCalls(context, number);
                } else {
                    // An exact white-list hit skips blocking altogether; otherwise the prefixes
                    // are tried before deciding.
                    if (prefer1.getString("wnumber_" + number.toLowerCase(Locale.ENGLISH), null) == null) {
                        boolean block = true;
                        // Tries ever shorter prefixes down to two characters. For "12345",
                        // countdigit 0..3 gives "12345", "1234", "123", "12". A white-listed
                        // prefix such as "123" therefore exempts the call.
                        for (int countdigit = 0; countdigit < number.length() - 1; countdigit++) {
                            String prefix = number.substring(0, number.length() - countdigit);
                            if (prefer1.getString("wnumber_" + prefix.toLowerCase(Locale.ENGLISH), null) != null) {
                                block = false;
                                break;
                            }
                        }
                        if (block) {
                            blockOutgoingCalls(context, number);
                        }
                        // Returns after the block-all decision, so the black-list and contacts
                        // checks below never run in block-all mode.
                        return true;
                    }
                }
            } else {
                // Black-list mode runs when block_outgoing_calls is on, which is its default.
                if (preferences.getBoolean("block_outgoing_calls", true)) {
                    Logger.d("DSA_" + " OUT_" + " here 9"+" number=" + number);
                    if (number != null && !number.equalsIgnoreCase("")) {
                        Logger.d("DSA_" + " OUT_" + " number=" + number);
                        // Same prefix walk as above, here looking for a black-list entry. For
                        // "+79161234567" (length 12), countdigit 7 gives the prefix "+7916".
                        for (int countdigit = 0; countdigit < number.length() - 1; countdigit++) {
                            String block_number = number.substring(0, number.length() - countdigit);
                            String block_except;
                            // block_except is the white-listed form of this prefix, if any. It is
                            // set to the prefix when a white-list entry exists and its value is
                            // not "xxx". It keeps the stored value (possibly "xxx") or null
                            // otherwise. With whiteinblack off it is "xxx", which excludes a
                            // prefix match only if the stored number equals that string.
                            if (preferences.getBoolean("whiteinblack", true)) {
                                Logger.d("DSA_" + " whiteinblack true");
                                block_except = prefer1.getString("wnumber_" + block_number.toLowerCase(Locale.ENGLISH), null);
                                if (block_except != null && !block_except.equals("xxx")) {
                                    block_except = number.substring(0, number.length() - countdigit);
                                }
                            } else {
                                Logger.d("DSA_" + " whiteinblack false");
                                block_except = "xxx";
                            }
                            Logger.d("DSA_" + " block_except=" + block_except);

                            String storedEntry = prefer1.getString("numberOut_" + block_number.toLowerCase(Locale.ENGLISH), null);
                            if (storedEntry != null) {

                                // Stored entries hold fields separated by "|||", and the pipes are
                                // escaped because split takes a regular expression; field 0 is the
                                // listed number.
                                String[] fields = storedEntry.trim().split("\\|\\|\\|");
                                //NUMBER
                                String filterTel = fields[0].trim();

                                // At countdigit 0 block_number is the whole number, so this test
                                // always passes and an exact black-list entry blocks even when the
                                // number is white-listed.
                                if (countdigit == 0) { // exact number
                                    if (number.equalsIgnoreCase(block_number)) {
                                        blockOutgoingCalls(context, number);
                                        return true;
                                    }
                                } else {
                                    // A shorter prefix blocks only if the stored number equals
                                    // that prefix and the same prefix is not white-listed.
                                    if (filterTel.equalsIgnoreCase(block_number) && !filterTel.equalsIgnoreCase(block_except)) {
                                        blockOutgoingCalls(context, number);
                                        return true;
                                    }
                                }
                            }
                        }

                        // Reached when no black-list entry blocked the call; filterWhiteList
                        // records whether the number is a saved contact.
                        boolean filterWhiteList;
                        boolean found_white_number = false;
                        if (preferences.getBoolean("whiteinblack", true)) {
                            // Only an exact white-list match counts here; white-listed prefixes
                            // are not checked at this step.
                            String whiteEntry = prefer1.getString("wnumber_" + number.toLowerCase(Locale.ENGLISH), null);
                            if(whiteEntry != null) {
                                found_white_number = true;
                            }
                        }
                        // blockabsentnumber (default false) blocks numbers that are neither in
                        // contacts ("numberC_" keys) nor exactly white-listed.
                        if (preferences.getBoolean("blockabsentnumber", false)) {
                            MultiprocessMyPrefContacts.MultiprocessSharedMyPrefContacts preferContacts = MultiprocessMyPrefContacts.getSharedPreferences(context);
                            String name = preferContacts.getString("numberC_" + number.toLowerCase(Locale.ENGLISH), null);
                            if (name != null) {
                                filterWhiteList = true;
                            } else {
                                filterWhiteList = false;
                            }
                            if (!filterWhiteList && !found_white_number) {
                                blockOutgoingCalls(context, number);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }
    /**
     * Decides whether to block an incoming call and returns true only when block was called.
     * unblockall wins over everything. Block-all mode (blockall or blockall_in) blocks all calls
     * except white-listed ones, either at any time or only within the common schedule. Otherwise
     * black-list entries under "number_" keys are matched by prefix, each with its own or the
     * common schedule, and after that come the contacts and unknown-number rules. Schedule-driven
     * blocks set isBlockBySchedule for the end procedure.
     */
    @SuppressLint("WrongConstant")
    public boolean startIncomingCallBlockProcedure(Context context, String number, Date start) {

        Logger.d("DSA_" + " XRE_" +  " startIncomingCallBlockProcedure number=" + number);

        if(preferences == null) {
            preferences = MultiprocessPreferences.getDefaultSharedPreferences(context);
        }

        final Calendar c = Calendar.getInstance();
        int mMinute = c.get(Calendar.MINUTE);
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        // The clock time becomes an HHMM integer for comparison with the stored schedule times:
        // 07:05 gives "07"+"05" = "0705", which parses to 705.
        String hour = String.format(Locale.getDefault(),"%1$02d",mHour)+String.format(Locale.getDefault(),"%1$02d",mMinute);
        int time_now = Integer.parseInt(hour);

        // Calendar numbers the days from SUNDAY = 1 to SATURDAY = 7, and they are matched against
        // the per-day switches below.
        int dayofweek = c.get(Calendar.DAY_OF_WEEK);
        boolean block = false;

        MultiprocessMyPref1.MultiprocessSharedMyPref1 prefer1 = MultiprocessMyPref1.getSharedPreferences(context);
        String block_number;
        String block_except;

        // Cleared at the start of every incoming check so the value endIncomingCallBlockProcedure
        // logs describes only this call.
        preferences.edit().putBoolean("isBlockBySchedule", false).apply();

        if (!preferences.getBoolean("unblockall", false)) {
            Logger.d("DSA_" + " unblockall false");
            if (preferences.getBoolean("blockall", false) || preferences.getBoolean("blockall_in", false)) {
                Logger.d("DSA_" + " BLOCKALL true");
                // With commonsch off, block-all applies around the clock, with only white-list
                // exceptions.
                if (!preferences.getBoolean("commonsch", false)) {
                    Logger.d("DSA_" + " blockall_sw false");
                    if(number == null || !preferences.getBoolean("whiteinblack", true)) {
                        // A null number cannot be looked up in the white list, so it is blocked
                        // directly, as it is when white-list exceptions are off.
                        return  block(context, number, preferences.getString("methodblock_preference", "reject"));
                    } else {

                        // Same exact-then-prefix white-list test as the outgoing path; with no
                        // match, the call is blocked with the default method.
                        if (prefer1.getString("wnumber_" + number.toLowerCase(Locale.ENGLISH), null) == null) {
                            block = true;
                            for (int countdigit = 0; countdigit < number.length() - 1; countdigit++) {
                                String prefix = number.substring(0, number.length() - countdigit);
                                if (prefer1.getString("wnumber_" + prefix.toLowerCase(Locale.ENGLISH), null) != null) {
                                    block = false;
                                    break;
                                }
                            }
                            if (block) {
                                return block(context, number, preferences.getString("methodblock_preference", "reject"));
                            }
                        }
                    }
                } else {
                    int sf;
                    int st;
                    // Common schedule times are stored as HHMM strings defaulting to "0000";
                    // Integer.parseInt throws NumberFormatException if a stored value is not a
                    // plain integer.
                    sf = Integer.parseInt(preferences.getString("commonschFrom", "0000"));
                    st = Integer.parseInt(preferences.getString("commonschTill", "0000"));
                    boolean inSchedule = false;
                    // The schedule applies only on days whose switch is on; every day defaults to
                    // on.
                    if ((dayofweek == Calendar.SUNDAY && preferences.getBoolean("sch_day_Su", true)) ||
                            (dayofweek == Calendar.MONDAY && preferences.getBoolean("sch_day_Mo", true)) ||
                            (dayofweek == Calendar.TUESDAY && preferences.getBoolean("sch_day_Tu", true)) ||
                            (dayofweek == Calendar.WEDNESDAY && preferences.getBoolean("sch_day_We", true)) ||
                            (dayofweek == Calendar.THURSDAY && preferences.getBoolean("sch_day_Th", true)) ||
                            (dayofweek == Calendar.FRIDAY && preferences.getBoolean("sch_day_Fr", true)) ||
                            (dayofweek == Calendar.SATURDAY && preferences.getBoolean("sch_day_Sa", true))) {
                        // The common times are passed to BlockerUtility, which returns the times
                        // used for today and replaces sf and st.
                        sf = BlockerUtility.getFromSchCommonBydays(dayofweek, preferences, sf);
                        st = BlockerUtility.getToSchCommonBydays(dayofweek, preferences, st);

                        // With sf 900 and st 1800, 1230 is inside. If sf is not below st the
                        // window wraps midnight: with 2200 and 600, both 2330 and 545 are inside
                        // and 1200 is not. Equal times, such as the 0000 defaults, put every
                        // minute inside.
                        if (sf < st) {
                            inSchedule = time_now >= sf && time_now <= st;
                        } else {
                            // schedule wraps past midnight
                            inSchedule = (time_now >= sf && time_now <= 2359) || time_now <= st;
                        }
                    }

                    if (inSchedule) {
                        if(number == null || !preferences.getBoolean("whiteinblack", true)) {
                            // Marks the block as schedule-driven so endIncomingCallBlockProcedure
                            // passes that to addCallLog.
                            preferences.edit().putBoolean("isBlockBySchedule", true).apply();
                            return  block(context, number, preferences.getString("methodblock_preference", "reject"));
                        } else {
                            if (prefer1.getString("wnumber_" + number.toLowerCase(Locale.ENGLISH), null) == null) {
                                block = true;
                                for (int countdigit = 0; countdigit < number.length() - 1; countdigit++) {
                                    String prefix = number.substring(0, number.length() - countdigit);
                                    if (prefer1.getString("wnumber_" + prefix.toLowerCase(Locale.ENGLISH), null) != null) {
                                        block = false;
                                        break;
                                    }
                                }
                                if (block) {
                                    preferences.edit().putBoolean("isBlockBySchedule", true).apply();
                                    return block(context, number, preferences.getString("methodblock_preference", "reject"));
                                }
                            }
                        }
                    }
                }
            } else {
                // Black-list mode runs when block_incoming_calls is on, which is its default.
                if (preferences.getBoolean("block_incoming_calls", true)) {
                    Logger.d("DSA_ here 1"+" number=" + number);
                    if (number != null && !number.equalsIgnoreCase("")) {
                        Logger.d("DSA_" + " number=" + number);
                        boolean common_sch;
                        // When commonsch is on, the common schedule replaces each entry's own
                        // schedule for black-list matches.
                        common_sch = preferences.getBoolean("commonsch", false);
                        int sf;
                        int st;

                        sf = Integer.parseInt(preferences.getString("commonschFrom", "0000"));
                        st = Integer.parseInt(preferences.getString("commonschTill", "0000"));
                        // Walks prefixes of the number from full length down to two characters, as
                        // on the outgoing path, looking up "number_" entries.
                        for (int countdigit = 0; countdigit < number.length() - 1; countdigit++) {
                            block_number = number.substring(0, number.length() - countdigit);
                            Logger.d(  "DSA_" + " block_number=" + block_number);
                            if (preferences.getBoolean("whiteinblack", true)) {
                                Logger.d("DSA_" + " whiteinblack true");
                                // block_except is set as on the outgoing path: it becomes the
                                // prefix itself when a white-list entry with a value other than
                                // "xxx" exists, and it is "xxx" when white-list exceptions are
                                // off.
                                block_except = prefer1.getString("wnumber_" + block_number.toLowerCase(Locale.ENGLISH), null);
                                if (block_except != null && !block_except.equals("xxx")) {
                                    block_except = number.substring(0, number.length() - countdigit);
                                }
                            } else {
                                Logger.d("DSA_" + " whiteinblack false");
                                block_except = "xxx";
                            }
                            Logger.d(  "DSA_" + " block_except=" + block_except);
                            String storedEntry = prefer1.getString("number_" + block_number.toLowerCase(Locale.ENGLISH), null);
                            if (storedEntry != null) {

                                // An entry needs at least six "|||" fields: number, name, schedule
                                // switch, two personal time values, and the block method. With
                                // fewer, the index reads throw ArrayIndexOutOfBoundsException.
                                String[] fields = storedEntry.trim().split("\\|\\|\\|");
                                //NUMBER
                                String filterTel = fields[0].trim();
                                String filterName = fields[1].trim();
                                //SCHEDULER
                                String sw = fields[2].trim();

                                // Personal from/till times for today come from BlockerUtility,
                                // which is given field 2 together with field 3 or field 4.
                                int sf2 = BlockerUtility.getSchPersBydays(dayofweek, fields[2].trim(), fields[3].trim());
                                int st2 = BlockerUtility.getSchPersBydays(dayofweek, fields[2].trim(), fields[4].trim());

                                // The entry's own block method is used for black-list blocks; the
                                // fallback rules below use methodblock_preference instead.
                                String methodBlock = fields[5].trim();

                                // As on the outgoing path, the first pass always matches itself,
                                // so an exact entry is not exempted by the white list.
                                if (countdigit == 0) { // exact number
                                    if (number.equalsIgnoreCase(block_number)) {
                                        if (!common_sch) {
                                            // A schedule switch of "false" means the entry has no
                                            // personal schedule and blocks at any time.
                                            if (sw.equalsIgnoreCase("false")) {
                                                return block(context, number, methodBlock);
                                            } else {
                                                block = false;
                                                // Per-entry day switches use keys built from the
                                                // matched prefix as stored, not lower-cased, and
                                                // each defaults to on.
                                                if ((dayofweek == Calendar.SUNDAY && preferences.getBoolean("pers_sch_day_Su_" + block_number, true)) ||
                                                        (dayofweek == Calendar.MONDAY && preferences.getBoolean("pers_sch_day_Mo_" + block_number, true)) ||
                                                        (dayofweek == Calendar.TUESDAY && preferences.getBoolean("pers_sch_day_Tu_" + block_number, true)) ||
                                                        (dayofweek == Calendar.WEDNESDAY && preferences.getBoolean("pers_sch_day_We_" + block_number, true)) ||
                                                        (dayofweek == Calendar.THURSDAY && preferences.getBoolean("pers_sch_day_Th_" + block_number, true)) ||
                                                        (dayofweek == Calendar.FRIDAY && preferences.getBoolean("pers_sch_day_Fr_" + block_number, true)) ||
                                                        (dayofweek == Calendar.SATURDAY && preferences.getBoolean("pers_sch_day_Sa_" + block_number, true))) {
                                                    // Same window rule as the common schedule: a normal
                                                    // range when from is below till, otherwise a range
                                                    // that wraps midnight.
                                                    if (sf2 < st2) {
                                                        if (time_now >= sf2 && time_now <= st2) {
                                                            block = true;
                                                        }
                                                    } else {
                                                        if ((time_now >= sf2 && time_now <= 2359) || time_now <= st2) {
                                                            block = true;
                                                        }
                                                    }
                                                }
                                                if (block) {
                                                    preferences.edit().putBoolean("isBlockBySchedule", true).apply();
                                                    return block(context, number, methodBlock);
                                                }
                                            }
                                        } else {
                                            block = false;
                                            // With commonsch on, the entry blocks only inside the
                                            // common schedule for today.
                                            if ((dayofweek == Calendar.SUNDAY && preferences.getBoolean("sch_day_Su", true)) ||
                                                    (dayofweek == Calendar.MONDAY && preferences.getBoolean("sch_day_Mo", true)) ||
                                                    (dayofweek == Calendar.TUESDAY && preferences.getBoolean("sch_day_Tu", true)) ||
                                                    (dayofweek == Calendar.WEDNESDAY && preferences.getBoolean("sch_day_We", true)) ||
                                                    (dayofweek == Calendar.THURSDAY && preferences.getBoolean("sch_day_Th", true)) ||
                                                    (dayofweek == Calendar.FRIDAY && preferences.getBoolean("sch_day_Fr", true)) ||
                                                    (dayofweek == Calendar.SATURDAY && preferences.getBoolean("sch_day_Sa", true))) {
                                                sf = BlockerUtility.getFromSchCommonBydays(dayofweek, preferences, sf);
                                                st = BlockerUtility.getToSchCommonBydays(dayofweek, preferences, st);

                                                if (sf < st) {
                                                    if (time_now >= sf && time_now <= st) {
                                                        block = true;
                                                    }
                                                } else {
                                                    if ((time_now >= sf && time_now <= 2359) || time_now <= st) {
                                                        block = true;
                                                    }
                                                }
                                            }
                                            if (block) {
                                                preferences.edit().putBoolean("isBlockBySchedule", true).apply();
                                                return block(context, number, methodBlock);
                                            }
                                        }
                                    }
                                } else {
                                    // Shorter prefixes follow the same schedule rules as an exact
                                    // entry, but only when the stored number equals the prefix and
                                    // that prefix is not white-listed.
                                    if (filterTel.equalsIgnoreCase(block_number) && !filterTel.equalsIgnoreCase(block_except)) {
                                        if (!common_sch) {
                                            if (sw.equalsIgnoreCase("false")) {
                                                return block(context, number, methodBlock);
                                            } else {
                                                block = false;
                                                if ((dayofweek == Calendar.SUNDAY && preferences.getBoolean("pers_sch_day_Su_" + block_number, true)) ||
                                                        (dayofweek == Calendar.MONDAY && preferences.getBoolean("pers_sch_day_Mo_" + block_number, true)) ||
                                                        (dayofweek == Calendar.TUESDAY && preferences.getBoolean("pers_sch_day_Tu_" + block_number, true)) ||
                                                        (dayofweek == Calendar.WEDNESDAY && preferences.getBoolean("pers_sch_day_We_" + block_number, true)) ||
                                                        (dayofweek == Calendar.THURSDAY && preferences.getBoolean("pers_sch_day_Th_" + block_number, true)) ||
                                                        (dayofweek == Calendar.FRIDAY && preferences.getBoolean("pers_sch_day_Fr_" + block_number, true)) ||
                                                        (dayofweek == Calendar.SATURDAY && preferences.getBoolean("pers_sch_day_Sa_" + block_number, true))) {
                                                    if (sf2 < st2) {
                                                        if (time_now >= sf2 && time_now <= st2) {
                                                            block = true;
                                                        }
                                                    } else {
                                                        if ((time_now >= sf2 && time_now <= 2359) || time_now <= st2) {
                                                            block = true;
                                                        }
                                                    }
                                                }
                                                if (block) {
                                                    preferences.edit().putBoolean("isBlockBySchedule", true).apply();
                                                    return block(context, number, methodBlock);
                                                }
                                            }
                                        } else {
                                            block = false;
                                            if ((dayofweek == Calendar.SUNDAY && preferences.getBoolean("sch_day_Su", true)) ||
                                                    (dayofweek == Calendar.MONDAY && preferences.getBoolean("sch_day_Mo", true)) ||
                                                    (dayofweek == Calendar.TUESDAY && preferences.getBoolean("sch_day_Tu", true)) ||
                                                    (dayofweek == Calendar.WEDNESDAY && preferences.getBoolean("sch_day_We", true)) ||
                                                    (dayofweek == Calendar.THURSDAY && preferences.getBoolean("sch_day_Th", true)) ||
                                                    (dayofweek == Calendar.FRIDAY && preferences.getBoolean("sch_day_Fr", true)) ||
                                                    (dayofweek == Calendar.SATURDAY && preferences.getBoolean("sch_day_Sa", true))) {
                                                sf = BlockerUtility.getFromSchCommonBydays(dayofweek, preferences, sf);
                                                st = BlockerUtility.getToSchCommonBydays(dayofweek, preferences, st);

                                                if (sf < st) {
                                                    if (time_now >= sf && time_now <= st) {
                                                        block = true;
                                                    }
                                                } else {
                                                    if ((time_now >= sf && time_now <= 2359) || time_now <= st) {
                                                        block = true;
                                                    }
                                                }
                                            }
                                            if (block) {
                                                preferences.edit().putBoolean("isBlockBySchedule", true).apply();
                                                return block(context, number, methodBlock);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // After the black-list pass: filterSchedule says whether blocking is
                        // allowed at this time and stays true when no common schedule is in use.
                        // filterWhiteList marks a saved contact, and filterWhite marks an exact
                        // white-list entry.
                        boolean filterSchedule, filterWhiteList, filterWhite;
                        filterSchedule = true;
                        filterWhiteList = false;
                        filterWhite = false;
                        if (common_sch) {
                            if ((dayofweek == Calendar.SUNDAY && preferences.getBoolean("sch_day_Su", true)) ||
                                    (dayofweek == Calendar.MONDAY && preferences.getBoolean("sch_day_Mo", true)) ||
                                    (dayofweek == Calendar.TUESDAY && preferences.getBoolean("sch_day_Tu", true)) ||
                                    (dayofweek == Calendar.WEDNESDAY && preferences.getBoolean("sch_day_We", true)) ||
                                    (dayofweek == Calendar.THURSDAY && preferences.getBoolean("sch_day_Th", true)) ||
                                    (dayofweek == Calendar.FRIDAY && preferences.getBoolean("sch_day_Fr", true)) ||
                                    (dayofweek == Calendar.SATURDAY && preferences.getBoolean("sch_day_Sa", true))) {
                                sf = BlockerUtility.getFromSchCommonBydays(dayofweek, preferences, sf);
                                st = BlockerUtility.getToSchCommonBydays(dayofweek, preferences, st);
                                if (sf < st) {
                                    if (time_now >= sf && time_now <= st) {
                                        preferences.edit().putBoolean("isBlockBySchedule", true).apply();
                                        filterSchedule = true;
                                    } else {
                                        filterSchedule = false;
                                    }
                                } else {
                                    // The wrapping window is tested in two steps; the second can
                                    // turn filterSchedule back on. With sf 2200, st 600 and time
                                    // 500, the first test fails and the second succeeds.
                                    if (time_now >= sf && time_now <= 2359) {
                                        preferences.edit().putBoolean("isBlockBySchedule", true).apply();
                                        filterSchedule = true;
                                    } else {
                                        filterSchedule = false;
                                    }
                                    if (time_now <= st) {
                                        preferences.edit().putBoolean("isBlockBySchedule", true).apply();
                                        filterSchedule = true;
                                    }
                                }
                            } else {
                                // A day switched off puts the whole day outside the common
                                // schedule.
                                filterSchedule = false;
                            }
                        }

                        // Only the exact number is checked against the white list here, not its
                        // prefixes.
                        if (preferences.getBoolean("whiteinblack", true)) {
                            String whiteEntry = prefer1.getString("wnumber_" + number.toLowerCase(Locale.ENGLISH), null);
                            if(whiteEntry != null) {
                                filterWhite = true;
                            }
                        }

                        if (preferences.getBoolean("blockabsentnumber", false)) {
                            MultiprocessMyPrefContacts.MultiprocessSharedMyPrefContacts preferContacts = MultiprocessMyPrefContacts.getSharedPreferences(context);
                            String name = preferContacts.getString("numberC_" + number.toLowerCase(Locale.ENGLISH), null);
                            if (name != null) {
                                filterWhiteList = true;
                            }

                            // Blocks a number absent from contacts and from the white list when
                            // the schedule allows, using the default method.
                            if (!filterWhiteList && !filterWhite && filterSchedule) {
                                return block(context, number, preferences.getString("methodblock_preference", "reject"));
                            }

                        }

                    } else {
                        // For a null or empty number, blockunknownnumber decides, and the
                        // localized "unknown" label is passed to block in place of a number.
                        if(preferences.getBoolean("blockunknownnumber", false)) {
                            return block(context, context.getResources().getString(R.string.unknown), preferences.getString("methodblock_preference", "reject"));
                        }
                    }
                }
            }
        }
        // False means none of the rules chose to block this call.
        return false;
    }









    /**
     * Runs after an outgoing call ends and does nothing unless blockOutgoingCalls set
     * isInblacklistOut. It adds the app's own log entry, looks up the id of the last call-log
     * entry and deletes it. When a number is known it also calls sendSms. Without a number, the
     * number is first read from the last outgoing call-log entry, and no SMS is sent.
     */
    private void endOutgoingCallBlockProcedure(Context context, String number) {
        Logger.i("DSA_" + " XSE_" + " endOutgoingCallBlockProcedure");
        Logger.d("BBB_1" + " OUT_" + " XSE_" + " endOutgoingCallBlockProcedure number=" + number);

        if(preferences == null) {
            preferences = MultiprocessPreferences.getDefaultSharedPreferences(context);
        }

        boolean isInBlacklist;
        isInBlacklist = preferences.getBoolean("isInblacklistOut", false);

        Logger.i("DSA_2" + " XSE_" + " isInBlacklistOut=" + isInBlacklist);
        if (isInBlacklist) {
            if(number != null) {
                Logger.d("XSE_" + "3" + " number not null");
                // isBlockByScheduleOut is read for the log entry and then cleared so it cannot
                // carry over to a later call.
                BlockerUtility.addCallLog(context, preferences, number, preferences.getBoolean("isBlockByScheduleOut", false), "out");
                preferences.edit().putBoolean("isBlockByScheduleOut", false).apply();

                int id = BlockerUtility.getIdFromCallLogLastCall(context);
                BlockerUtility.deleteLastCallLog(context, number, id);
                BlockerUtility.sendSms(context, number, false);

            } else {
                Logger.d("DSA_" + " XSE_" + "3" + " number null");
                int id = BlockerUtility.getIdFromCallLogLastCall(context);
                // The number is recovered from the call-log entry with the id just fetched, and
                // that same id is then deleted.
                number = BlockerUtility.getNumberFromCallLogLastOutCall(context, id);
                Logger.d("DSA_" + " XSE_" + " number =" + number);
                BlockerUtility.addCallLog(context, preferences, number, preferences.getBoolean("isBlockByScheduleOut", false), "out");
                preferences.edit().putBoolean("isBlockByScheduleOut", false).apply();

                BlockerUtility.deleteLastCallLog(context, number, id);
            }


            // Cleared so later end or missed-call events don't log this call again.
            preferences.edit().putBoolean("isInblacklistOut", false).apply();


            if (preferences.getBoolean("blockabsentnumber", false)) {
                PhoneBook phoneBook = new PhoneBook(context);
                // PhoneBook runs on the thread-pool executor, so it runs in parallel instead of
                // waiting on AsyncTask's default serial executor.
                phoneBook.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }
    /**
     * Runs after an incoming or missed call and does work only when isInblacklist is true. A null
     * or empty number is replaced by the localized "unknown" label first, so the log entry and
     * call-log deletion receive a name.
     */
    private void endIncomingCallBlockProcedure(Context context, String number) {
        Logger.d("DSA_" + " XRE_" + " endIncomingCallBlockProcedure number=" + number);

        if(preferences == null) {
            preferences = MultiprocessPreferences.getDefaultSharedPreferences(context);
        }

        if(number == null || number.equalsIgnoreCase("")) {
            number = context.getResources().getString(R.string.unknown);
        }

        boolean isInBlacklist;
        isInBlacklist = preferences.getBoolean("isInblacklist", false);
        Logger.d("DSA_2 XRE_" + " isInBlacklist=" + isInBlacklist);
        if (isInBlacklist) {


            // The log entry records whether the block came from a schedule, using the flag set
            // during the start procedure.
            BlockerUtility.addCallLog(context, preferences, number, preferences.getBoolean("isBlockBySchedule", false), "in");
            int id = BlockerUtility.getIdFromCallLogLastCall(context);
            BlockerUtility.deleteLastCallLog(context, number, id);

            // Both flags are reset so the next call starts from a clear state.
            preferences.edit().putBoolean("isBlockBySchedule", false).apply();
            preferences.edit().putBoolean("isInblacklist", false).apply();

            // revertSound is given the preferences before ringerModeList and
            // previous_notification_interrupt_setting are removed, so it still has access to them.
            BlockerUtility.revertSound(context, preferences);
            preferences.edit().remove("ringerModeList").apply();
            preferences.edit().remove("previous_notification_interrupt_setting").apply();

            // With blockabsentnumber on, the phone book is refreshed in the background after each
            // blocked call.
            if (preferences.getBoolean("blockabsentnumber", false)) {
                PhoneBook phoneBook = new PhoneBook(context);
                phoneBook.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }



    /**
     * Lets other code turn off outgoing checks, for example while it places a call itself.
     */
    public void setCallMyScreen(boolean callMyScreen) {
        this.callMyScreen = callMyScreen;
    }
}
