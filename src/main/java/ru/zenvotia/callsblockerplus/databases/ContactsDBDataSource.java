/*
 * Reads and writes rows of the blacklistplus_contacts SQLite table, turning Contact objects into
 * row values through toContentValues or toNameValues and rows back into Contacts through
 * toContact. Every method works on the one SQLiteDatabase given to the constructor, which
 * ContactsDBManager supplies and which must still be open when a method runs. Read methods open a
 * cursor, copy each row into a new list and close the cursor in a finally block, logging query and
 * cursor errors instead of throwing them. getAllItems is the one method that returns a live
 * cursor, which the caller must close. Write methods report success as a boolean taken from the
 * affected-row count or the insert row id.
 */
package ru.zenvotia.callsblockerplus.databases;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenvotia.callsblockerplus.models.Contact;
import ru.zenvotia.callsblockerplus.utils.Logger;

public class ContactsDBDataSource
{
    /**
     * The single handle every query and write goes through; this class never opens or closes it.
     */
    private SQLiteDatabase database;

    public static final String KEY_NUMBER = "number";
    public static final String KEY_NAME = "name";

    /**
     * Holds the same six columns that getAllColumns returns; res1 to res3 are read and written as
     * strings.
     */
    public static final String[] ALL_COLUMN_KEYS = new String[] {
            "_id",
            "number",
            "name",

            "res1",
            "res2",
            "res3"
    };

    /**
     * Package-private, so only classes in this package, such as ContactsDBManager, can create a
     * data source over their database.
     */
    ContactsDBDataSource(SQLiteDatabase database)
    {
        this.database = database;
    }

    /**
     * The id is concatenated into the WHERE clause, so exactly the row with that _id is targeted;
     * a null contact returns false without touching the database, and so does an id with no row,
     * since delete then reports 0.
     */
    public boolean delete(Contact contact)
    {
        long r = 0;
        if( contact != null )
        {
            r = database.delete("blacklistplus_contacts",
                    "_id = " + contact.getId(), null);
        }

        return r != 0;
    }

    /**
     * The number is bound as an argument, and every row whose number matches it exactly is
     * removed; true means at least one row went.
     */
    public boolean deleteByNumber(String number)
    {
        long r = 0;
        if( number != null )
        {
            r = database.delete("blacklistplus_contacts",
                    KEY_NUMBER + " =?", new String[]{number});
        }

        return r != 0;
    }

    /**
     * Sorted by SQL ORDER BY name; the caller owns the returned cursor and must close it.
     */
    public Cursor getAllItems()
    {
        return database.query("blacklistplus_contacts", getAllColumns(),
                null, null, null, null, KEY_NAME);
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure, so that is the value treated as false. The
     * contact's id is not sent, so the table assigns it and the passed Contact keeps its old id.
     */
    public boolean insert(Contact contact)
    {
        long r = -1;
        if( contact != null )
        {
            r = database.insert("blacklistplus_contacts", null, toContentValues(contact));
        }

        return r != -1;
    }

    /**
     * Returns every row in the order the query yields, with no ORDER BY; an empty table or a
     * failed query gives an empty list, never null.
     */
    public List<Contact> read()
    {
        List<Contact> contacts = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            cursor = database.query("blacklistplus_contacts", getAllColumns(),
                    null, null, null, null, null);
            // moveToFirst returns false on an empty cursor, which skips the loop.
            if( (cursor != null) && (cursor.moveToFirst()) )
            {
                while( !cursor.isAfterLast() )
                {
                    contacts.add(toContact(cursor));
                    cursor.moveToNext();
                }
            }
        }
        catch( Exception e )
        {
            Logger.e(e.getMessage());
        }
        finally
        {
            // Closing sits in its own try so that an error while closing is logged and the list
            // collected so far is still returned.
            try
            {
                if( (cursor != null) && (!cursor.isClosed()) ) { cursor.close(); }
            }
            catch( Exception e )
            {
                Logger.e(e.getMessage());
            }
        }

        return contacts;
    }

    /**
     * The arguments go straight to SQLiteDatabase.query, and null for any of them drops that
     * clause; for example ("number = ?", {"123"}, null, null, "name") returns the rows with number
     * 123 sorted by name.
     */
    public List<Contact> read(String selection, String[] selectionArgs, String groupBy, String having, String orderBy)
    {
        List<Contact> contacts = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            cursor = database.query("blacklistplus_contacts", getAllColumns(),
                    selection, selectionArgs, groupBy, having, orderBy);
            if( (cursor != null) && (cursor.moveToFirst()) )
            {
                while( !cursor.isAfterLast() )
                {
                    contacts.add(toContact(cursor));
                    cursor.moveToNext();
                }
            }
        }
        catch( Exception e )
        {
            Logger.e(e.getMessage());
        }
        finally
        {
            try
            {
                if( (cursor != null) && (!cursor.isClosed()) )
                {
                    cursor.close();
                }
            }
            catch( Exception e )
            {
                Logger.e("ERR:" + e.getMessage());
            }
        }

        return contacts;
    }

    /**
     * Builds the Contact with the six-argument constructor rather than toContact. If no row
     * matches, the moveToFirst result is not checked, so reading from the unpositioned cursor
     * throws, the catch logs it and null is returned.
     */
    public Contact read(long id)
    {
        Contact res = null;
        Cursor cursor = null;
        try
        {
            cursor = database.query("blacklistplus_contacts",
                            getAllColumns(), "_id=?",
                            new String[]{String.valueOf(id)},
                            null, null,
                            null, null);

            if( cursor != null )
            {
                cursor.moveToFirst();

                res = new Contact(cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_NUMBER)),
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME)),
                        cursor.getString(cursor.getColumnIndexOrThrow("res1")),
                        cursor.getString(cursor.getColumnIndexOrThrow("res2")),
                        cursor.getString(cursor.getColumnIndexOrThrow("res3")));
            }
        }
        catch( Exception e )
        {
            Logger.e("ERR:" + e.getMessage());
        }
        finally
        {
            if( (cursor != null) && (!cursor.isClosed()) )
            {
                cursor.close();
            }
        }

        return res;
    }

    /**
     * Only the name column is queried, and null names are skipped, so the list can be shorter than
     * the row count.
     */
    public ArrayList<String> readAllNames()
    {
        ArrayList<String> list = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            cursor = database.query("blacklistplus_contacts",
                    new String[]{KEY_NAME},
                    null, null, null, null, null);
            if( (cursor != null) && (cursor.moveToFirst()) )
            {
                while( !cursor.isAfterLast() )
                {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME));
                    if( name != null )
                    {
                        list.add(name);
                    }
                    cursor.moveToNext();
                }
            }
        }
        catch( Exception e )
        {
            Logger.e(e.getMessage());
        }
        finally
        {
            try
            {
                if( (cursor != null) && (!cursor.isClosed()) )
                {
                    cursor.close();
                }
            }
            catch( Exception ex )
            {
                Logger.e(ex.getMessage());
            }
        }

        return list;
    }

    /**
     * Same scheme as readAllNames: only the number column is queried, and null numbers are left
     * out.
     */
    public ArrayList<String> readAllNumbers()
    {
        ArrayList<String> list = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            cursor = database.query("blacklistplus_contacts",
                    new String[]{KEY_NUMBER},
                    null, null, null, null, null);
            if( (cursor != null) && (cursor.moveToFirst()) )
            {
                while( !cursor.isAfterLast() )
                {
                    String number = cursor.getString(cursor.getColumnIndexOrThrow(KEY_NUMBER));
                    if( number != null )
                    {
                        list.add(number);
                    }
                    cursor.moveToNext();
                }
            }
        }
        catch( Exception e )
        {
            Logger.e(e.getMessage());
        }
        finally
        {
            try
            {
                if( (cursor != null) && (!cursor.isClosed()) )
                {
                    cursor.close();
                }
            }
            catch( Exception e )
            {
                Logger.e(e.getMessage());
            }
        }

        return list;
    }

    /**
     * The id is embedded as a quoted literal, so the result is a list holding zero or one row
     * rather than a single Contact.
     */
    public List<Contact> readByCertainId(long id)
    {
        List<Contact> contacts = new ArrayList<>();
        Cursor cursor = null;

        try
        {
            cursor = database.query("blacklistplus_contacts",
                    getAllColumns(), "_id = \"" + id + "\"", null,
                    null, null, null);
            if( (cursor != null) && (cursor.moveToFirst()) )
            {
                while( !cursor.isAfterLast() )
                {
                    contacts.add(toContact(cursor));
                    cursor.moveToNext();
                }
            }
        }
        catch( Exception e )
        {
            Logger.e(e.getMessage());
        }
        finally
        {
            try
            {
                if( (cursor != null) && (!cursor.isClosed()) )
                {
                    cursor.close();
                }
            }
            catch( Exception ex )
            {
                Logger.e(ex.getMessage());
            }
        }

        return contacts;
    }

    /**
     * String.valueOf turns a null name into the text "null", so a null argument matches rows
     * literally named "null" and not rows whose name is NULL.
     */
    public List<Contact> readByName(String name)
    {
        List<Contact> contacts = new ArrayList<>();
        Cursor cursor = null;

        try
        {
            // the name is bound as an argument, never spliced into the SQL
            cursor = database.query("blacklistplus_contacts",
                    getAllColumns(), KEY_NAME + " = ?", new String[]{String.valueOf(name)},
                    null, null, null);
            if( (cursor != null) && (cursor.moveToFirst()) )
            {
                while( !cursor.isAfterLast() )
                {
                    contacts.add(toContact(cursor));
                    cursor.moveToNext();
                }
            }
        }
        catch( Exception e )
        {
            Logger.e(e.getMessage());
        }
        finally
        {
            try
            {
                if( (cursor != null) && (!cursor.isClosed()) )
                {
                    cursor.close();
                }
            }
            catch( Exception e )
            {
                Logger.e(e.getMessage());
            }
        }

        return contacts;
    }

    /**
     * Ordering is done in Java after loading, with compareByName, so the result runs from Z to A,
     * ignoring case.
     */
    public List<Contact> readSortedByName()
    {
        List<Contact> contacts = new ArrayList<>();
        Cursor cursor = null;

        try
        {
            cursor = database.query("blacklistplus_contacts",
                    getAllColumns(), null, null,
                    null, null, null);
            if( (cursor != null) && (cursor.moveToFirst()) )
            {
                while( !cursor.isAfterLast() )
                {
                    contacts.add(toContact(cursor));
                    cursor.moveToNext();
                }
            }
        }
        catch( Exception e )
        {
            Logger.e(e.getMessage());
        }
        finally
        {
            try
            {
                if( (cursor != null) && (!cursor.isClosed()) )
                {
                    cursor.close();
                }
            }
            catch( Exception e )
            {
                Logger.e(e.getMessage());
            }
        }

        // Collections.sort is stable, so contacts with equal names keep the order the query
        // returned them in.
        Collections.sort(contacts, (o1, o2) -> compareByName(o1, o2));

        return contacts;
    }

    /**
     * Splits the loaded rows into unnamed and named contacts and returns the unnamed ones first,
     * each group keeping query order.
     */
    public List<Contact> readWithGroups()
    {
        List<Contact> contacts = new ArrayList<>();

        Cursor cursor = null;
        try
        {
            cursor = database.query("blacklistplus_contacts",
                    getAllColumns(), null, null, null,
                    null, null);
            if( (cursor != null) && (cursor.moveToFirst()) )
            {
                while( !cursor.isAfterLast() )
                {
                    contacts.add(toContact(cursor));
                    cursor.moveToNext();
                }
            }
        }
        catch( Exception e )
        {
            Logger.e(e.getMessage());
        }
        finally
        {
            try
            {
                if( (cursor != null) && (!cursor.isClosed()) )
                {
                    cursor.close();
                }
            }
            catch( Exception e )
            {
                Logger.e(e.getMessage());
            }
        }

        List<Contact> named = new ArrayList<>();
        List<Contact> unnamed = new ArrayList<>();

        for( int i = 0; i < contacts.size(); i++ )
        {
            // Only an empty string counts as unnamed; a name made only of spaces goes to the named
            // group.
            if( !contacts.get(i).getName().equalsIgnoreCase("") ) { named.add(contacts.get(i)); }
            else { unnamed.add(contacts.get(i)); }
        }

        // contacts without a name come first
        unnamed.addAll(named);

        return unnamed;
    }

    /**
     * Writes every column except _id onto the row with the contact's id; false means no row had
     * that id.
     */
    public boolean update(Contact contact)
    {
        long r = 0;
        if( contact != null )
        {
            r = database.update("blacklistplus_contacts", toContentValues(contact),
                    "_id = " + contact.getId(), null);
        }

        return r != 0;
    }

    /**
     * The operands are reversed (o2 against o1), so sorting is descending: comparing "anna" with
     * "Boris" computes "Boris".compareToIgnoreCase("anna") > 0, which puts anna after Boris.
     */
    private static int compareByName(final Contact o1, final Contact o2)
    {
        return o2.getName().compareToIgnoreCase(o1.getName());
    }

    /**
     * _id is left out, so an update cannot change a row's id and an insert lets the table assign
     * it.
     */
    private ContentValues toContentValues(Contact contact)
    {
        if( contact == null ) { return null; }

        ContentValues values = new ContentValues();

        values.put(KEY_NUMBER, contact.getNumber());
        values.put(KEY_NAME, contact.getName());

        values.put("res1", contact.getRes1());
        values.put("res2", contact.getRes2());
        values.put("res3", contact.getRes3());

        return values;
    }

    /**
     * Holds only the name, so updateName and updateNameByNumber leave number and res1 to res3
     * untouched.
     */
    private ContentValues toNameValues(Contact contact)
    {
        if( contact == null ) { return null; }

        ContentValues values = new ContentValues();
        values.put(KEY_NAME, contact.getName());

        return values;
    }

    /**
     * _id uses getColumnIndexOrThrow and fails if that column is missing, while the other columns
     * use getColumnIndex.
     */
    private Contact toContact(Cursor cursor)
    {
        if( cursor == null ) { return null; }

        Contact contact = new Contact();

        contact.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        contact.setNumber(cursor.getString(cursor.getColumnIndex(KEY_NUMBER)));
        contact.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));

        contact.setRes1(cursor.getString(cursor.getColumnIndex("res1")));
        contact.setRes2(cursor.getString(cursor.getColumnIndex("res2")));
        contact.setRes3(cursor.getString(cursor.getColumnIndex("res3")));

        return contact;
    }

    public boolean updateName(Contact contact)
    {
        long r = 0;
        if( contact != null )
        {
            r = database.update("blacklistplus_contacts", toNameValues(contact),
                    "_id = " + contact.getId(), null);
        }
        return r != 0;
    }

    /**
     * The contact's id is ignored; every row whose number equals the given number receives the
     * contact's name.
     */
    public boolean updateNameByNumber(Contact contact, String number)
    {
        long r = 0;
        if( contact != null )
        {
            r = database.update("blacklistplus_contacts", toNameValues(contact),
                    KEY_NUMBER + " =?", new String[]{number});
        }

        return r != 0;
    }

    /**
     * Builds a new array on each call, so a caller that changes the returned columns cannot affect
     * later queries.
     */
    private String[] getAllColumns()
    {
        return new String[]{"_id",
                "number",
                "name",

                "res1",
                "res2",
                "res3"
        };
    }
}
