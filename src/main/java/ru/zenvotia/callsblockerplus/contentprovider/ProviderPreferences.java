/*
 * Turns typed SharedPreferences values into text rows and back so that the values can cross
 * process boundaries. addRow flattens each value into a (key, type, value) row, and callers
 * rebuild the Java type with readValue, so the two must agree on the type tags. update and delete
 * turn ContentValues and selectionArgs into editor calls that end in one commit. Every call finds
 * its file through prefs, so the URI must carry exactly one path segment, and uriFor builds such
 * URIs.
 */
package ru.zenvotia.callsblockerplus.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

/**
 * Serves the app's SharedPreferences files to all its processes, so that the screens, the service
 * and the receivers read and write one store. content://AUTHORITY/&lt;file name&gt; stands for the
 * file of that name:
 * query: one row (key, type, value) for each key named in selectionArgs that the file holds, or
 * for every entry when selectionArgs is empty; update and insert: writes each value of the
 * ContentValues (a null value removes its key); delete: removes the keys in selectionArgs, or
 * every key when there are none. String sets are not served.
 */
public class ProviderPreferences extends ContentProvider {

    public static final String AUTHORITY = "ru.zenvotia.callsblockerplus.providerprefs";

    /**
     * These are the cursor's column names. readValue looks them up by name, so renaming one
     * affects both the writing side and the reading side.
     */
    static final String COLUMN_KEY = "key";
    static final String COLUMN_TYPE = "type";
    static final String COLUMN_VALUE = "value";

    /**
     * addRow writes these type tags and readValue reads them back. readValue returns the raw
     * string for any tag it does not know.
     */
    private static final String TYPE_STRING = "string";
    private static final String TYPE_BOOLEAN = "boolean";
    private static final String TYPE_INT = "int";
    private static final String TYPE_LONG = "long";
    private static final String TYPE_FLOAT = "float";

    static Uri uriFor(String fileName) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(fileName).build();
    }

    /** Reads the value of the cursor's current row with the type it was stored with. */
    static Object readValue(Cursor cursor) {
        // A row with type int and value "42" gives Integer 42. Text that does not parse for its
        // numeric tag throws NumberFormatException. Boolean.valueOf never throws and turns
        // anything except "true" (in any case) into false.
        String type = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TYPE));
        String value = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_VALUE));
        switch (type) {
            case TYPE_BOOLEAN:
                return Boolean.valueOf(value);
            case TYPE_INT:
                return Integer.valueOf(value);
            case TYPE_LONG:
                return Long.valueOf(value);
            case TYPE_FLOAT:
                return Float.valueOf(value);
            default:
                return value;
        }
    }

    @Override
    public boolean onCreate() {
        // Nothing is prepared here. Each call opens its file on demand through getContext().
        return true;
    }

    private SharedPreferences prefs(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return getContext().getSharedPreferences(segments.get(0), Context.MODE_PRIVATE);
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Map<String, ?> all = prefs(uri).getAll();
        MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_KEY, COLUMN_TYPE, COLUMN_VALUE});
        // Null selectionArgs and empty selectionArgs both mean every entry. selection, projection
        // and sortOrder are ignored.
        if (selectionArgs == null || selectionArgs.length == 0) {
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                addRow(cursor, entry.getKey(), entry.getValue());
            }
        } else {
            for (String key : selectionArgs) {
                // A key the file lacks yields null, which addRow skips, so the cursor can have
                // fewer rows than selectionArgs. A repeated key gives a repeated row.
                addRow(cursor, key, all.get(key));
            }
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, String key, Object value) {
        String type;
        if (value instanceof String) {
            type = TYPE_STRING;
        } else if (value instanceof Boolean) {
            type = TYPE_BOOLEAN;
        } else if (value instanceof Integer) {
            type = TYPE_INT;
        } else if (value instanceof Long) {
            type = TYPE_LONG;
        } else if (value instanceof Float) {
            type = TYPE_FLOAT;
        } else {
            // absent, or a string set
            return;
        }
        // Every value goes out as text, so Float 1.5 becomes "1.5", and the type column lets
        // readValue restore it.
        cursor.addRow(new Object[]{key, type, String.valueOf(value)});
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // The returned URI is the file's own URI, not one for a new row.
        update(uri, values, null, null);
        return uri;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SharedPreferences.Editor editor = prefs(uri).edit();
        for (String key : values.keySet()) {
            Object value = values.get(key);
            if (value == null) {
                editor.remove(key);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else {
                // Any other value type is stored as its toString text, so Double 2.5 becomes the
                // string "2.5" and readValue later returns it as a String.
                editor.putString(key, value.toString());
            }
        }
        // The count is the number of keys in values, and it includes removals of keys that were
        // absent. A failed commit reports 0.
        return editor.commit() ? values.size() : 0;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SharedPreferences prefs = prefs(uri);
        SharedPreferences.Editor editor = prefs.edit();
        int count;
        if (selectionArgs == null || selectionArgs.length == 0) {
            // This is counted before clear, so an empty file yields 0.
            count = prefs.getAll().size();
            editor.clear();
        } else {
            count = 0;
            for (String key : selectionArgs) {
                // Only keys present in the committed file are counted. A duplicate in
                // selectionArgs is counted twice, and removing an absent key is harmless.
                if (prefs.contains(key)) {
                    count++;
                }
                editor.remove(key);
            }
        }
        return editor.commit() ? count : 0;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }
}
