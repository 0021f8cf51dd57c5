/*
 * Builds a copy of the device's phone contacts on a background thread and writes it into the app's
 * own stores. onPreExecute runs on the UI thread first: it empties the in-memory lists and the
 * contacts table, and records whether contacts may be read. doInBackground then reads the contacts
 * provider twice and normalises each number. It keeps the first name seen for each distinct number
 * in the parallel numbers and names lists. Those lists then rewrite the multiprocess contact
 * preferences, rename matching blacklist entries and refill the contacts table, and onPostExecute
 * closes the contacts database.
 */
package ru.zenvotia.callsblockerplus;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessMyPrefContacts;
import ru.zenvotia.callsblockerplus.databases.ContactsDBManager;
import ru.zenvotia.callsblockerplus.databases.DBManager;
import ru.zenvotia.callsblockerplus.models.Contact;
import ru.zenvotia.callsblockerplus.models.DBRecord;
import ru.zenvotia.callsblockerplus.utils.Logger;

public class PhoneBook extends AsyncTask<Void, Void, Void> {

    /**
     * Parallel to names: the name at index i belongs to the number at index i, entries are only
     * added in pairs, and numbers holds no duplicate strings.
     */
    private final ArrayList<String> numbers = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();
    private final Context con;
    /**
     * Set in onPreExecute before doInBackground runs; when false, doInBackground skips all work
     * and only returns null.
     */
    private boolean permissionGranted;

    public PhoneBook(Context context) {
        this.con = context;
    }

    @Override
    protected Void doInBackground(Void... params) {

        Logger.d("DDF_ DUG_ ZAE_ doInBackground");

        if (permissionGranted) {
            Cursor phones = null;
            try {
                // The first pass asks only for id, number and display name.
                String[] projection = new String[]{
                        ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                };
                phones = con.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        projection, null, null, null);

                if (phones != null) {

                    // Region code from the SIM, needed to parse numbers written without a country prefix
                    final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    // With no TelephonyManager the region stays null. A number without a leading +
                    // then cannot be resolved, and parse throws NumberParseException, so the row
                    // is skipped.
                    String regionCode = null;
                    TelephonyManager tm = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        regionCode = tm.getSimCountryIso().toUpperCase(Locale.getDefault());
                    }

                    Phonenumber.PhoneNumber parsed = null;

                    while (phones.moveToNext()) {
                        String num = phones.getString(phones.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        String name;
                        try {
                            name = phones.getString(phones.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        } catch (Exception e) {
                            Logger.e("ZAE_ err:" + e.getLocalizedMessage());
                            // A row whose name cannot be read keeps its number as the name.
                            name = num;
                        }
                        try {
                            // Reset for each row, so a parse result from the previous row is never
                            // reused.
                            parsed = null;
                            // Only parse numbers that are no service codes and have no international prefix
                            if (!num.contains("*") && !num.contains("#") && !num.startsWith("+")) {
                                parsed = phoneUtil.parse(num, regionCode);
                            }
                            boolean isValid = false;
                            if (parsed != null) {
                                isValid = phoneUtil.isValidNumber(parsed);
                            }
                            // Numbers the library rejects keep their written form and are only
                            // stripped of separators.
                            if (isValid) {
                                // Format the particular phone number to E.164
                                num = phoneUtil.format(parsed,
                                        PhoneNumberUtil.PhoneNumberFormat.E164);
                            }
                            // Keeps only digits, +, * and #. For example "12-34 56" becomes
                            // "123456", and "*100#" stays "*100#".
                            String cleaned = num.replaceAll("[^\\d+*#]", "").trim();
                            Logger.d("ZAE_ 1 num=" + cleaned);
                            // The first row with a given cleaned number wins; later rows with the
                            // same number are dropped together with their name.
                            if (!numbers.contains(cleaned) && !num.trim().equalsIgnoreCase("")) {
                                numbers.add(cleaned);
                                names.add(name);
                            }
                        } catch (NumberParseException e) {
                            Logger.e("ZAE_ Err:" + e.getMessage());
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.e("ZAE_ Exception in Blacklist: " + ex.getMessage());
            } finally {
                // The cursor is closed whether or not the query or the loop threw.
                try {
                    if (phones != null && !phones.isClosed()) {
                        phones.close();
                    }
                } catch (Exception ex) {
                    Logger.e("ZAE_ Exception in Blacklist: " + ex.getMessage());
                }
            }

            // The second pass queries with every column and uses the same normalisation. Because
            // numbers is already filled, it only adds numbers the first pass did not store.
            Cursor cursor = null;
            try {
                cursor = con.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        null, null, null);
                if (cursor != null) {

                    // Region code from the SIM, needed to parse numbers written without a country prefix
                    final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    String regionCode = null;
                    TelephonyManager tm = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        regionCode = tm.getSimCountryIso().toUpperCase(Locale.getDefault());
                    }
                    Phonenumber.PhoneNumber parsed = null;

                    while (cursor.moveToNext()) {
                        String num = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        String name;
                        try {
                            name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        } catch (Exception e) {
                            Logger.e("ZAE_ err:" + e.getLocalizedMessage());
                            name = num;
                        }
                        try {
                            parsed = null;
                            // Only parse numbers that are no service codes and have no international prefix
                            if (!num.contains("*") && !num.contains("#") && !num.startsWith("+")) {
                                parsed = phoneUtil.parse(num, regionCode);
                            }
                            boolean isValid = false;
                            if (parsed != null) {
                                isValid = phoneUtil.isValidNumber(parsed);
                            }
                            if (isValid) {
                                // Format the particular phone number to E.164
                                num = phoneUtil.format(parsed,
                                        PhoneNumberUtil.PhoneNumberFormat.E164);
                            }
                            String cleaned = num.replaceAll("[^\\d+*#]", "").trim();
                            Logger.d("ZAE_ 2 num=" + cleaned);

                            if (!numbers.contains(cleaned) && !num.trim().equalsIgnoreCase("")) {
                                numbers.add(cleaned);
                                names.add(name);
                            }
                        } catch (NumberParseException e) {
                            Logger.e("ZAE_ Err:" + e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e("ZAE_ Exception in Blacklist " + e.getMessage());
            } finally {
                try {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                } catch (Exception ex) {
                    Logger.e("ZAE_ Exception in Blacklist: " + ex.getMessage());
                }
            }


            // Clearing and applying first removes the old keys even if the loop below fails
            // partway.
            MultiprocessMyPrefContacts.Editor editor = MultiprocessMyPrefContacts.getSharedPreferences(con).edit();
            editor.clear();
            editor.apply();
            try {
                for (int j = 0; j < numbers.size(); j++) {
                    String number = numbers.get(j).toLowerCase(Locale.getDefault());
                    editor.putString("numberC_" + number, number);
                }
                // The second apply writes the keys collected in the loop.
                editor.apply();
            } catch (Exception ex) {
                Logger.e("ZAE_ VCX " + ex.getMessage());
            }

            // Blacklist numbers are compared as exact strings against the cleaned contact numbers.
            ArrayList<String> black_list = new ArrayList<>(DBManager.getDataSource(con).readAllNumbers());

            for (int m = 0; m < black_list.size(); m++) {
                String number2 = black_list.get(m);
                if (numbers.contains(number2)) {
                    try {
                        // indexOf gives the position of the paired name, since each number appears
                        // only once in numbers.
                        int index = numbers.indexOf(number2);
                        DBManager.getDataSource(con).updateNameByNumber(new DBRecord("name", names.get(index)), number2);
                    } catch (Exception ex) {
                        Logger.e("ZAE_ Err:" + ex.getLocalizedMessage());
                    }
                }
            }


            // Each stored pair is inserted into the contacts table that onPreExecute emptied.
            for (int k = 0; k < numbers.size(); k++) {
                String numberB = null;
                String nameB = null;
                try {
                    numberB = numbers.get(k).trim();
                    // If the stored name is null, trim throws after numberB is already set, so
                    // nameB stays null for the insert.
                    nameB = names.get(k).trim();
                } catch (Exception ex) {
                    Logger.e("ZAE_ Err:" + ex.getLocalizedMessage());
                }

                try {
                    Objects.requireNonNull(
                            ContactsDBManager.
                                    getDataSource(con))
                            .insert(new Contact(
                                    numberB,
                                    nameB,
                                    "",
                                    "",
                                    ""));
                } catch (Exception e) {
                    Logger.e("ZAE_ err:" + e);
                    // If the first insert fails, it retries once with the number used as the name
                    // as well.
                    try {
                        Objects.requireNonNull(
                                ContactsDBManager.
                                        getDataSource(con))
                                .insert(new Contact(
                                        numberB,
                                        numberB,
                                        "",
                                        "",
                                        ""));
                    } catch (Exception ex) {
                        Logger.e("ZAE_ Err:" + ex.getMessage());
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        Logger.d("ZAE_ onPostExecute");
        // Runs on the UI thread after doInBackground, so the database is closed only once all
        // inserts are done.
        ContactsDBManager.closeDB();
    }

    @Override
    protected void onPreExecute() {
        Logger.d("SSE_ ZAE_ DUG_ PhoneBook onPreExecute");
        numbers.clear();
        names.clear();
        // The table is cleared before the background work starts, so rows from an earlier run
        // never mix with the new ones.
        ContactsDBManager.clearTable(con);
        // Below API 23 permissions are granted at install time, so reading is allowed without a
        // runtime check.
        permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(con, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }
}
