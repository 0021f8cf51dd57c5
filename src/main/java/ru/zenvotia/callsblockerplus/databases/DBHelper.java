/*
 * Creates and upgrades callrecorder.db, whose one table, blacklistplus, holds the blacklist
 * records, and hands out one shared helper. onCreate builds the full current schema. onUpgrade
 * only adds the isVisible column to files created before that column existed, and it checks first
 * so the column is never added twice.
 */
package ru.zenvotia.callsblockerplus.databases;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.zenvotia.callsblockerplus.utils.Logger;

/**
 * One shared instance per process. It holds the application context, so no Activity is kept alive
 * by it.
 */
public class DBHelper extends SQLiteOpenHelper
{
    /**
     * getInstance sets this once under the class lock, and nothing clears it.
     */
    private static DBHelper instance;
    /**
     * The file is opened in the app's database directory under this name.
     */
    public static final String DATABASE_NAME = "callrecorder.db";

    public DBHelper(Context context)
    {
        // Raising this version makes SQLiteOpenHelper call onUpgrade on existing databases the
        // next time they open.
        super(context, DATABASE_NAME, null, 7);
    }

    /**
     * The first caller's context decides which application context is used, and every later call
     * returns that same helper.
     */
    public static DBHelper getInstance(Context ctx)
    {
        synchronized( DBHelper.class )
        {
            if( instance == null )
            {
                instance = new DBHelper(ctx.getApplicationContext());
            }

            return instance;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Logger.d("GKL_ onCreate");
        // A new database already gets isVisible here, so the ALTER in onUpgrade only concerns
        // older files.
        db.execSQL(
                "create table blacklistplus (" +
                        "_id integer primary key," +
                        "number text," +
                        "title_name text," +
                        "mode text," +
                        "reminder_date_time text," +
                        "startsWith text," +
                        "false text," +
                        "schFrom text," +
                        "schTill text," +
                        "typeList text," +
                        "autoCheck text," +
                        "autoCall text," +
                        "autoSMS text," +
                        "profile text," +
                        "res1 text," +
                        "res2 text," +
                        "res3 text," +
                        "isVisible text" +
                        ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Logger.d("GKL_ onUpgrade");
        // SQLiteOpenHelper calls onUpgrade only when the stored version is lower, so this guard
        // always holds in that path and matters only for direct calls.
        if( newVersion > oldVersion )
        {
            Cursor cursor = null;
            try
            {
                // Column names come from the statement, so the check also works on an empty table.
                cursor = db.rawQuery("SELECT * FROM blacklistplus limit 1;", null, null);
                cursor.moveToFirst();
                // getColumnIndex returns -1 for an absent name, as on a file whose table predates
                // isVisible.
                int idx = cursor.getColumnIndex("isVisible");
                if( idx != -1 )
                {
                    Logger.d("GKL_ column present");
                }
                else
                {
                    Logger.d("GKL_ column not exist");
                    // Existing rows get 'true'. Checking first keeps a repeated upgrade from
                    // failing on a duplicate column.
                    db.execSQL("ALTER TABLE blacklistplus ADD COLUMN isVisible TEXT DEFAULT 'true'");
                }
            }
            catch( Exception ex )
            {
                // Errors are only logged. onUpgrade still returns normally, so the new version is
                // stored and this check won't run again until the version rises.
                Logger.e("ErrL:" + ex.getLocalizedMessage());
            }
            finally
            {
                // The cursor is closed in finally so that an exception from the ALTER does not
                // leak it.
                if( cursor != null && !cursor.isClosed() ) { cursor.close(); }
            }
        }
    }
}
