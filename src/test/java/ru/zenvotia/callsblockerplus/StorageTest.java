/*
 * Robolectric tests of the stores the screens and the blocking engine share, each reached through
 * its public entry point. DBDataSource covers the list rows, the ContentResolver covers the
 * journal and SMS providers, and MultiprocessPreferences is checked against the default settings
 * file in both directions. Utility.addToBlockeditor is checked as it turns list rows into keyed
 * block-editor entries. Utility's time conversion and passcode checks are covered too.
 */
package ru.zenvotia.callsblockerplus;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessMyPref1;
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences;
import ru.zenvotia.callsblockerplus.contentprovider.ProviderLog;
import ru.zenvotia.callsblockerplus.contentprovider.ProviderSms;
import ru.zenvotia.callsblockerplus.databases.DBDataSource;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.models.DBRecord;
import ru.zenvotia.callsblockerplus.utils.Constants;
import ru.zenvotia.callsblockerplus.utils.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The stores the screens and the engine share: the list database, the journal provider, the preference stores. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Like SmsBlockingTest's helper, but the caller picks name, srt, list type, group, res1 and
     * direction; blockEditorHoldsTheEntriesTheReceiversMatch uses res1 "1" to keep one row out.
     */
    private static void add(Context context, String number, String name, String srt, String typeList, String group,
                            String res1, String direction) {
        Utility.addDBRecord(context, number, name, "00", "", srt, "false", "0000", "0000", typeList, "", "", "", group,
                DBManager.getDataSource(context), res1, "", direction, "test");
    }

    @Test
    public void recordAddedThroughTheDataSourceShowsInTheIncomingList() {
        DBDataSource dataSource = DBManager.getDataSource(context);
        // The two rows differ only in number, name and the "in" or "out" field, so getting back
        // one row shows readWithGroupsIn filters on that field.
        dataSource.insert(new DBRecord("+15550001", "Bob", "00", "", "", "false", "0000", "0000", "b",
                "", "", "", "", "0", "", "in", "true"));
        dataSource.insert(new DBRecord("+15550002", "Ann", "00", "", "", "false", "0000", "0000", "b",
                "", "", "", "", "0", "", "out", "true"));

        List<DBRecord> incoming = dataSource.readWithGroupsIn();
        assertEquals(1, incoming.size());
        assertEquals("+15550001", incoming.get(0).getNumber());
        assertEquals("Bob", incoming.get(0).getName());
    }

    @Test
    public void journalRowInsertedThroughProviderLogIsQueriedBack() {
        ContentValues values = new ContentValues();
        // Every text column gets an empty string first, so only number, type and date carry real
        // values.
        for (String key : new String[]{ProviderLog.KEY_TEXT, ProviderLog.KEY_RES1, ProviderLog.KEY_RES2,
                ProviderLog.KEY_RES3, ProviderLog.KEY_RES4, ProviderLog.KEY_RES5}) {
            values.put(key, "");
        }
        values.put(ProviderLog.KEY_NUMBER, "+15550003");
        values.put(ProviderLog.KEY_TYPE, "call");
        values.put(ProviderLog.KEY_DATE_TIME, "1700000000000");
        // insert returns the new row's item URI, and the query below uses it directly to read back
        // that one row.
        Uri row = context.getContentResolver().insert(Constants.CONTENT_URI_LOG, values);

        try (Cursor cursor = context.getContentResolver().query(row, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("+15550003", cursor.getString(cursor.getColumnIndexOrThrow(ProviderLog.KEY_NUMBER)));
            assertEquals("call", cursor.getString(cursor.getColumnIndexOrThrow(ProviderLog.KEY_TYPE)));
        }
    }

    /**
     * Every column except the row id is filled with "", leaving the id for the provider to assign;
     * only the number differs between rows.
     */
    private static ContentValues smsRow(String number) {
        ContentValues values = new ContentValues();
        for (String key : ProviderSms.ALL_COLUMN_KEYS) {
            if (!key.equals(ProviderSms.KEY_ROWID)) {
                values.put(key, "");
            }
        }
        values.put(ProviderSms.KEY_NUMBER, number);
        return values;
    }

    /** ProviderSms.CONTENT_URI stays null until the provider's first use creates it. */
    private Uri smsUri() {
        return Uri.parse("content://" + context.getString(R.string.providersms_authority) + "/sms");
    }

    private int smsCount() {
        // The whole table is queried with no selection, so the count covers every row inserted in
        // this test.
        try (Cursor cursor = context.getContentResolver().query(smsUri(), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void smsItemUriWithAnOrSelectionReachesOnlyThatRow() {
        ContentResolver resolver = context.getContentResolver();
        Uri first = resolver.insert(smsUri(), smsRow("+15550061"));
        resolver.insert(smsUri(), smsRow("+15550062"));
        // On its own the OR selection matches both rows; a count of 1 shows that the item URI's
        // row id narrows it to the first row.
        String either = ProviderSms.KEY_NUMBER + " = ? OR " + ProviderSms.KEY_NUMBER + " = ?";
        String[] numbers = {"+15550062", "+15550061"};

        try (Cursor cursor = resolver.query(first, null, either, numbers, null)) {
            assertEquals(1, cursor.getCount());
        }
        ContentValues read = new ContentValues();
        read.put(ProviderSms.KEY_RES1, "read");
        // Update and delete on the item URI also touch only the first row, so the second row
        // survives and smsCount is 1.
        assertEquals(1, resolver.update(first, read, either, numbers));
        assertEquals(1, resolver.delete(first, either, numbers));
        assertEquals(1, smsCount());
    }

    @Test
    public void smsDeleteDBOnTheProvidersUriRemovesTheSelectedRows() {
        ContentResolver resolver = context.getContentResolver();
        resolver.insert(smsUri(), smsRow("+15550071"));
        resolver.insert(smsUri(), smsRow("+15550072"));
        // The client exposes the provider in this process, so deleteDB can be called directly;
        // try-with-resources releases the client afterwards.
        try (ContentProviderClient client = resolver.acquireContentProviderClient(smsUri())) {
            ProviderSms provider = (ProviderSms) client.getLocalContentProvider();
            assertEquals(1, provider.deleteDB(smsUri(), ProviderSms.KEY_NUMBER + " = ?",
                    new String[]{"+15550071"}));
        }
        assertEquals(1, smsCount());
    }

    @Test
    public void valueWrittenThroughTheMultiprocessStoreIsWhatTheSettingsFileHolds() {
        // Written through the multiprocess store and read from the androidx default file, then the
        // reverse below; both views must agree.
        MultiprocessPreferences.getDefaultSharedPreferences(context).edit().putBoolean("blockforcalls", true).apply();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        assertTrue(settings.getBoolean("blockforcalls", false));

        // commit writes at once, so the multiprocess read that follows sees the value.
        settings.edit().putString("methodblock_preference", "not_available").commit();
        assertEquals("not_available",
                MultiprocessPreferences.getDefaultSharedPreferences(context).getString("methodblock_preference", ""));
        // A removal through the multiprocess store reaches the settings file as well.
        MultiprocessPreferences.getDefaultSharedPreferences(context).edit().remove("blockforcalls").apply();
        assertFalse(settings.contains("blockforcalls"));
    }

    @Test
    public void blockEditorHoldsTheEntriesTheReceiversMatch() {
        // Each row tests one case: plain, prefix, group member, res1 "1", direction "out", white
        // list, and a second row for the first number.
        add(context, "+15550010", "Plain", "", "b", "", "0", "in");
        add(context, "+1555", "Prefix", "+1555", "b", "", "0", "in");
        add(context, "+15550020", "Member", "", "b", "Family", "0", "in");
        add(context, "+15550030", "Off", "", "b", "", "1", "in");
        add(context, "+15550040", "Out", "", "b", "", "0", "out");
        add(context, "+15550050", "Friend", "", "w", "", "0", "in");
        add(context, "+15550010", "Twice", "", "b", "", "0", "in");

        Utility.addToBlockeditor(context, "in");
        SharedPreferences entries = MultiprocessMyPref1.getSharedPreferences(context);
        // An exact entry is keyed "number_" plus the number, and its value is fields joined by
        // "|||" whose first field is the empty srt; the repeated number still yields a single key.
        assertEquals("|||00|||false|||0000|||0000|||reject", entries.getString("number_+15550010", null));
        assertTrue(entries.getString("number_+1555", "").startsWith("+1555|||"));
        assertTrue(entries.contains("number_+15550020"));
        // The row with res1 "1" and the "out" row are both left out of the "in" pass.
        assertFalse(entries.contains("number_+15550030"));
        assertFalse(entries.contains("number_+15550040"));
        // White-list entries go under "wnumber_" and hold only the number.
        assertEquals("+15550050", entries.getString("wnumber_+15550050", null));
        // The group member's row stays in the database under its group name.
        assertEquals(1, DBManager.getDataSource(context).readByGrpName("Family").size());

        // The "out" pass adds "numberOut_" keys for "out" rows and keeps the keys from the "in"
        // pass, so both passes share one store.
        Utility.addToBlockeditor(context, "out");
        assertTrue(entries.contains("numberOut_+15550040"));
        assertTrue(entries.contains("number_+15550010"));
        // A row marked "in" is not added under a "numberOut_" key.
        assertNull(entries.getString("numberOut_+15550010", null));
    }

    @Test
    public void timesConvertBetween24HourAndAmPm() {
        // Input is accepted with or without a colon and in either letter case; hour 00 becomes 12
        // AM and back, and text that cannot be parsed is returned unchanged.
        assertEquals("06:30 PM", Utility.convert24HourToAmPm("1830"));
        assertEquals("12:05 AM", Utility.convert24HourToAmPm("00:05"));
        assertEquals("18:30", Utility.convertAmPmTo24Hour("06:30 PM"));
        assertEquals("00:05", Utility.convertAmPmTo24Hour("12:05am"));
        assertEquals("bad", Utility.convert24HourToAmPm("bad"));
    }

    @Test
    public void passcodeIsCheckedAgainstTheOneSet() {
        // Before any passcode is set, even the empty string fails; setting null clears the
        // passcode, so the old one no longer matches.
        assertFalse(Utility.checkPasscode(context, ""));
        Utility.setPasscode(context, "4321");
        assertTrue(Utility.checkPasscode(context, "4321"));
        assertFalse(Utility.checkPasscode(context, "1234"));
        Utility.setPasscode(context, null);
        assertFalse(Utility.checkPasscode(context, "4321"));
    }
}
