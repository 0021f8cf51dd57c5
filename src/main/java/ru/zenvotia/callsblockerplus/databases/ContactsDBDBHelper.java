package ru.zenvotia.callsblockerplus.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class ContactsDBDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "callrecorder_contacts.db";
    /**
     * Built on the application context so the shared instance does not hold on to an activity.
     */
    private static ContactsDBDBHelper instance = null;

    public ContactsDBDBHelper(Context context) {
        // onUpgrade is empty, so raising this version leaves existing tables unchanged.
        super(context, DATABASE_NAME, null, 4);
    }

    public static ContactsDBDBHelper getInstance(Context context) {
        synchronized (ContactsDBDBHelper.class) {
            if (instance == null)
                instance = new ContactsDBDBHelper(context.getApplicationContext());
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

    public ContactsDBDBHelper open(Context c) throws SQLiteException {
        synchronized (this) {
            // Opens the shared instance's database, which runs onCreate on first use. It returns
            // this helper, not the shared instance.
            getInstance(c).getWritableDatabase();
            return this;
        }
    }
}
