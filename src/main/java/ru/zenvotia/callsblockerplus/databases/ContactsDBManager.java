/*
 * Keeps one process-wide handle on the contacts database in static fields and hands out the
 * ContactsDBDataSource built over it. openDB first closes whatever is open, then opens a writable
 * database through ContactsDBHelper, and clearTable runs openDB, has the helper delete the table,
 * then runs closeDB. Because closeDB clears the cached data source, callers should fetch it again
 * through getDataSource after any close rather than keep an old reference. Each method catches and
 * logs its exceptions.
 */
package ru.zenvotia.callsblockerplus.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.zenvotia.callsblockerplus.utils.Logger;

public class ContactsDBManager
{
    private static ContactsDBHelper helper = null;
    private static SQLiteDatabase database = null;
    private static ContactsDBDataSource dataSource = null;

    public static void closeDB()
    {
        try
        {
            if(helper != null)
            {
                // Closes the database the helper hands out and then the helper itself, so both are
                // released before the reference is dropped.
                SQLiteDatabase readableDB = helper.getReadableDatabase();
                if( readableDB != null && readableDB.isOpen() == true )
                {
                    readableDB.close();
                }

                helper.close();
                helper = null;

                if( dataSource != null ) { dataSource = null; }
            }
            else
            {
                // getDataSource sets neither helper nor database, so when the data source came
                // from there alone, this branch only clears dataSource.
                if( database != null && database.isOpen() == true )
                {
                    database.close();
                    database = null;
                }

                if( dataSource != null ) { dataSource = null; }
            }
        }
        catch( Exception ex )
        {
            Logger.e(ex.getMessage());
        }
    }

    public static void openDB(Context context)
    {
        try
        {
            // The helper branch of closeDB leaves database pointing at a closed handle, so the
            // isOpen check below sends control to the branch that reopens through the helper.
            closeDB();

            if( database != null && database.isOpen() == true )
            {
                if( dataSource == null )
                {
                    dataSource = new ContactsDBDataSource(database);
                }
            }
            else
            {
                helper = ContactsDBHelper.getInstance(context);
                database = helper.getWritableDatabase();

                if( database == null ) { return; }

                if( dataSource == null )
                {
                    dataSource = new ContactsDBDataSource(database);
                }
            }
        }
        catch( Exception ex )
        {
            Logger.e(ex.getMessage());
        }
    }

    public static void clearTable(Context context)
    {
        try
        {
            openDB(context);

            // Fallback for the case where openDB logged an error and left no database.
            if( database == null )
            {
                helper = ContactsDBHelper.getInstance(context);
                if( helper != null ) { database = helper.getWritableDatabase(); }
            }

            if( database != null )
            {
                if( helper != null )
                {
                    helper.deleteTable(database);
                }
            }
            else
            {
                Logger.e("db not exists");
            }

            closeDB();
        }
        catch( Exception ex )
        {
            Logger.e(ex.getMessage());
        }
    }

    public static ContactsDBDataSource getDataSource(Context context)
    {
        // Built lazily from the helper's writable database without filling the helper or database
        // fields; returns null if opening throws.
        if( dataSource == null )
        {
            try
            {
                SQLiteDatabase writableDB = null;
                SQLiteOpenHelper sqLiteOpenHelper = ContactsDBHelper.getInstance(context);
                if( sqLiteOpenHelper != null ) { writableDB = sqLiteOpenHelper.getWritableDatabase(); }
                if( writableDB != null ) { dataSource = new ContactsDBDataSource(writableDB); }
            }
            catch( Exception ex )
            {
                Logger.e(ex.getMessage());
                return null;
            }
        }

        return dataSource;
    }
}
