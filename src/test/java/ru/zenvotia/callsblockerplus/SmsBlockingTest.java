/*
 * Robolectric tests that hand this app's SMS receiver a hand-built PDU through the ordered
 * SMS_RECEIVED broadcast, then check what happened from outside. They look at whether a
 * lower-priority receiver standing in for the inbox still got the message, which rows the journal
 * provider holds, the notification posted and the auto-reply captured by the shadow SmsManager.
 * Each test adds list rows with add, copies them into the block editor with
 * Utility.addToBlockeditor, and only then calls receiveSms. setUp must run first, so that the fake
 * SMS service exists, the list database is empty and the inbox receiver is registered.
 */
package ru.zenvotia.callsblockerplus;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.databases.DBDataSource;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.models.DBRecord;
import ru.zenvotia.callsblockerplus.utils.Constants;
import ru.zenvotia.callsblockerplus.utils.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The blocking engine for SMS: OldSmsReceiver gets the phone's ordered SMS_RECEIVED broadcast with a real PDU and
 * decides by the lists the add dialogs write.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsBlockingTest {

    /** The srt value the manual add dialog stores for an entry that is not a starts-with entry. */
    private static final String EXACT = ">&&\u00e0\u00e0\u00e0\u00a3\u00a3\u00a3\u00a4\u00a4\u00a9\u00a9234pakfhhhidjalkdf";

    /**
     * Application context shared by every helper; it reaches the list database, the preference
     * stores and the journal provider in this one process.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /** Senders whose SMS reached the inbox, the receiver after this app's in the ordered broadcast. */
    private final List<String> inbox = new ArrayList<>();

    /** The phone's SMS service, which Robolectric lacks: it names subscription 1 for SMS. */
    private static void smsService() throws Exception {
        // ISms is internal to the platform, so it is loaded by name; asSubclass fails at once if
        // it is not an IInterface.
        Class<? extends IInterface> sms = Class.forName("com.android.internal.telephony.ISms").asSubclass(IInterface.class);
        // Every proxy method answers by its return type: asBinder gets a fresh Binder, int methods
        // return 1 (so any subscription query yields 1), boolean methods return false and all
        // others return null.
        IInterface service = (IInterface) Proxy.newProxyInstance(sms.getClassLoader(), new Class<?>[]{sms},
                (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
                        : method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false : null);
        // Registering under "isms" lets SmsManager find the service through the service manager,
        // as it would on a device.
        ShadowServiceManager.addBinderService("isms", sms, service);
    }

    @Before
    public void setUp() throws Exception {
        // The service is registered before any other step, so that SMS code run later in the test
        // finds a subscription.
        smsService();
        DBDataSource dataSource = DBManager.getDataSource(context);
        // Every stored record is deleted, so rows left by an earlier test cannot match the senders
        // used here.
        for (DBRecord record : dataSource.read()) {
            dataSource.delete(record);
        }
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // At priority 0 this receiver gets the ordered broadcast only if no receiver ahead of it
        // aborts it, so an empty inbox means the SMS was dropped.
        filter.setPriority(0);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Records the "sender" extra that receiveSms puts on the intent, not the address
                // parsed from the PDU.
                inbox.add(intent.getStringExtra("sender"));
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Writes one list row whose number and name are both the given number, with the caller's srt,
     * list type ("b" or "w" in these tests) and reply text; every other field is the same in every
     * test, among them "reject" and direction "in".
     */
    private void add(String number, String srt, String typeList, String autoSms) {
        Utility.addDBRecord(context, number, number, "00", "", srt, "false", "0000", "0000", typeList, "00", "", autoSms,
                "", DBManager.getDataSource(context), "", "reject", "in", "test");
    }

    /** A 3GPP SMS-DELIVER PDU from sender (international number) with a GSM 7-bit text. */
    private static byte[] pdu(String sender, String text) {
        // Worked example: for "+15552000001" the address part is the length byte 11, then 0x91,
        // then the swapped digit pairs 0x51, 0x55, 0x02, 0x00, 0x00, 0xF1.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);                      // no service centre address
        out.write(0x04);                      // SMS-DELIVER, no more messages
        // substring(1) drops the leading '+', so the sender must start with '+' and hold only
        // digits after it.
        String digits = sender.substring(1);
        // The address length counts digits, not bytes, so 11 digits take 6 bytes.
        out.write(digits.length());
        out.write(0x91);                      // international, ISDN
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair of digits is stored swapped, so "15" becomes 0x51; an odd last digit gets
            // 0xF in its high nibble, so a final "1" becomes 0xF1.
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write((high << 4) | (digits.charAt(i) - '0'));
        }
        out.write(0x00);                      // protocol identifier
        out.write(0x00);                      // GSM 7-bit alphabet
        out.write(new byte[]{0x42, 0x10, 0x51, 0x21, 0x00, 0x00, 0x00}, 0, 7);    // 2024-01-15 12:00:00 UTC
        // The user data length counts septets, which here equals the number of characters.
        out.write(text.length());
        int bits = 0;
        int buffer = 0;
        // Each character keeps its low 7 bits and is placed at the current bit offset, and whole
        // bytes leave low end first; letters, digits and space have the same codes in the GSM
        // default alphabet. For "Hi": 0x48, then 0x69 << 7 gives buffer 0x34C8 with 14 bits, so
        // 0xC8 is written and 0x34 remains with 6 bits.
        for (char c : text.toCharArray()) {
            buffer |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(buffer & 0xFF);
                buffer >>>= 8;
                bits -= 8;
            }
        }
        // Fewer than 8 leftover bits still need one last byte, zero above them; for "Hi" that byte
        // is 0x34.
        if (bits > 0) {
            out.write(buffer & 0xFF);
        }
        return out.toByteArray();
    }

    private void receiveSms(String sender, String text) {
        // The extras match what the telephony stack sends: a PDU array and the "3gpp" format the
        // platform needs to parse it.
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu(sender, text)})
                .putExtra("format", "3gpp")
                .putExtra("sender", sender);
        context.sendOrderedBroadcast(intent, null);
        // Ordered broadcasts are delivered on the main looper, so idling it runs every receiver,
        // and any work they post there, before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The journal rows: number, type, text and res3. */
    private List<String> journal() {
        // Rows come oldest first by _id, and the four columns are joined with spaces, so an empty
        // res3 leaves a trailing space, as in "+15552000001 11 Buy now ".
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(Constants.CONTENT_URI_LOG, null, null, null, "_id ASC")) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(cursor.getColumnIndexOrThrow("number")) + " " + cursor.getString(cursor.getColumnIndexOrThrow("type"))
                        + " " + cursor.getString(cursor.getColumnIndexOrThrow("text")) + " " + cursor.getString(cursor.getColumnIndexOrThrow("res3")));
            }
        }
        return rows;
    }

    @Test
    public void smsFromListedSenderIsDroppedLoggedNotifiedAndAnswered() {
        // EXACT makes this an exact-number entry, "b" puts it on the list that drops the message,
        // and "Busy now" is the reply text expected back.
        add("+15552000001", EXACT, "b", "Busy now");
        Utility.addToBlockeditor(context, "in");

        receiveSms("+15552000001", "Buy now");
        // An empty inbox shows the SMS never reached the lower-priority receiver.
        assertEquals(List.of(), inbox);
        assertEquals(List.of("+15552000001 11 Buy now "), journal());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 11, the same value as the journal row's type; it
        // must sit on a channel that exists and carry an immutable content intent.
        Notification notice = shadowOf(manager).getNotification(11);
        assertNotNull(notice);
        assertNotNull(manager.getNotificationChannel(notice.getChannelId()));
        assertTrue(notice.contentIntent.isImmutable());
        // Only a multipart send fills these params, so the reply has to go out as a multipart
        // message even when it has one part.
        ShadowSmsManager.TextMultipartParams answer = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+15552000001", answer.getDestinationAddress());
        assertEquals(List.of("Busy now"), answer.getParts());

        // An unlisted sender reaches the inbox and adds no journal row, so the count stays 1.
        receiveSms("+15552000002", "Hello");
        assertEquals(List.of("+15552000002"), inbox);
        assertEquals(1, journal().size());
    }

    @Test
    public void listedSenderMissingFromTheContactsIsHandledOnceWithTheAbsentContactRuleOn() {
        add("+15552300001", EXACT, "b", "");
        Utility.addToBlockeditor(context, "in");
        // The absent-contact rule for SMS is switched on while the sender is also listed; the
        // single journal row shows the message is handled only once.
        MultiprocessPreferences.getDefaultSharedPreferences(context).edit().putBoolean("blockabsentnumber_sms", true).apply();

        receiveSms("+15552300001", "Hi");
        assertEquals(List.of(), inbox);
        assertEquals(List.of("+15552300001 11 Hi "), journal());
    }

    @Test
    public void startsWithEntryDropsSmsUnlessThePrefixIsWhitelistedAsForCalls() {
        // Here srt equals the number, which makes these starts-with entries that match any sender
        // beginning with the prefix.
        add("+1555210", "+1555210", "b", "");
        add("+1555220", "+1555220", "b", "");
        // The same prefix on the "w" list keeps the matching "b" entry from dropping the SMS, so
        // +15552200001 reaches the inbox and is not logged.
        add("+1555220", "+1555220", "w", "");
        Utility.addToBlockeditor(context, "in");

        receiveSms("+15552100001", "One");
        receiveSms("+15552200001", "Two");
        assertEquals(List.of("+15552200001"), inbox);
        assertEquals(List.of("+15552100001 11 One "), journal());
        // Neither entry has reply text, so nothing is sent back.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
    }
}
