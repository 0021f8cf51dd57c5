/*
 * Serves one SQLite table of text records through a ContentProvider, under a collection URI ending
 * in sms and item URIs ending in sms/<id>. The provider's onCreate must run first: it builds the
 * database helper, the authority-based URIs, the MIME types and the URI matcher. It also stores
 * the database file path in a static field that the static importDatabase and backupDatabase
 * methods use for whole-file copies. query, insert, update and delete each match the URI, limit
 * item URIs to their row id, open the database through the helper and notify the content resolver
 * so that watching cursors reload.
 */
package ru.zenvotia.callsblockerplus.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.utils.Logger;

public class ProviderSms extends ContentProvider {
    public static final String KEY_ROWID = "_id";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_NAME = "name";
    public static final String KEY_TYPE = "type";
    public static final String KEY_TEXT = "text";
    public static final String KEY_DATE_TIME = "date_time";
    public static final String KEY_RES1 = "res1";
    public static final String KEY_RES2 = "res2";
    public static final String KEY_RES3 = "res3";
    public static final String KEY_RES4 = "res4";
    public static final String KEY_RES5 = "res5";
    public static final String KEY_RES6 = "res6";
    public static final String KEY_RES7 = "res7";
    public static final String KEY_RES8 = "res8";
    public static final String KEY_RES9 = "res9";
    public static final String KEY_RES10 = "res10";
    public static final String KEY_RES11 = "res11";
    public static final String KEY_RES12 = "res12";
    public static final String KEY_RES13 = "res13";
    public static final String KEY_RES14 = "res14";
    public static final String KEY_RES15 = "res15";
    public static final String KEY_RES16 = "res16";
    /**
     * Every column in the order the helper's onCreate creates them, usable as a full projection.
     */
    public static final String[] ALL_COLUMN_KEYS = {KEY_ROWID, KEY_NUMBER, KEY_NAME, KEY_TYPE, KEY_TEXT, KEY_DATE_TIME, KEY_RES1, KEY_RES2, KEY_RES3, KEY_RES4, KEY_RES5, KEY_RES6, KEY_RES7, KEY_RES8, KEY_RES9, KEY_RES10, KEY_RES11, KEY_RES12, KEY_RES13, KEY_RES14, KEY_RES15, KEY_RES16};

    /**
     * Codes returned by the URI matcher: SMS for the collection path, SMS_ID for the path with a
     * numeric id.
     */
    public static final int SMS = 1;
    public static final int SMS_ID = 2;

    /**
     * Static and set by onCreate, so they are null until a provider instance has been created, and
     * the values set by the latest instance are shared by all code.
     */
    static String authority,
            mimeTypeCollection,
            mimeTypeItem;

    public static Uri CONTENT_URI;

    private static UriMatcher uriMatcher;

    Context context;

    public static final String DB_NAME = "callsblockeplus_sms";
    public static final String DATABASE_TABLE = "reminders_sms";
    /**
     * Stays null until onCreate runs; before that, importDatabase and backupDatabase throw a
     * NullPointerException from new File(null).
     */
    private static String databasePath = null;
    SQLiteDatabase database;
    SmsDatabaseHelper dbHelper;

    /**
     * Overwrites the provider's database file byte for byte with the file at dbPath. When dbPath
     * does not exist, it returns false and changes nothing.
     */
    public static boolean importDatabase(String dbPath) throws IOException {
        Logger.v("before close");

        File newDb = new File(dbPath);
        Logger.v("newDb = " + newDb);
        Logger.v("newDb.exists() = " + newDb.exists());
        File oldDb = new File(databasePath);

        if (newDb.exists()) {
            Logger.v("TAGimport here ");
            copyFile(new FileInputStream(newDb), new FileOutputStream(oldDb));
            return true;
        } else {
            return false;
        }

    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private class SmsDatabaseHelper extends SQLiteOpenHelper {

        SmsDatabaseHelper(Context context) {
            // Version 7: a database file stored with a lower version triggers onUpgrade on first
            // open.
            super(context, DB_NAME, null, 7);
        }

        @Override
        public void onCreate(SQLiteDatabase _db) {

            // Every column except the id is text not null with no default, so inserted values must
            // supply all 21 other columns or the insert fails.
            _db.execSQL("create table " + DATABASE_TABLE + " (" +
                    KEY_ROWID + " integer primary key autoincrement, " +
                    KEY_NUMBER + " text not null, " +
                    KEY_NAME + " text not null, " +
                    KEY_TYPE + " text not null, " +
                    KEY_TEXT + " text not null, " +
                    KEY_DATE_TIME + " text not null, " +
                    KEY_RES1 + " text not null, " +
                    KEY_RES2 + " text not null, " +
                    KEY_RES3 + " text not null, " +
                    KEY_RES4 + " text not null, " +
                    KEY_RES5 + " text not null, " +
                    KEY_RES6 + " text not null, " +
                    KEY_RES7 + " text not null, " +
                    KEY_RES8 + " text not null, " +
                    KEY_RES9 + " text not null, " +
                    KEY_RES10 + " text not null, " +
                    KEY_RES11 + " text not null, " +
                    KEY_RES12 + " text not null, " +
                    KEY_RES13 + " text not null, " +
                    KEY_RES14 + " text not null, " +
                    KEY_RES15 + " text not null, " +
                    KEY_RES16 + " text not null);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.d(ProviderSms.class.getName() + "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Any upgrade drops the table, so all stored rows are lost before the empty table is
            // recreated.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        context = getContext();
        dbHelper = new SmsDatabaseHelper(getContext());
        authority = getContext().getString(R.string.providersms_authority);
        CONTENT_URI = Uri.parse("content://" + authority + "/" + "sms");
        mimeTypeCollection = "vnd.android.cursor.dir/vnd." + authority + ".sms";
        mimeTypeItem = "vnd.android.cursor.item/vnd." + authority + ".sms";
        // NO_MATCH makes unknown URIs return -1, so each switch below falls to its default branch.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "sms", SMS);
        // The # wildcard matches only a numeric segment, so sms/abc matches nothing and is
        // rejected as a wrong URI.
        uriMatcher.addURI(authority, "sms/#", SMS_ID);

        // This only resolves the file path; it does not open or create the database.
        File database = getContext().getDatabasePath(DB_NAME);
        databasePath = database.getPath();

        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        switch (uriMatcher.match(uri)) {
            case SMS_ID:
                // The row id is ANDed onto any caller selection. For example, .../sms/5 with "type
                // = ?" gives "(type = ?) AND _id = 5".
                String itemId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection))
                    selection = KEY_ROWID + " = " + itemId;
                else
                    selection = "(" + selection +
                            ") AND " + KEY_ROWID + " = " + itemId;
                break;
            case SMS:
                // Collection queries default to newest first by date_time, compared as text
                // because the column is text; item queries keep the caller's order.
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = KEY_DATE_TIME + " DESC";
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        // The first call creates the file and table, or upgrades them, through the helper.
        database = dbHelper.getWritableDatabase();

        Cursor cursor = database.query(DATABASE_TABLE, projection, selection, selectionArgs, null, null, sortOrder);

        // Registered on the collection URI, so a change notified for the collection or for an item
        // URI under it reaches this cursor.
        cursor.setNotificationUri(context.getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) != SMS) {
            throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        database = dbHelper.getWritableDatabase();
        // insert returns -1 when it fails, for example on a missing not-null column, giving a
        // result URI ending in sms/-1.
        long rowID = database.insert(DATABASE_TABLE, null, values);

        Uri resultUri = ContentUris.withAppendedId(CONTENT_URI, rowID);

        // Notifies the new item's URI, which also reaches cursors registered on the collection.
        context.getContentResolver().notifyChange(resultUri, null);
        return resultUri;
    }

    /**
     * Deletes every row directly through the helper, without any URI check or change notification.
     */
    public void clearTable() {
        database = dbHelper.getWritableDatabase();
        database.delete(DATABASE_TABLE, null, null);
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
            case SMS_ID:
                // The row id is ANDed onto the caller's selection as in query; for the collection
                // URI the selection passes unchanged, so an empty selection updates every row.
                String itemId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection))
                    selection = KEY_ROWID + " = " + itemId;
                else
                    selection = "(" + selection +
                            ") AND " + KEY_ROWID + " = " + itemId;
                break;
            case SMS:
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        database = dbHelper.getWritableDatabase();
        int cnt = database.update(DATABASE_TABLE, values, selection, selectionArgs);

        // Notifies the URI as given, even when no row changed.
        context.getContentResolver().notifyChange(uri, null);
        return cnt;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
            case SMS_ID:
                // Same id narrowing as in query; with the collection URI and no selection, every
                // row is deleted.
                String itemId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection))
                    selection = KEY_ROWID + " = " + itemId;
                else
                    selection = "(" + selection + ") AND " + KEY_ROWID + " = " + itemId;
                break;
            case SMS:
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        database = dbHelper.getWritableDatabase();
        int cnt = database.delete(DATABASE_TABLE, selection, selectionArgs);

        context.getContentResolver().notifyChange(uri, null);
        return cnt;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        switch (uriMatcher.match(uri)) {
            case SMS:
                return mimeTypeCollection;
            case SMS_ID:
                return mimeTypeItem;
        }
        // Unmatched URIs get null rather than an exception.
        return null;
    }

    private static void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException {
        try (FileChannel fromChannel = fromFile.getChannel();
             FileChannel toChannel = toFile.getChannel()) {
            // Copies from position 0 for the source's full size; try-with-resources closes both
            // channels, which closes the streams as well.
            fromChannel.transferTo(0, fromChannel.size(), toChannel);
        }
    }

    public static void backupDatabase(String finalPath) throws IOException {
        // When external storage is not mounted, it returns without copying and without an error.
        if (isExternalStorageMounted()) {

            File dbFile = new File(databasePath);
            try (FileInputStream fis = new FileInputStream(dbFile);
                 OutputStream output = new FileOutputStream(finalPath)) {
                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1024-byte chunks until read returns -1 at end of file.
                while ((length = fis.read(buffer)) > 0) {
                    output.write(buffer, 0, length);
                }
                output.flush();
                output.close();
                fis.close();
            }
        }
    }

    public static String getTableName(Uri uri) {
        // Removes every slash from the path: "/sms" becomes "sms", and "/sms/5" becomes "sms5".
        return uri.getPath().replace("/", "");
    }

    public int deleteDB(Uri uri, String selection, String[] selectionArgs) {
        // The URI path ("sms") names no table, so the provider's one table is used.
        return dbHelper.getWritableDatabase().delete(DATABASE_TABLE, selection, selectionArgs);
    }
}
