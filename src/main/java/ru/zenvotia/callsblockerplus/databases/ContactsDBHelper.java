/*
 * Manages the SQLite file callrecorder_contacts.db and its single table, blacklistplus_contacts.
 * Callers share one helper through getInstance. open makes that shared helper create the file and
 * table. deleteTable empties the table through a database handle the caller already holds.
 */
package ru.zenvotia.callsblockerplus.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class ContactsDBHelper extends SQLiteOpenHelper {

    /**
     * This is the file name in the app's database directory, and changing it starts a new, empty
     * database.
     */
    public static final String DATABASE_NAME = "callrecorder_contacts.db";
    /**
     * Built on the application context so the shared instance does not hold on to an activity.
     */
    private static ContactsDBHelper instance = null;

    public ContactsDBHelper(Context context) {
        // onUpgrade is empty, so raising this version leaves existing tables unchanged.
        super(context, DATABASE_NAME, null, 4);
    }

    /**
     * Locking on the class stops two threads from building two helpers. Only the first caller's
     * context is used, and later contexts are ignored.
     */
    public static ContactsDBHelper getInstance(Context context) {
        synchronized (ContactsDBHelper.class) {
            if (instance == null)
                instance = new ContactsDBHelper(context.getApplicationContext());
            return instance;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // "if not exists" lets this statement run against a file that already has the table.
        db.execSQL("create table if not exists blacklistplus_contacts (_id integer primary key,number text,name text,res1 text,res2 text,res3 text);");
    }

    public void deleteTable(SQLiteDatabase db) {
        // Deletes all rows but keeps the table.
        db.delete("blacklistplus_contacts", null, null);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldver, int newver) {
    }

    public ContactsDBHelper open(Context c) throws SQLiteException {
        synchronized (this) {
            // Opens the shared instance's database, which runs onCreate on first use. It returns
            // this helper, not the shared instance.
            getInstance(c).getWritableDatabase();
            return this;
        }
    }
}
