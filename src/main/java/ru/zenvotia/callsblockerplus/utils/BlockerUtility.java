/*
 * Carries out the blocking actions of a call blocker and supplies its helpers. For an incoming
 * call, disableSound mutes the ringer, then either silenceTemporarily waits a few seconds or the
 * call is ended through hidden telephony APIs reached by reflection, a notice is posted, and
 * revertSound restores the ringer. Ending a call tries ServiceManager, then the private
 * getITelephony of TelephonyManager, then a last reflective retry that records whether a
 * MODIFY_PHONE_STATE error was seen, with the static lastErrorMessage carrying the first error
 * into that retry. Other helpers write the app's call journal, read or delete system call-log
 * rows, and decide from HHmm schedule preferences whether blocking applies now. The saved ringer
 * mode and the status flags live in the multiprocess preferences, so disableSound must run before
 * revertSound for a block to restore the user's mode.
 */
package ru.zenvotia.callsblockerplus.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;

import ru.zenvotia.callsblockerplus.MainActivity;
import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.receivers.CallEnder;

/**
 * All members are static and the class is used without instances; lastErrorMessage is its only
 * field.
 */
public class BlockerUtility {

    /**
     * Holds the message of the latest failure in endCallViaTelephonyManager until
     * endCallAndStoreError reads it and clears it after a positive match; being static, it is
     * shared by all callers in the process.
     */
    private static String lastErrorMessage = "";

    /**
     * Delegates to methodMatches, which is true only when the name is equal and the parameter
     * types are the same classes in the same order; a null types array never matches, because
     * getParameterTypes returns an array and Arrays.equals with null is false.
     */
    public static boolean matchesSignature(final String name, Class[] types, Method m) {
        return methodMatches(name, types, m);
    }

    public static void addCallLog(final Context context, final MultiprocessPreferences.MultiprocessSharedPreferences preferences, String number, boolean block, final String method) {
        Logger.i("FFF DSA_ XSE_2 addCallLog number=" + number);
        // The SIM choice comes from the process-local MainPref file, while the journal switch
        // comes from the multiprocess preferences.
        SharedPreferences sharedPreferences = context.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        // Nothing is recorded when "calljournal" is off; it defaults to on.
        boolean logcalls = preferences.getBoolean("calljournal", true);
        if (logcalls) {
            Logger.d("FFF DSA_ XSE_ addingCallLog ");
            // A null or empty number is stored as the localized unknown label, and that label is
            // also what the contact lookup below receives.
            if (number == null || number.equalsIgnoreCase(""))
                number = context.getResources().getString(R.string.unknown);
            Logger.d("XSE_ outNumber=" + number);
            // Type code from the calling SIM: "0" gives "001", "1" gives "002", and anything else,
            // including the missing default "-1", gives "00".
            String oper = "00";
            if (sharedPreferences.getString("callingsim", "-1").equalsIgnoreCase("0")) {
                oper = "001";
            }
            if (sharedPreferences.getString("callingsim", "-1").equalsIgnoreCase("1")) {
                oper = "002";
            }
            // Stored as epoch milliseconds written as a decimal string.
            String myDate = Long.toString(Calendar.getInstance().getTimeInMillis());
            ContentValues values = new ContentValues();
            values.put("number", number);
            values.put("text", "");
            values.put("type", oper);
            values.put("date_time", myDate);
            // res1 holds "1" for a blocked call and "0" otherwise.
            if (block)
                values.put("res1", "1");
            else
                values.put("res1", "0");
            // res2 gets the contact name for the number, falling back to the number itself when
            // the lookup gives null or a blank name.
            String name = DBManager.getDataSource(context).getNameByNumber(number);
            if (name == null || (name != null && name.trim().equalsIgnoreCase("")))
                name = number;
            values.put("res2", name);
            // res3 records the blocking method; res4 and res5 are always written empty.
            values.put("res3", method);
            values.put("res4", "");
            values.put("res5", "");
            context.getContentResolver().insert(Constants.CONTENT_URI_LOG, values);
        }
    }

    /**
     * Ends the ringing call through the hidden "phone" service and returns true on success,
     * otherwise the result of endCallViaTelephonyManager. The hidden classes are named by string,
     * so on a platform that lacks or restricts them the lookup throws and the fallback runs.
     */
    @SuppressLint("PrivateApi")
    private static boolean endCallViaServiceManager(Context context, MultiprocessPreferences.MultiprocessSharedPreferences preferences) {

        // The blacklist flag is set before any attempt and stays set even when every route fails.
        preferences.edit().putBoolean("isInblacklist", true).apply();
        Logger.d("XSE_ 0 here");

        try {
            // The first member class reported by getClasses is taken as the stub whose asInterface
            // turns a binder into an ITelephony.
            Class<?> iTelephonyStubClass = ITelephony.class.getClasses()[0];
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Class<?> serviceManagerStubClass = Class.forName("android.os.ServiceManagerNative");
            Method getService = serviceManagerClass.getMethod("getService", String.class);

            Method tempInterfaceMethod = serviceManagerStubClass.getMethod("asInterface", IBinder.class);
            // A local Binder with a null interface and the descriptor "fake" is passed to
            // ServiceManagerNative.asInterface to obtain an object on which getService("phone") is
            // invoked.
            Binder tmpBinder = new Binder();
            tmpBinder.attachInterface(null, "fake");
            IBinder retbinder = (IBinder) getService.invoke(tempInterfaceMethod.invoke(null, tmpBinder), "phone");
            Method serviceMethod = iTelephonyStubClass.getMethod("asInterface", IBinder.class);
            Object telephonyObject = serviceMethod.invoke(null, retbinder);
            // endCall is looked up on ITelephony itself, so an ITelephony without that method
            // throws NoSuchMethodException into the catch.
            Method endCallMethod = ITelephony.class.getMethod("endCall");
            endCallMethod.invoke(telephonyObject);

            return true;
        } catch (Exception e) {
            // Every failure, including a null "phone" binder that leaves the stub null, is only
            // logged before the fallback runs.
            Logger.e(e.getMessage());
        }

        // fall back to the TelephonyManager reflection route
        return endCallViaTelephonyManager(context, preferences);
    }

    /**
     * Incoming-call block: "silent" mutes and waits, "reject" or "not_available" end the call, and
     * any other method only mutes and notifies. It is skipped entirely when "blockforcalls" is
     * off, and method must not be null.
     */
    public static void blockAllCallPrecedure(Context context, MultiprocessPreferences.MultiprocessSharedPreferences preferences, final String number, final String method) {
        boolean start = preferences.getBoolean("blockforcalls", true);
        if(start) {
            // disableSound runs first so the user's ringer mode is saved before anything changes
            // it; because the ringer is then already silent, silenceTemporarily does not overwrite
            // that saved mode.
            disableSound(context, preferences);
            if(method.equalsIgnoreCase("silent"))
                silenceTemporarily(context, preferences);
            if(method.equalsIgnoreCase("reject") || method.equalsIgnoreCase("not_available"))
                endCallViaServiceManager(context, preferences);

            showBlockNotice(context, preferences, number, method, "in");
            // Restores the saved mode again; after a silent wait this sets the same mode a second
            // time.
            revertSound(context, preferences);
        }
    }

    /**
     * Ends the current call by the same ServiceManager route as endCallViaServiceManager but
     * without setting "isInblacklist"; on failure it tries the TelephonyManager route, and the
     * final outcome is both returned and stored as "isInblacklistOut".
     */
    @SuppressLint("PrivateApi")
    public static boolean blockCallOut(Context context, MultiprocessPreferences.MultiprocessSharedPreferences preferences) {
        boolean result = false;
        try {
            Class<?> iTelephonyStubClass = ITelephony.class.getClasses()[0];
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Class<?> serviceManagerStubClass = Class.forName("android.os.ServiceManagerNative");
            Method getService = serviceManagerClass.getMethod("getService", String.class);

            Method tempInterfaceMethod = serviceManagerStubClass.getMethod("asInterface", IBinder.class);
            Binder tmpBinder = new Binder();
            tmpBinder.attachInterface(null, "fake");
            IBinder retbinder = (IBinder) getService.invoke(tempInterfaceMethod.invoke(null, tmpBinder), "phone");
            Method serviceMethod = iTelephonyStubClass.getMethod("asInterface", IBinder.class);
            Object telephonyObject = serviceMethod.invoke(null, retbinder);
            Method endCallMethod = ITelephony.class.getMethod("endCall");
            endCallMethod.invoke(telephonyObject);

            result = true;
        } catch (Exception e) {
            Logger.e("XSE_ " + e.getMessage());
            result = endCallViaTelephonyManager(context, preferences);
        }

        // Written on every path, so a false result here also replaces a true left by an earlier
        // call.
        preferences.edit().putBoolean("isInblacklistOut", result).apply();
        return result;
    }

    /**
     * Same sequence as blockAllCallPrecedure, except that every method other than "silent",
     * including unknown ones, ends the call.
     */
    public static void blockCallPrecedure(Context context, MultiprocessPreferences.MultiprocessSharedPreferences preferences, final String number, final String method) {
        Logger.d("FFF DSA_ block number="+number);
        boolean start = preferences.getBoolean("blockforcalls", true);
        if(start) {
            disableSound(context, preferences);
            if(method.equalsIgnoreCase("silent"))
                silenceTemporarily(context, preferences);
            else
                endCallViaServiceManager(context, preferences);

            // The method is handed on, but showBlockNotice only passes it to the notification when
            // the number is empty.
            showBlockNotice(context, preferences, number, method, "in");
            revertSound(context, preferences);
        }
    }

    /**
     * Block path that leaves the ringer untouched and relies on TelecomManager. Without
     * ANSWER_PHONE_CALLS it only logs, and with "silent" it marks the call and posts the notice
     * without ending the call.
     */
    public static void blockCallPrecedureOreoPlus(Context context, MultiprocessPreferences.MultiprocessSharedPreferences preferences, final String number, final String method) {

        // Set before the "blockforcalls" check, so the flag is set even when blocking is switched
        // off or the permission is missing.
        preferences.edit().putBoolean("isInblacklist", true).apply();
        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        boolean start = preferences.getBoolean("blockforcalls", true);
        if(start) {
            if (tm != null) {
                Logger.d("XSE_ telecomManager not null here");
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                    Logger.d("XSE_ 18 here");
                    if (method.equalsIgnoreCase("silent")) {

                        try {
                            preferences.edit().putBoolean("isInblacklist", true).apply();
                            showBlockNotice(context, preferences, number, method, "in");
                        } catch (Exception e) {
                            Logger.e("XSE_ " + e.getMessage());
                        }

                    } else {
                        try {
                            // A notice appears only when CallEnder.endCall returns true; a false
                            // result shows nothing and tries no fallback.
                            if (CallEnder.endCall(tm)) {
                                preferences.edit().putBoolean("isInblacklist", true).apply();
                                showBlockNotice(context, preferences, number, method, "in");
                            }
                        } catch (Exception e) {
                            Logger.e("XSE_ " + e.getMessage());
                            // Only an exception from CallEnder leads to the reflective route, and
                            // that route's result decides whether the notice appears.
                            if (endCallViaServiceManager(context, preferences)) {
                                showBlockNotice(context, preferences, number, method, "in");
                            }

                        }

                    }
                } else {
                    Logger.d("XSE_ ANSWER_PHONE_CALLS NOT granted 17 here");
                }
            } else {
                Logger.d("XSE_ telecomManager null here");
            }
        }
    }

    /**
     * Outgoing counterpart: ends the call with blockCallOut, then posts a notice whatever the
     * result, with "parent_notice" taking precedence over "child_notice".
     */
    public static void blockOut(final Context context, MultiprocessPreferences.MultiprocessSharedPreferences preferences, String number) {
        Logger.i("FFF DSA_ block number=" + number);
        boolean start = preferences.getBoolean("blockforcalls", true);
        if (start) {
            blockCallOut(context, preferences);
            // With "parent_notice" on, which is the default, the child branch never runs; method
            // "reject" makes the title read as a blocked call.
            if (preferences.getBoolean("parent_notice", true)) {
                displayNotification(context, preferences, "reject", "out");
            } else if (preferences.getBoolean("child_notice", false)) {
                displayFakeNotification(context, number);
            }
        }
    }

    public static void sendSms(final Context context, final String smsbody, boolean enabled) {
    }

    /**
     * Saves the current ringer mode under "ringerModeList" and then silences the ringer so
     * revertSound can put it back. The mode is stored before setRingerMode, so if silencing throws
     * the mode is still saved but this call does not set "was_disable_call_sound_into_app". With
     * no AudioManager nothing is saved or changed.
     */
    private static void disableSound(Context context, MultiprocessPreferences.MultiprocessSharedPreferences preferences) {
        Logger.d("DDH_ disableSound");
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerModeList = -1;
        if (audio != null) {
            try {
                ringerModeList = audio.getRingerMode();
                preferences.edit()
                        .putInt("ringerModeList", ringerModeList)
                        .apply();

                // From Android N, a change that toggles Do Not Disturb throws SecurityException
                // unless the app has Do Not Disturb access; the catch below absorbs it.
                audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);

                preferences.edit()
                        .putBoolean("was_disable_call_sound_into_app", true)
                        .apply();
            } catch (Exception e) {
                Logger.e("DDH_ " + e.getMessage());
            }
        }
    }

    /**
     * Posts the parent notification, or the child one when "parent_notice" is off and
     * "child_notice" is on. A null or empty number is replaced by the unknown label. An empty
     * number passes the given method to displayNotification, while a null or non-empty number
     * passes the stored "methodblock_preference" (default "reject"). Every branch posts with
     * direction "in".
     */
    private static void showBlockNotice(Context context, MultiprocessPreferences.MultiprocessSharedPreferences preferences, String number, String method, String direction) {
        if(number != null) {
            if (number.equalsIgnoreCase("")) {
                number = context.getResources().getString(R.string.unknown);
                if (preferences.getBoolean("parent_notice", true)) {
                    displayNotification(context, preferences, method, "in");
                } else if (preferences.getBoolean("child_notice", false)) {
                    displayFakeNotification(context, number);
                }
            } else {
                if (preferences.getBoolean("parent_notice", true)) {
                    displayNotification(context, preferences, preferences.getString("methodblock_preference", "reject"), "in");
                } else if (preferences.getBoolean("child_notice", false)) {
                    displayFakeNotification(context, number);
                }
            }
        } else {
            number = context.getResources().getString(R.string.unknown);
            if (preferences.getBoolean("parent_notice", true)) {
                displayNotification(context, preferences, preferences.getString("methodblock_preference", "reject"), "in");
            } else if (preferences.getBoolean("child_notice", false)) {
                displayFakeNotification(context, number);
            }
        }
    }

    /**
     * Deletes the system call-log row whose _ID equals lastLogId; number is not read. A lastLogId
     * of -1, the failure value of getIdFromCallLogLastCall, matches no row.
     */
    public static void deleteLastCallLog(final Context context, String number, int lastLogId) {
        Logger.d("XSE_2 deleteLastCallLog");
        try {
            // Below Android M the permission is granted at install time, so only M and later need
            // the runtime check; without the permission the method logs and returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                Logger.e("XSE_ FFF no permission WRITE_CALL_LOG");
                return;
            } else {
                context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " = ? ", new String[]{String.valueOf(lastLogId)});
            }
        } catch (Exception ex) {
            // Provider errors, such as a SecurityException, are logged and swallowed.
            Logger.e("Exception, unable to remove # from call log: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Deletes the newest call-log row whose number equals phone exactly, so the same number stored
     * in another format, for example with a country prefix, is not matched. It first blocks the
     * thread one second, so it must not run on the main thread. It returns false only when the
     * permission is missing or an exception escapes the inner block, such as an interrupted wait;
     * a missing row or a failed query still returns true.
     */
    public static boolean deleteLastCallLogSilent(Context context, String phone) {
        try {
            Thread.sleep(1000);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                Cursor managedCursor = null;
                try {
                    // Sorting by DATE descending makes moveToFirst land on the most recent
                    // matching call.
                    managedCursor = context.getContentResolver().query(
                            CallLog.Calls.CONTENT_URI, null,
                            CallLog.Calls.NUMBER + " = ? ",
                            new String[]{phone},
                            CallLog.Calls.DATE + " DESC"
                    );
                    if (managedCursor != null) {
                        boolean b = managedCursor.moveToFirst();
                        if (b) {

                            int callId = managedCursor.getInt(managedCursor.getColumnIndexOrThrow(CallLog.Calls._ID));
                            context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " = ? ", new String[]{String.valueOf(callId)});
                        }
                    }
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                } finally {
                    // The cursor is closed on every path, including after a failed delete.
                    if (managedCursor != null && !managedCursor.isClosed()) {
                        managedCursor.close();
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("Exception, unable to remove # from call log: " + e.toString());
            return false;
        }

        return true;
    }

    public static void displayFakeNotification(final Context context, final String number) {
    }

    /**
     * Posts the blocked-call notification that opens MainActivity with the log action. It is
     * skipped when "calljournal" is off, and every exception is logged and swallowed, so callers
     * never see a failure.
     */
    public static void displayNotification(Context context, MultiprocessPreferences.MultiprocessSharedPreferences preferences, final String method, final String direction) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
            boolean notiforcalls = preferences.getBoolean("calljournal", true);
            if (notiforcalls) {
                // Every notice uses the id from "notice_call" (default 6), so each one replaces
                // the previous instead of stacking.
                int notiid = preferences.getInt("notice_call", 6);
                NotificationCompat.Builder builder;
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The channel id is fixed; creating a channel that already exists does not
                    // reset the importance or sound the user chose, so repeating this on each
                    // notice is harmless.
                    String strChannelId = "NOTIFICATION_CHANNEL_ID";
                    NotificationChannel notificationChannel = new NotificationChannel(strChannelId, "CallBlocker Call Blocked", NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setShowBadge(true);
                    notificationChannel.setSound(null, null);
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                    builder = new NotificationCompat.Builder(context, strChannelId);
                } else {
                    // Before Oreo there are no channels, so priority and auto-cancel are set on
                    // the builder itself.
                    builder = new NotificationCompat.Builder(context);
                    try {
                        builder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                    builder.setPriority(Notification.PRIORITY_HIGH);
                }
                // Badge counter kept in MainPref: the stored value is shown and then incremented,
                // so a stored 3 shows 3 and saves 4; it starts at 1 and nothing here resets it.
                int number_of_notification = 1;
                number_of_notification = sharedPreferences.getInt("number_of_notification", 1);
                builder.setNumber(number_of_notification);
                number_of_notification++;
                sharedPreferences.edit().putInt("number_of_notification", number_of_notification).apply();
                // The title depends only on whether method is "silent"; every other method,
                // including "not_available", reads as a blocked call.
                if (method.equalsIgnoreCase("silent"))
                    builder.setContentTitle(context.getResources().getString(R.string.silent_call));
                else
                    builder.setContentTitle(context.getResources().getString(R.string.blocked_call));
                builder.setTicker(context.getResources().getString(R.string.call_has_been_blocked));
                if (direction.equalsIgnoreCase("out"))
                    builder.setSmallIcon(R.drawable.ic_phone_lock_grey600_36dp);
                else
                    builder.setSmallIcon(R.drawable.ic_phone_lock_grey600_36dp);
                builder.setContentText(context.getResources().getString(R.string.app_name));
                builder.setAutoCancel(true);
                Intent intent = new Intent(context, MainActivity.class);
                intent.setAction("ru.zenvotia.blockcall.Log");
                PendingIntent resultPendingIntent;

                // addParentStack places the parent activities MainActivity declares in the
                // manifest below the launch intent.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(intent);

                // FLAG_IMMUTABLE is only defined from Android M, so older versions pass
                // FLAG_ONE_SHOT alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                } else {
                    resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
                }
                builder.setContentIntent(resultPendingIntent);
                Notification noti = builder.build();
                if (notificationManager != null) {
                    notificationManager.notify(notiid, noti);
                }
            }
        } catch (Exception e) {
            Logger.e("EPT_ " + e.getMessage());
        }
    }

    /**
     * Ends the call through the private getITelephony of the TelephonyManager's runtime class;
     * getDeclaredMethod searches only that class, not its superclasses. With a null
     * TelephonyManager nothing is called and true is still returned. On an exception the message
     * is kept in lastErrorMessage and the result of endCallAndStoreError is returned.
     */
    private static boolean endCallViaTelephonyManager(final Context context, MultiprocessPreferences.MultiprocessSharedPreferences preferences) {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Method getTelMethod = null;
        try {
            Class<?> classTelephony = null;
            if (tm != null) {
                classTelephony = Class.forName(tm.getClass().getName());
            }

            if (classTelephony != null) {
                getTelMethod = classTelephony.getDeclaredMethod("getITelephony");
            }

            if (getTelMethod != null) {
                getTelMethod.setAccessible(true); // private ==> accessible
                ITelephony telephony = (ITelephony) getTelMethod.invoke(tm);
                ITelephony.class.getMethod("endCall").invoke(telephony);
            }

        } catch (Exception e) {
            String msg = e.getMessage();
            Logger.e("XSE_ Error:" + msg);
            // A null message is stored as empty so the contains checks in endCallAndStoreError
            // cannot throw.
            lastErrorMessage = msg == null ? "" : msg;
            result = endCallAndStoreError(context, preferences);
            return result;
        }

        return result;
    }

    /**
     * Retries by looking up endCall on the runtime class of the returned stub instead of on
     * ITelephony. It returns false only after an exception; a null stub returns true without
     * ending anything. On failure it stores "MODIFY_PHONE_STATE permission required" under
     * "WHEN_REJECT_MODIFY_PHONE_STATE_ERROR_MESSAGE" when this message or the previous one
     * contains that text, and an empty string otherwise.
     */
    private static boolean endCallAndStoreError(Context context, MultiprocessPreferences.MultiprocessSharedPreferences preferences) {
        boolean result = true;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A null TelephonyManager makes this line throw, which is handled like any other
            // failure.
            Method getTelMethod = telephonyManager.getClass().getDeclaredMethod("getITelephony");
            getTelMethod.setAccessible(true);
            Object telephonyStub = getTelMethod.invoke(telephonyManager);
            if (telephonyStub != null) {
                // getDeclaredMethod finds endCall only when the stub's own class declares it; an
                // inherited method throws NoSuchMethodException.
                Method endCall = telephonyStub.getClass().getDeclaredMethod("endCall");
                endCall.invoke(telephonyStub);
            }
        } catch (Exception e) {
            result = false;
            String msg = e.getMessage();
            Logger.e("XSE_ Error:" + e.getMessage());
            msg = msg == null ? "" : msg;
            // remember whether either attempt failed for lack of MODIFY_PHONE_STATE
            if (!lastErrorMessage.contains("MODIFY_PHONE_STATE permission required") && !msg.contains("MODIFY_PHONE_STATE permission required")) {
                preferences.edit().putString("WHEN_REJECT_MODIFY_PHONE_STATE_ERROR_MESSAGE", "").apply();
            } else {
                preferences.edit().putString("WHEN_REJECT_MODIFY_PHONE_STATE_ERROR_MESSAGE", "MODIFY_PHONE_STATE permission required").apply();
                // Clearing the message here stops an already recorded permission error from
                // counting again in a later failure.
                lastErrorMessage = "";
            }
        }

        return result;
    }

    /**
     * Class objects compare by identity, so types with the same name loaded by different class
     * loaders do not match.
     */
    private static boolean methodMatches(final String methodName, final Class[] parameterTypes, final Method method) {
        return methodName.equals(method.getName())
                && Arrays.equals(method.getParameterTypes(), parameterTypes);
    }

    /**
     * Returns the start of today's window as an HHmm integer. With "commonsch_bydays" off, or a
     * day outside 1 to 7, common_from comes back unchanged; otherwise the day's own string is
     * parsed, so "0830" gives 830 and a missing value gives 0. daynow follows Calendar numbering,
     * 1 for Sunday through 7 for Saturday, and a non-numeric stored value throws
     * NumberFormatException to the caller.
     */
    public static int getFromSchCommonBydays(int daynow, MultiprocessPreferences.MultiprocessSharedPreferences preferences, int common_from) {
        int block_common_schfrom_day = common_from;
        if(preferences.getBoolean("commonsch_bydays", false)) {
            if(daynow == 1) {
                block_common_schfrom_day = Integer.parseInt(preferences.getString("sch_day_Su_from", "0000"));
            } else if(daynow == 2) {
                block_common_schfrom_day = Integer.parseInt(preferences.getString("sch_day_Mo_from", "0000"));
            }else if(daynow == 3) {
                Logger.d("SWQ_ SCH_DAY_TU_FROM="+preferences.getString("sch_day_Tu_from", "0000"));
                block_common_schfrom_day = Integer.parseInt(preferences.getString("sch_day_Tu_from", "0000"));
            } else if(daynow == 4) {
                Logger.d("SWQ_ SCH_DAY_WE_FROM="+preferences.getString("sch_day_We_from", "0000"));
                block_common_schfrom_day = Integer.parseInt(preferences.getString("sch_day_We_from", "0000"));
            } else if(daynow == 5) {
                block_common_schfrom_day = Integer.parseInt(preferences.getString("sch_day_Th_from", "0000"));
            }else if(daynow == 6) {
                block_common_schfrom_day = Integer.parseInt(preferences.getString("sch_day_Fr_from", "0000"));
            }else if(daynow == 7) {
                block_common_schfrom_day = Integer.parseInt(preferences.getString("sch_day_Sa_from", "0000"));
            }
        }

        return block_common_schfrom_day;
    }

    /**
     * Returns the _ID of the newest call-log row of any type, or -1 when the log is empty, the
     * cursor is null or the query fails. It first blocks 1.5 seconds, so it must run off the main
     * thread; an interrupt only ends that wait early.
     */
    public static int getIdFromCallLogLastCall(Context context) {
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            Logger.e("XSE_ " + e.getMessage());
        }
        Cursor managedCursor = null;
        int lastId = -1;
        try {
            managedCursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null,
                    null, CallLog.Calls.DATE + " DESC");
            if (managedCursor != null) {
                int id = managedCursor.getColumnIndex(android.provider.CallLog.Calls._ID);
                int number = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
                int date = managedCursor.getColumnIndex(CallLog.Calls.DATE);

                boolean b = managedCursor.moveToFirst();
                if(b) {
                    Logger.d("XSE_ GGT_ curDate=" + System.currentTimeMillis());
                    Logger.d("XSE_ GGT_ callDate=" + managedCursor.getString(date));

                    // Any exception here or in the query, such as a missing READ_CALL_LOG
                    // permission, leaves lastId at -1.
                    lastId = Integer.parseInt(managedCursor.getString(id));

                    Logger.d("XSE_1 Number=" + managedCursor.getString(number));
                }
            } else {
                Logger.e("XSE_ cursor null");
            }
        } catch (Exception e) {
            Logger.e("XSE_ " + e.getMessage());
        } finally {
            if (managedCursor != null && !managedCursor.isClosed()) {
                managedCursor.close();
            }

        }

        Logger.d("XSE_ lastId=" + lastId);

        return lastId;
    }

    /**
     * Finds a method declared directly on clazz, public or not, with exactly these parameter
     * types; inherited methods are not searched, and an empty Optional means there is no match.
     */
    public static Optional<Method> getMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        return Arrays.stream(clazz.getDeclaredMethods())
                .filter(method -> method.getName().equals(methodName) && Arrays.equals(method.getParameterTypes(), parameterTypes))
                .findFirst();
    }

    /**
     * Returns the number of the call-log row whose _ID is lastId only when that row is an outgoing
     * call; incoming, missed or other types, a missing row and any error all give null.
     */
    public static String getNumberFromCallLogLastOutCall(Context context, int lastId) {
        Cursor managedCursor = null;
        Logger.d("XSE_1 getNumberFromCallLogLastOutCall");
        try {
            managedCursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, android.provider.CallLog.Calls._ID + "=?",
                    new String[]{String.valueOf(lastId)}, CallLog.Calls.DATE + " DESC");
            if (managedCursor != null) {
                int _id = managedCursor.getColumnIndex(CallLog.Calls._ID);
                int number = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
                int duration = managedCursor.getColumnIndex(CallLog.Calls.DURATION);
                int date = managedCursor.getColumnIndex(CallLog.Calls.DATE);
                int type = managedCursor.getColumnIndex(CallLog.Calls.TYPE);

                boolean b = managedCursor.moveToFirst();
                if (b) {
                    String phNumber = managedCursor.getString(number);
                    int type2 = Integer.parseInt(managedCursor.getString(type));
                    int thisid = Integer.parseInt(managedCursor.getString(_id));

                    Logger.d("XSE_1 lastId=" + lastId);
                    Logger.d("XSE_1 Number=" + phNumber + " ,id=" + thisid + " calltype=" + type2);

                    switch (type2) {
                        case CallLog.Calls.INCOMING_TYPE:
                            break;
                        case CallLog.Calls.OUTGOING_TYPE:
                            // The query already filters by _ID, so this check compares the id
                            // parsed back from the row with the one requested.
                            if(thisid == lastId) {
                                return phNumber;
                            }
                            break;
                    }
                    String callDate = managedCursor.getString(date);
                    new Date(Long.valueOf(callDate)).toString();
                    managedCursor.getString(duration);
                }
            } else {
                Logger.e("XSE_ cursor null");
            }
        } catch (Exception e) {
            Logger.e("XSE_ " + e.getMessage());
        } finally {
            if (managedCursor != null && !managedCursor.isClosed()) {
                managedCursor.close();
            }
        }

        return null;
    }

    /**
     * Picks a per-contact schedule value for a Calendar day, 1 for Sunday through 7 for Saturday.
     * A myblacklist of "false", in any case, gives 0, and a schedule without "_" applies to every
     * day. Otherwise at least seven numeric parts are stored Monday first, so "1_0_0_0_0_0_2" with
     * day 1 gives part 6, the value 2. Fewer parts throw ArrayIndexOutOfBoundsException,
     * non-numeric parts throw NumberFormatException, and a day outside 1 to 7 gives 0.
     */
    public static int getSchPersBydays(int day, String myblacklist, String schedule) {
        int ret = 0;
        if(!myblacklist.equalsIgnoreCase("false")) {
            if(!schedule.contains("_")) {
                ret = Integer.parseInt(schedule);
            } else {
                String[] scharray = schedule.split("_");
                int mo = Integer.parseInt(scharray[0]);
                int tu = Integer.parseInt(scharray[1]);
                int we = Integer.parseInt(scharray[2]);
                int th = Integer.parseInt(scharray[3]);
                int fr = Integer.parseInt(scharray[4]);
                int sa = Integer.parseInt(scharray[5]);
                int su = Integer.parseInt(scharray[6]);

                if(day == 1) {
                    ret = su;
                } else if(day == 2) {
                    ret = mo;
                } else if(day == 3) {
                    ret = tu;
                } else if(day == 4) {
                    ret = we;
                } else if(day == 5) {
                    ret = th;
                } else if(day == 6) {
                    ret = fr;
                } else if(day == 7) {
                    ret = sa;
                }
            }
        }
        return ret;
    }

    /**
     * Mirror of getFromSchCommonBydays for the end of the window, with the same day numbering and
     * fallback to common_till, except that a missing per-day value defaults to "2359", so an unset
     * day ends at 23:59.
     */
    public static int getToSchCommonBydays(int daynow, MultiprocessPreferences.MultiprocessSharedPreferences preferences, int common_till) {
        int block_common_schtill_day = common_till;
        if(preferences.getBoolean("commonsch_bydays", false)) {
            if(daynow == 1) {
                block_common_schtill_day = Integer.parseInt(preferences.getString("sch_day_Su_till", "2359"));
            } else if(daynow == 2) {
                block_common_schtill_day = Integer.parseInt(preferences.getString("sch_day_Mo_till", "2359"));
            }else if(daynow == 3) {
                block_common_schtill_day = Integer.parseInt(preferences.getString("sch_day_Tu_till", "2359"));
            } else if(daynow == 4) {
                block_common_schtill_day = Integer.parseInt(preferences.getString("sch_day_We_till", "2359"));
            } else if(daynow == 5) {
                block_common_schtill_day = Integer.parseInt(preferences.getString("sch_day_Th_till", "2359"));
            }else if(daynow == 6) {
                block_common_schtill_day = Integer.parseInt(preferences.getString("sch_day_Fr_till", "2359"));
            }else if(daynow == 7) {
                block_common_schtill_day = Integer.parseInt(preferences.getString("sch_day_Sa_till", "2359"));
            }
        }

        return block_common_schtill_day;
    }

    /**
     * Blocks the calling thread for about three seconds with the ringer silent; an interrupt only
     * shortens the wait before the sound is restored. A ringer the caller has already silenced is
     * left as it is, so the mode saved by the caller's disableSound stays the one restored.
     */
    private static void silenceTemporarily(final Context context, MultiprocessPreferences.MultiprocessSharedPreferences preferences) {
        preferences.edit().putBoolean("isInblacklist", true).apply();
        preferences.edit().putBoolean("wasSilentMethod", true).apply();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null && audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
            disableSound(context, preferences);
        try {
            Thread.sleep(3000);
        } catch (InterruptedException ignored) {
        }
        revertSound(context, preferences);
    }

    /**
     * Decides whether the common schedule blocks calls at this moment. It returns false when
     * "unblockall" is on, when "block_incoming_calls" is off, or when today's "sch_day_" flag is
     * off; otherwise it compares the current HHmm time with the window. A stored time that is not
     * numeric throws NumberFormatException to the caller, and context is not read.
     */
    public static boolean isBlockedByCommonScheduleBlacklist(final Context context, MultiprocessPreferences.MultiprocessSharedPreferences preferences) {
        final Calendar c = Calendar.getInstance();
        int minutes = c.get(Calendar.MINUTE);
        int hours = c.get(Calendar.HOUR_OF_DAY);

        // Builds an HHmm integer from the two zero-padded parts, so 9:05 becomes "0905" and then
        // 905, letting times compare as plain integers.
        int timenow = Integer.parseInt(String.format(Locale.getDefault(), "%1$02d", hours) + String.format(Locale.getDefault(), "%1$02d", minutes));

        int daynow = c.get(Calendar.DAY_OF_WEEK);
        boolean isBlocked = false;
        if(!preferences.getBoolean("unblockall", false)) {
            Logger.d("DSA_ unblockall");
            if (preferences.getBoolean("block_incoming_calls", true)) {
                int block_common_schfrom = Integer.parseInt(preferences.getString("commonschFrom", "0000"));
                int block_common_schtill = Integer.parseInt(preferences.getString("commonschTill", "0000"));
                // Each day defaults to enabled, so with no stored choices every day applies.
                boolean isApplied = ((daynow == Calendar.SUNDAY && preferences.getBoolean("sch_day_Su", true))
                        || (daynow == Calendar.MONDAY && preferences.getBoolean("sch_day_Mo", true))
                        || (daynow == Calendar.TUESDAY && preferences.getBoolean("sch_day_Tu", true))
                        || (daynow == Calendar.WEDNESDAY && preferences.getBoolean("sch_day_We", true))
                        || (daynow == Calendar.THURSDAY && preferences.getBoolean("sch_day_Th", true))
                        || (daynow == Calendar.FRIDAY && preferences.getBoolean("sch_day_Fr", true))
                        || (daynow == Calendar.SATURDAY && preferences.getBoolean("sch_day_Sa", true)));
                if (isApplied) {
                    Logger.d("SWQ_ 1 block_common_schfrom=" + block_common_schfrom);
                    Logger.d("SWQ_ 1 block_common_schtill=" + block_common_schtill);
                    Logger.d("SWQ_ 1 daynow=" + daynow);
                    // Per-day times replace the common ones only when "commonsch_bydays" is on.
                    block_common_schfrom = getFromSchCommonBydays(daynow, preferences, block_common_schfrom);
                    block_common_schtill = getToSchCommonBydays(daynow, preferences, block_common_schtill);

                    Logger.d("SWQ_ block_common_schfrom=" + block_common_schfrom);
                    Logger.d("SWQ_ block_common_schtill=" + block_common_schtill);

                    // A normal window is inclusive at both ends: from 800 to 1700, 08:00 and 17:00
                    // block, while 17:01, which is 1701, does not.
                    if (block_common_schfrom < block_common_schtill) {
                        isApplied = timenow >= block_common_schfrom && timenow <= block_common_schtill;
                    } else {
                        // the schedule wraps past midnight
                        isApplied = timenow >= block_common_schfrom && timenow <= 2359;
                        // With 2200 to 600, 23:00 (2300) and 05:00 (500) block while 12:00 (1200)
                        // does not. Equal ends, including the defaults 0000 and 0000, take this
                        // branch and block all day, because every time is at least 0 and at most
                        // 2359.
                        if (timenow <= block_common_schtill) {
                            isApplied = true;
                        }
                    }
                }
                if (isApplied) {
                    isBlocked = true;
                }
            }

        }
        Logger.d("SWQ_ isBlocked=" + isBlocked);
        return isBlocked;
    }

    /**
     * Restores the ringer from the mode saved by disableSound and does nothing unless
     * "was_disable_call_sound_into_app" is set. The saved value follows AudioManager's codes: 0
     * (silent) leaves the ringer as it is, 1 sets vibrate, and 2, any other value or the missing
     * default -1 set normal. A failure to set the mode is only logged.
     */
    public static void revertSound(Context context, MultiprocessPreferences.MultiprocessSharedPreferences preferences) {
        Logger.d("DDH_ revertSound");
        if(preferences.getBoolean("was_disable_call_sound_into_app", false)) {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int ringerModeList = preferences.getInt("ringerModeList", -1);
            Logger.d("DDH_ ringerModeList=" + ringerModeList);
            switch (ringerModeList) {
                case -1:
                    if (audio != null) {
                        try {
                            Logger.d("XRE_ setRingerMode 2 DDH_");
                            audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        } catch (Exception e) {
                            Logger.e(e.getMessage());
                        }
                    }
                    break;
                case 0:
                    // The ringer was already silent before blocking, so nothing is changed.
                    break;
                case 1:
                    if (audio != null) {
                        try {
                            Logger.d("XRE_ setRingerMode 1 DDH_");
                            audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        } catch (Exception e) {
                            Logger.e(e.getMessage());
                        }
                    }
                    break;
                default:
                    if (audio != null) {
                        try {
                            Logger.d("XRE_ setRingerMode 2 DDH_");
                            audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        } catch (Exception e) {
                            Logger.e(e.getMessage());
                        }
                    }
                    break;
            }
        }
    }
}
