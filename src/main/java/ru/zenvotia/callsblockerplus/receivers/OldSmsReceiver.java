/*
 * Decides for each incoming SMS broadcast whether to stop it, and does so by aborting the ordered
 * broadcast. onReceive records which SIM received the message, turns the current time into an HHMM
 * integer, joins the PDUs into one sender and body, and then applies the checks in a fixed order:
 * unblock-all, block-all (with an optional common schedule and whitelist), unknown sender,
 * per-prefix list entries, and finally senders missing from the contacts store. Each block goes
 * through logSms, which writes a journal row to a content provider, and then through
 * displayNotificationSMS. The lastBlockedSender field is cleared per message and doubles as the
 * "already blocked" flag that keeps the contacts check from blocking again.
 */
package ru.zenvotia.callsblockerplus.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.Calendar;
import java.util.Locale;

import ru.zenvotia.callsblockerplus.MainActivity;
import ru.zenvotia.callsblockerplus.PhoneBook;
import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessMyPref1;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessMyPrefContacts;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.utils.BlockerUtility;
import ru.zenvotia.callsblockerplus.utils.Constants;
import ru.zenvotia.callsblockerplus.utils.Logger;
import ru.zenvotia.callsblockerplus.utils.Utility;

public class OldSmsReceiver extends BroadcastReceiver {

    /**
     * Default multiprocess preferences that hold the user's blocking switches and schedules, such
     * as blockforsms, commonsch and the sch_day_* flags; assigned at the start of onReceive before
     * any helper reads them.
     */
    MultiprocessPreferences.MultiprocessSharedPreferences prefs;
    /**
     * Store of the black list ("number_" keys) and white list ("wnumber_" keys), looked up by
     * lowercased sender or sender prefix.
     */
    MultiprocessMyPref1.MultiprocessSharedMyPref1 myPrefs;
    MultiprocessMyPref1.Editor myPrefsEditor;
    /**
     * Local "MainPref" file; holds the dualsim flag, the smssim slot written by onReceive for
     * logSms, and the notification counter.
     */
    SharedPreferences mainPrefs;
    SharedPreferences.Editor mainPrefsEditor;
    int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Hour codes taken from a list entry that lead blockShortCodeSms to block; any other code lets
     * the message through.
     */
    String shortCodeZeroZero = "00";
    String shortCodeZeroTwo = "02";
    Uri inboxUri = Uri.parse("content://sms/inbox");
    boolean enabled = true;
    /**
     * Current local time as an HHMM integer, e.g. 21:07 becomes 2107 and 09:05 becomes 905, so
     * schedule bounds compare as plain numbers.
     */
    int currentTime;
    /**
     * Calendar.DAY_OF_WEEK value: 1 is Sunday through 7 for Saturday, matching the
     * sch_day_Su..sch_day_Sa checks.
     */
    int dayOfWeek;
    /**
     * Set whenever a message is blocked and reset to null for each message, so the final contacts
     * check can tell whether an earlier rule already blocked it.
     */
    String lastBlockedSender;
    /**
     * Writes one journal row through Constants.CONTENT_URI_LOG, but only while "smsjournal" is on
     * (default on); the schedule flag lands in res1 as "1" or "0".
     */
    private void logSms(Context context, String sender, String body,
                        boolean schedule){
        Logger.v("WSD_ smsjournal = "+prefs.getBoolean("smsjournal", true));
        if (prefs.getBoolean("smsjournal", true)){
            //обсчет кода SIM
            String simid = "11";
            // smssim is written by onReceive before any block, so the type column maps slot "0" to
            // "111", slot "1" to "112", and "-1" or any other value stays "11".
            if (mainPrefs.getString("smssim", "-1").equalsIgnoreCase("0"))
                simid = "111";
            if (mainPrefs.getString("smssim", "-1").equalsIgnoreCase("1"))
                simid = "112";
            //время с миллисекундами
            String millis = Long.toString(Calendar.getInstance().getTimeInMillis());

            // date_time stores epoch milliseconds as a string, taken when the row is written, not
            // the message timestamp.
            ContentValues values = new ContentValues();
            values.put("number", sender); // номер
            values.put("text", body);
            values.put("type", simid);
            values.put("date_time", millis);
            if (schedule)
                values.put("res1", "1");
            else
                values.put("res1", "0");

            //сначала ищем имя в базе данных контактов
            String contactName = DBManager.getDataSource(context).getNameByNumber(sender);
            // A blank or missing contact name falls back to the raw sender number, so res2 shows
            // the number when no name is known.
            if (contactName!=null && !contactName.trim().equalsIgnoreCase(""))
                values.put("res2", contactName);
            else
                values.put("res2", sender);
            // The spare columns res3 to res5 are filled with empty strings rather than left out.
            values.put("res3", "");
            values.put("res4", "");
            values.put("res5", "");
            context.getContentResolver().insert(Constants.CONTENT_URI_LOG, values);
        }
    }

    /**
     * Here shortCode is the hour code from a list entry (field 1), not a phone number. Only "00"
     * or "02", compared without case, leads to a block, and then only while blockforsms is on. The
     * parent notice (default on) wins; the child notice is tried only when the parent one is off.
     */
    private void blockShortCodeSms(Context context, String shortCode,
                                   String sender, String body,
                                   boolean schedule){
        if(shortCode.equalsIgnoreCase(shortCodeZeroZero) ||
                shortCode.equalsIgnoreCase(shortCodeZeroTwo)){

            if (prefs.getBoolean("blockforsms", true)){
                this.abortBroadcast();
                logSms(context, sender, body, schedule);

                // Recording the sender marks the message as blocked for the contacts check at the
                // end of onReceive.
                lastBlockedSender = sender;
                if (prefs.getBoolean("parent_notice", true)){
                    displayNotificationSMS(context, lastBlockedSender);
                }else{
                    if (prefs.getBoolean("child_notice", false)){
                        notifyChild(context, lastBlockedSender);
                    }
                }

            }
        }
    }

    /**
     * Unconditional block used by the block-all paths; it only checks blockforsms. The log keeps
     * the original sender, even null or empty, while the notification shows the R.string.unknown
     * text for a null or empty sender.
     */
    private void blockSms(Context context, String sender, String body,
                          boolean schedule){
        if (prefs.getBoolean("blockforsms", true)){
            this.abortBroadcast();
            logSms(context, sender, body, schedule);
            if (sender!=null){
                if(sender.isEmpty()){
                    lastBlockedSender = context.getResources().getString(R.string.unknown);
                    if (prefs.getBoolean("parent_notice", true)){
                        displayNotificationSMS(context, lastBlockedSender);
                    }else{
                        if (prefs.getBoolean("child_notice", false)){
                            notifyChild(context, lastBlockedSender);
                        }
                    }
                }else {
                    lastBlockedSender = sender;
                    if (prefs.getBoolean("parent_notice", true)){
                        displayNotificationSMS(context, lastBlockedSender);
                    }else{
                        if (prefs.getBoolean("child_notice", false)){
                            notifyChild(context, lastBlockedSender);
                        }
                    }
                }
            }else{
                lastBlockedSender = context.getResources().getString(R.string.unknown);
                if (prefs.getBoolean("parent_notice", true)){
                    displayNotificationSMS(context, lastBlockedSender);
                }else{
                    if (prefs.getBoolean("child_notice", false)){
                        notifyChild(context, lastBlockedSender);
                    }
                }
            }
        }
    }

    private void notifyChild(Context context, String lastBlockedSender){
    }

    /**
     * Shows a single "SMS blocked" notice that opens the log screen. It returns early when the
     * journal is off, so the notice and the journal are switched together.
     */
    public void displayNotificationSMS(Context context, String sender) {
        Logger.d("VDC_ displayNotificationSMS");
        //если предусмотрен журнал то выводим уведомление
        if (!prefs.getBoolean("smsjournal", true)) {
            return;
        }
        // The id comes from "notice_sms" (default 11) and does not change per message, so each new
        // notice replaces the previous one instead of stacking.
        int notify = prefs.getInt("notice_sms", 11);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_ID");
        // Channel creation runs on every call from API 26 up; it shares its ID with the
        // blocked-call notices, and the sound is set to null, so the channel is silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel of the blocked-call notices (BlockerUtility.displayNotification).
            NotificationChannel channel = new NotificationChannel("NOTIFICATION_CHANNEL_ID", "CallBlocker Call Blocked", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(true);
            channel.setSound(null, null);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // Running counter shown as the badge number: the first notice shows 1 and stores 2, the
        // next shows 2 and stores 3, and so on.
        builder.setNumber(mainPrefs.getInt("number_of_notification_sms", 1));
        mainPrefs.edit().putInt("number_of_notification_sms", mainPrefs.getInt("number_of_notification_sms", 1) + 1).apply();
        builder.setContentTitle(context.getResources().getString(R.string.blocked_sms));
        String contentText = context.getResources().getString(R.string.app_name);
        builder.setContentText(contentText);
        builder.setTicker(context.getResources().getString(R.string.sms_has_been_blocked));
        // иконка уведомления
        builder.setSmallIcon(R.drawable.ic_sms_locked_notice);
        builder.setAutoCancel(true);
        Intent intent = new Intent(context, MainActivity.class);
        // переходим в окно Лога
        intent.setAction("ru.zenvotia.blockcall.Log");
        // явная интент
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_ONE_SHOT, so the pending intent can be fired only once;
        // FLAG_IMMUTABLE is required on recent Android for PendingIntents.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent( 0,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        // получаем сервис уведомлений
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notify, builder.build());
    }

    /**
     * Fields must be filled here first, because every helper reads prefs, myPrefs and mainPrefs.
     * The sender is needed from the blocked-number check on, and an early return leaves the
     * message to be delivered normally.
     */
    @Override
    public void onReceive(Context context, Intent intent){
        Logger.i("SmsReceiver");
        mainPrefs = context.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        prefs = MultiprocessPreferences.getDefaultSharedPreferences(context);
        myPrefs = MultiprocessMyPref1.getSharedPreferences(context);
        myPrefsEditor = myPrefs.edit();
        mainPrefsEditor = mainPrefs.edit();

        // With dual SIM on, the "simId" extra is saved as a string, e.g. simId 1 becomes "1" and
        // is logged as type 112; a missing extra or any exception stores "-1".
        if (mainPrefs.getBoolean("dualsim", false)){
            try{
                String smsSIM = "-1";
                Bundle extras;
                if((extras = intent.getExtras()) != null){
                    smsSIM = String.valueOf(extras.getInt("simId", -1));
                }
                mainPrefsEditor.putString("smssim", smsSIM);
                mainPrefsEditor.apply();
                Logger.v("smsSIM = "+smsSIM);
            }catch(Exception e){
                Logger.e(e.getMessage());
                mainPrefsEditor.putString("smssim", "-1");
                mainPrefsEditor.apply();
            }
        }else {
            mainPrefsEditor.putString("smssim", "-1");
            mainPrefsEditor.apply();
        }

        // Two zero-padded fields are joined and parsed, e.g. hour 7 and minute 3 give "0703",
        // which becomes 703.
        Calendar now = Calendar.getInstance();
        int min = now.get(Calendar.MINUTE);
        int hours = now.get(Calendar.HOUR_OF_DAY);
        String timeNow =
                String.format(Locale.getDefault(),"%1$02d", hours)+
                        String.format(Locale.getDefault(),"%1$02d", min);

        currentTime = Integer.parseInt(timeNow);
        dayOfWeek = now.get(Calendar.DAY_OF_WEEK);

        Bundle bundle = intent.getExtras();
        if (bundle != null){

            // "pdus" holds the raw PDU byte arrays of one message. An empty array returns at once;
            // a null one leaves zero messages, a null sender and an empty body.
            Object[] pdus = (Object[]) bundle.get("pdus");
            if (pdus!=null && pdus.length < 1){
                return;
            }
            StringBuilder bodyText = new StringBuilder();
            SmsMessage[] messages = new SmsMessage[0];
            if(pdus!=null)
                messages = new SmsMessage[pdus.length];
            String sender = null;

            if(pdus!=null) {
                for (int i = 0; i < pdus.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                    // Only the first PDU sets the sender; the later parts of a multipart message
                    // are assumed to come from the same address.
                    if (sender==null){
                        sender = messages[i].getOriginatingAddress();
                    }
                    messages[i].getTimestampMillis();
                }
            }
            String body = null;
            // The bodies of all parts are joined in PDU order; if any part throws, body stays null
            // and is logged that way.
            try{
                for (SmsMessage message : messages) {
                    bodyText.append(message.getMessageBody());
                }
                body = bodyText.toString();
            }catch(Exception e){
                Logger.e(e.getMessage());
            }

            // Cleared before the rule checks so the contacts check sees only blocks made for this
            // message.
            lastBlockedSender = null;

            // "unblockall" lets every message through and wins over every other setting.
            if (prefs.getBoolean("unblockall", false)){
                return;
            }
            // Block-all mode (either switch) handles the message entirely in this branch and
            // always returns, so list and contacts checks never run in it.
            if (prefs.getBoolean("blockall", false) ||
                    prefs.getBoolean("blockall_in", false)) {
                //без общего расписания блокируем все номера кроме белых
                if (!prefs.getBoolean("commonsch", false)) {
                    //проверяем белый список
                    if (prefs.getBoolean("whiteinblack", true)){
                        // With the whitelist on, a null sender is never blocked here, and an exact
                        // "wnumber_" match also lets the message through.
                        if (sender!=null &&
                                myPrefs.getString("wnumber_"+sender.toLowerCase(Locale.ENGLISH), null) == null){
                            //ищем белый номер по префиксам отправителя
                            boolean notWhite = true;
                            // Tries prefixes from the full number down to two characters, e.g.
                            // "+7912" checks "+7912", "+791", "+79", "+7"; setting i to length-1
                            // ends the loop at the first white hit.
                            for (int i=0; i<sender.length()-1; i++){
                                if (myPrefs.getString("wnumber_"
                                        +sender.substring(0, sender.length()-i).toLowerCase(Locale.ENGLISH), null) != null){
                                    i = sender.length()-1;
                                    notWhite = false;
                                }
                            }
                            if (notWhite){
                                blockSms(context, sender, body, false);
                            }
                        }
                    }else{
                        // With the whitelist off, every message is blocked, including those with a
                        // null sender.
                        blockSms(context, sender, body, false);
                    }

                    return;
                } else {
                    //если предусмотрен разграничиваем номера по времени суток
                    int timeStartInt = Integer.parseInt(prefs.getString("commonschFrom", "0000"));
                    int timeEndInt = Integer.parseInt(prefs.getString("commonschTill", "0000"));
                    boolean dayTest = false;
                    if (dayOfWeek == 1 && prefs.getBoolean("sch_day_Su", true) ||
                            dayOfWeek == 2 && prefs.getBoolean("sch_day_Mo", true) ||
                            dayOfWeek == 3 && prefs.getBoolean("sch_day_Tu", true) ||
                            dayOfWeek == 4 && prefs.getBoolean("sch_day_We", true) ||
                            dayOfWeek == 5 && prefs.getBoolean("sch_day_Th", true) ||
                            dayOfWeek == 6 && prefs.getBoolean("sch_day_Fr", true) ||
                            dayOfWeek == 7 && prefs.getBoolean("sch_day_Sa", true)){
                        //если текущий день то проверяем время суток
                        int fromSchCommon =
                                BlockerUtility.getFromSchCommonBydays(dayOfWeek, prefs, timeStartInt);
                        int toSchCommon =
                                BlockerUtility.getToSchCommonBydays(dayOfWeek, prefs, timeEndInt);

                        // A start below the end is a same-day window. Otherwise the window wraps
                        // midnight: from 2200 to 0700, 2330 passes via the first test, 0630 via
                        // the second, and 1200 fails. Equal bounds, e.g. the 0000/0000 defaults,
                        // pass all day, because currentTime >= 0 always holds.
                        if (fromSchCommon < toSchCommon){
                            if (currentTime >= fromSchCommon && currentTime <= toSchCommon)
                                dayTest = true;
                        }else{
                            if (currentTime >= fromSchCommon)
                                dayTest = currentTime <= 2359;

                            if (!dayTest &&
                                    currentTime <= toSchCommon)
                                dayTest = true;
                        }}

                    // Blocks inside the window are logged with res1 "1"; outside the window, or on
                    // a day that is off, the message passes.
                    if (dayTest){
                        if (prefs.getBoolean("whiteinblack", true)){
                            if (sender!=null &&
                                    myPrefs.getString("wnumber_"+sender.toLowerCase(Locale.ENGLISH), null) == null){
                                //ищем белый номер по префиксам отправителя
                                boolean notWhite = true;
                                for (int i=0; i<sender.length()-1; i++){
                                    if (myPrefs.getString("wnumber_"
                                            +sender.substring(0, sender.length()-i).toLowerCase(Locale.ENGLISH), null) != null){
                                        i = sender.length()-1;
                                        notWhite = false;
                                    }
                                }
                                if (notWhite){
                                    blockSms(context, sender, body, true);
                                }
                            }
                        }else{
                            blockSms(context, sender, body, true);
                        }
                    }

                    return;
                }
            }

            // An empty or missing sender ends processing here, blocked or not, so every later step
            // can rely on a non-empty sender.
            if (sender == null || sender.isEmpty()) {
                if (prefs.getBoolean("blockunknownnumber_sms", false)) {
                    abortBroadcast();
                    // Unlike blockSms, this path ignores blockforsms and needs only
                    // blockunknownnumber_sms.
                    logSms(context, sender, body, false);
                    lastBlockedSender = context.getResources().getString(R.string.unknown);
                    if (prefs.getBoolean("parent_notice", true)) {
                        displayNotificationSMS(context, lastBlockedSender);
                    } else {
                        if (prefs.getBoolean("child_notice", false)) {
                            notifyChild(context, lastBlockedSender);
                        }
                    }
                }
                return;
            }

            // With SMS blocking off, the list checks and the contacts check are both skipped.
            if (!prefs.getBoolean("blockforsms", true)){
                return;
            }
            // Read once here for the list loop; the contacts check reuses the same values below.
            boolean commonSchedule = prefs.getBoolean("commonsch", false);
            int timeStartInt =
                    Integer.parseInt(prefs.getString("commonschFrom", "0000"));
            int timeEndInt =
                    Integer.parseInt(prefs.getString("commonschTill", "0000"));
            //поиск и блокировка необходимых номеров
            for (int i=0; i<sender.length()-1; i++){
                String num = sender.substring(0, sender.length()-i);
                boolean permission = false;
                //искать белый номер
                String whiteNumberInBlackF = "xxx";
                if (prefs.getBoolean("whiteinblack", true)){
                    whiteNumberInBlackF =
                            myPrefs.getString("wnumber_"+num.toLowerCase(Locale.ENGLISH), null);
                    if (whiteNumberInBlackF!=null && !whiteNumberInBlackF.equals("xxx")){
                        whiteNumberInBlackF = sender.substring(0, sender.length()-i);
                    }
                }
                //искать черный номер
                String storedEntry = myPrefs.getString("number_"+num.toLowerCase(Locale.ENGLISH), null);
                if (storedEntry!=null){
                    //анализ черного номера если он есть в списке блоков
                    String[] fields = storedEntry.split("\\|\\|\\|");
                    //shortCode - номер из списка
                    String shortCode = fields[0].trim();
                    //код блокировки
                    String hourCodeText = fields[1].trim();
                    //разрешено ли персональное расписание
                    String persSch = fields[2].trim();
                    // BlockerUtility turns the personal flag and the raw start/end into HHMM
                    // bounds for the current weekday.
                    int timeStartPers = BlockerUtility.getSchPersBydays(dayOfWeek, fields[2].trim(), fields[3].trim());
                    int timeEndPers = BlockerUtility.getSchPersBydays(dayOfWeek, fields[2].trim(), fields[4].trim());
                    // Exact matches do not compare against whiteNumberInBlackF; only shorter
                    // prefixes are tested against the whitelist.
                    if (i==0){
                        //если ноль тo номер должен быть таким же как и номер из списка
                        //сравниваем вновь буквы для уверенности
                        if (sender.equalsIgnoreCase(num)){
                            // Without a common schedule, either the entry's own schedule applies
                            // or, if its flag is "false", the hour code is applied at any time,
                            // followed by an auto-answer through Utility.
                            if (!commonSchedule){
                                //если персональное расписание не разрешено
                                if (persSch.equalsIgnoreCase("false")){
                                    //блокируем по коду из списка
                                    blockShortCodeSms(context, hourCodeText, sender, body, false);
                                    Utility.sendSmsAutoAnswerIncomingSms(context, sender, false);
                                }else{
                                    // The personal weekday switches are stored per listed number,
                                    // e.g. "pers_sch_day_Mo_+7912", and default to on.
                                    if (dayOfWeek == 1 && prefs.getBoolean("pers_sch_day_Su_"+num, true) ||
                                            dayOfWeek == 2 && prefs.getBoolean("pers_sch_day_Mo_"+num, true) ||
                                            dayOfWeek == 3 && prefs.getBoolean("pers_sch_day_Tu_"+num, true) ||
                                            dayOfWeek == 4 && prefs.getBoolean("pers_sch_day_We_"+num, true) ||
                                            dayOfWeek == 5 && prefs.getBoolean("pers_sch_day_Th_"+num, true) ||
                                            dayOfWeek == 6 && prefs.getBoolean("pers_sch_day_Fr_"+num, true) ||
                                            dayOfWeek == 7 && prefs.getBoolean("pers_sch_day_Sa_"+num, true)){

                                        // A start at or above the end is treated as a window
                                        // across midnight, e.g. 2300 to 0600 allows 0100 and 2330
                                        // but not 1200; equal bounds allow the whole day.
                                        if (timeStartPers >= timeEndPers){
                                            if (currentTime >= timeStartPers && currentTime <= 2359 ||
                                                    currentTime <= timeEndPers)
                                                permission = true;
                                        }else{
                                            if (currentTime >= timeStartPers && currentTime <= timeEndPers)
                                                permission = true;
                                        }
                                    }
                                    //вне расписания проверяем следующий префикс
                                    if (!permission)
                                        continue;
                                    blockShortCodeSms(context, hourCodeText, sender, body, true);
                                    Utility.sendSmsAutoAnswerIncomingSms(context, sender, false);
                                }
                                // Once an exact entry has been handled without a common schedule,
                                // shorter prefixes are not checked.
                                break;
                            }else{
                                //если общее расписание для всех номеров включено
                                permission = false;
                                // Under the common schedule this test uses the raw
                                // commonschFrom/commonschTill values, not the per-day bounds used
                                // in block-all mode, and the loop keeps going to shorter prefixes
                                // afterwards.
                                if (dayOfWeek == 1 && prefs.getBoolean("sch_day_Su", true) ||
                                        dayOfWeek == 2 && prefs.getBoolean("sch_day_Mo", true) ||
                                        dayOfWeek == 3 && prefs.getBoolean("sch_day_Tu", true) ||
                                        dayOfWeek == 4 && prefs.getBoolean("sch_day_We", true) ||
                                        dayOfWeek == 5 && prefs.getBoolean("sch_day_Th", true) ||
                                        dayOfWeek == 6 && prefs.getBoolean("sch_day_Fr", true) ||
                                        dayOfWeek == 7 && prefs.getBoolean("sch_day_Sa", true)){

                                    if (timeStartInt < timeEndInt){
                                        if (currentTime >= timeStartInt && currentTime <= timeEndInt)
                                            permission = true;
                                    }else{
                                        if (currentTime >= timeStartInt)
                                            permission = currentTime <= 2359;
                                        if (!permission &&
                                                currentTime <= timeEndInt)
                                            permission = true;
                                    }
                                }
                                if (permission) {
                                    blockShortCodeSms(context, hourCodeText, sender, body, true);
                                    Utility.sendSmsAutoAnswerIncomingSms(context, sender, false);
                                }
                            }
                        }
                    }else{
                        //если номер из списка совпадает с префиксом отправителя и не является белым
                        if (shortCode.equalsIgnoreCase(num)&&
                                !shortCode.equalsIgnoreCase(whiteNumberInBlackF)){
                            if (!commonSchedule){
                                //если персональное расписание не разрешено
                                if (persSch.equalsIgnoreCase("false")){
                                    //блокируем по коду из списка
                                    blockShortCodeSms(context, hourCodeText, sender, body, false);
                                }else{
                                    if (dayOfWeek == 1 && prefs.getBoolean("pers_sch_day_Su_"+num, true) ||
                                            dayOfWeek == 2 && prefs.getBoolean("pers_sch_day_Mo_"+num, true) ||
                                            dayOfWeek == 3 && prefs.getBoolean("pers_sch_day_Tu_"+num, true) ||
                                            dayOfWeek == 4 && prefs.getBoolean("pers_sch_day_We_"+num, true) ||
                                            dayOfWeek == 5 && prefs.getBoolean("pers_sch_day_Th_"+num, true) ||
                                            dayOfWeek == 6 && prefs.getBoolean("pers_sch_day_Fr_"+num, true) ||
                                            dayOfWeek == 7 && prefs.getBoolean("pers_sch_day_Sa_"+num, true)){

                                        if (timeStartPers < timeEndPers) {
                                            if (currentTime >= timeStartPers && currentTime <= timeEndPers) {
                                                permission = true;
                                            }
                                        } else {
                                            if (currentTime >= timeStartPers && currentTime <= 2359 ||
                                                    currentTime <= timeEndPers)
                                                permission = true;
                                        }
                                    }
                                    //вне расписания проверяем следующий префикс
                                    if (!permission)
                                        continue;
                                    blockShortCodeSms(context, hourCodeText, sender, body, true);
                                }
                                // The first prefix handled without a common schedule ends the
                                // search; under the common schedule the loop keeps running.
                                break;
                            }else{
                                //если общее расписание для всех номеров включено
                                permission = false;
                                if (dayOfWeek == 1 && prefs.getBoolean("sch_day_Su", true) ||
                                        dayOfWeek == 2 && prefs.getBoolean("sch_day_Mo", true) ||
                                        dayOfWeek == 3 && prefs.getBoolean("sch_day_Tu", true) ||
                                        dayOfWeek == 4 && prefs.getBoolean("sch_day_We", true) ||
                                        dayOfWeek == 5 && prefs.getBoolean("sch_day_Th", true) ||
                                        dayOfWeek == 6 && prefs.getBoolean("sch_day_Fr", true) ||
                                        dayOfWeek == 7 && prefs.getBoolean("sch_day_Sa", true)){
                                    if (timeStartInt < timeEndInt) {
                                        if (currentTime >= timeStartInt && currentTime <= timeEndInt) {
                                            permission = true;
                                        }
                                    } else {
                                        if (currentTime >= timeStartInt && currentTime <= 2359 ||
                                                currentTime <= timeEndInt)
                                            permission = true;
                                    }
                                }
                                if (permission)
                                    blockShortCodeSms(context, hourCodeText, sender, body, true);
                            }
                        }
                    }
                }
            }

            //проверка общего расписания
            boolean commonScheduleTest = false;
            boolean inSchedule;
            if (commonSchedule) {
                if (dayOfWeek == 1 && prefs.getBoolean("sch_day_Su", true) ||
                        dayOfWeek == 2 && prefs.getBoolean("sch_day_Mo", true) ||
                        dayOfWeek == 3 && prefs.getBoolean("sch_day_Tu", true) ||
                        dayOfWeek == 4 && prefs.getBoolean("sch_day_We", true) ||
                        dayOfWeek == 5 && prefs.getBoolean("sch_day_Th", true) ||
                        dayOfWeek == 6 && prefs.getBoolean("sch_day_Fr", true) ||
                        dayOfWeek == 7 && prefs.getBoolean("sch_day_Sa", true)){
                    if (timeStartInt < timeEndInt){
                        if (currentTime >= timeStartInt && currentTime <= timeEndInt) {
                            commonScheduleTest = true;
                        }
                    }else{
                        if (currentTime >= timeStartInt) {
                            commonScheduleTest = currentTime <= 2359;
                        }
                        if (!commonScheduleTest &&
                                currentTime <= timeEndInt)
                            commonScheduleTest = true;
                    }
                }
                inSchedule = commonScheduleTest;
            } else {
                //без общего расписания блокировка действует всегда
                inSchedule = true;
            }

            //является ли отправитель белым номером
            boolean whiteNumber = prefs.getBoolean("whiteinblack", true) &&
                    myPrefs.getString("wnumber_" + sender.toLowerCase(Locale.ENGLISH), null) != null;

            // Blocks senders who are missing from the contacts store; the PhoneBook task is
            // started whenever this switch is on.
            if (prefs.getBoolean("blockabsentnumber_sms", false) &&
                    prefs.getBoolean("blockforsms", true)) {
                MultiprocessMyPrefContacts.MultiprocessSharedMyPrefContacts contactsPrefs =
                        MultiprocessMyPrefContacts.getSharedPreferences(context);
                Logger.d("ZSS_ sender="+sender);

                // Contacts are looked up under "numberC_" plus the lowercased sender, so the
                // stored key must be written in the same form.
                String contactsNumber =
                        contactsPrefs.getString("numberC_" + sender.toLowerCase(Locale.ENGLISH), null);
                // Blocks senders not found under "numberC_" in the contacts store, unless they are
                // whitelisted, outside the schedule or already blocked by a list entry above. The
                // schedule result goes to the log as res1.
                if (contactsNumber == null && // проверить является ли контактом
                        !whiteNumber && inSchedule && lastBlockedSender == null) {
                    abortBroadcast();
                    // res1 gets the common-schedule result, which stays false when no common
                    // schedule is set, even though the block happened.
                    logSms(context, sender, body, commonScheduleTest);
                    lastBlockedSender = sender;
                    if (prefs.getBoolean("parent_notice", true)) {
                        displayNotificationSMS(context, lastBlockedSender);
                    } else {
                        if (prefs.getBoolean("child_notice", false)) {
                            notifyChild(context, lastBlockedSender);
                        }
                    }
                }

                // Runs on the thread-pool executor rather than the serial default, whether or not
                // this message was blocked.
                new PhoneBook(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }
}
