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
import android.text.TextUtils;

import androidx.annotation.NonNull;

import ru.zenvotia.callsblockerplus.R;
import ru.zenvotia.callsblockerplus.utils.Logger;

public class ProviderLog extends ContentProvider {

	Context context;
	final String tag = "LogsFromProviderLog";

	public static final String DB_NAME = "blacklist1_log1";

	public static final String KEY_NUMBER = "number";
	public static final String KEY_TYPE = "type";
	public static final String KEY_TEXT = "text";
	public static final String KEY_DATE_TIME = "date_time";
	public static final String KEY_RES1 = "res1";
	public static final String KEY_RES2 = "res2";
	public static final String KEY_RES3 = "res3";
	public static final String KEY_RES4 = "res4";
	public static final String KEY_RES5 = "res5";
	public static final String KEY_ROWID = "_id";

	static String authority;
	/**
	 * Assigned in onCreate from a string resource. Query cursors watch this URI, and insert builds
	 * row URIs from it.
	 */
	public static Uri CONTENT_URI;
	static String mimeTypeDir, mimeTypeItem;

	private static final int URI_LOG = 1;
	private static final int URI_LOG_ID = 2;

	private static UriMatcher uriMatcher;

	LogDatabaseHelper dbHelper;
	SQLiteDatabase database;


	// ПОЛУЧИТЬ ИМЯ ТАБЛИЦЫ ИЗ ЮРИ
	public static String getTableName(Uri uri) {
		String tableName = uri.getPath();
		// Removes every slash, not only the leading one, so a path of /logs gives "logs" and
		// /logs/5 gives "logs5".
		tableName=tableName.replace("/","");
		return tableName;
	}


	// ОЧИСТИТЬ ТАБЛИЦУ
	public void clearTable() {
		database = dbHelper.getWritableDatabase();
		// A null where clause removes all rows. No observer is notified by this method.
		database.delete("reminders_log", null, null);
	}


	@Override
	public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
		int cnt;
		switch (uriMatcher.match(uri)) {
		case URI_LOG:
			Logger.d(tag + "URI_LOG");
			break;
		case URI_LOG_ID:
			String id = uri.getLastPathSegment();
			Logger.d(tag + "URI_LOG_ID, " + id);
			if (TextUtils.isEmpty(selection)) {
				// A caller's selection is kept and narrowed to the row, e.g. "type = ?" becomes
				// "(type = ?) AND _id = 5".
				selection = KEY_ROWID + " = " + id;
			} else {
				selection = "(" + selection + ") AND " + KEY_ROWID + " = " + id;
			}
			break;
		default:
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}
		// The helper caches the opened database, so asking for it on each call does not reopen the
		// file.
		database = dbHelper.getWritableDatabase();

		cnt = database.delete("reminders_log", selection, selectionArgs);

		// The caller's URI is notified. Cursors from query watch CONTENT_URI together with its
		// descendants, so a delete through logs/5 reaches them too.
		context.getContentResolver().notifyChange(uri, null);
		return cnt;
	}


	// УДАЛЕНИЕ ИЗ ТАБЛИЦЫ ЖУРНАЛА
	public int deleteDB(Uri uri, String selection, String[] selectionArgs) {
		// The URI path ("logs") names no table, so the provider's one table is used, and no
		// change is notified.
		return dbHelper.getWritableDatabase().delete("reminders_log", selection, selectionArgs);
	}


	@Override
	public String getType(@NonNull Uri uri) {
		Logger.d(tag + "getType, " + uri.toString());
		switch (uriMatcher.match(uri)) {
		case URI_LOG:
			return mimeTypeDir;
		case URI_LOG_ID:
			return mimeTypeItem;
		}
		// A URI the matcher does not know gives null here, while the other operations throw for
		// it.
		return null;
	}

	@Override
	public Uri insert(@NonNull Uri uri, ContentValues values) {
		Logger.d(tag + "insert, " + uri.toString());
		if (uriMatcher.match(uri) != URI_LOG)
			throw new IllegalArgumentException("Wrong URI: " + uri);

		database = dbHelper.getWritableDatabase();

		// Every column except _id is declared not null with no default, so values must hold all
		// nine. SQLiteDatabase.insert returns -1 on failure, which yields a URI ending in /-1.
		long rowID = database.insert("reminders_log", null, values);

		Uri resultUri = ContentUris.withAppendedId(CONTENT_URI, rowID);
		context.getContentResolver().notifyChange(resultUri, null);
		return resultUri;
	}

	@Override
	public boolean onCreate() {
		Logger.d(tag + "onCreate");
		// When false is returned, dbHelper and the static URIs stay unset.
		if(getContext() == null) return false;
		// The application context is kept, so the provider does not hold on to a shorter-lived
		// context.
		context = getContext().getApplicationContext();
		dbHelper = new LogDatabaseHelper(context);
		authority = getContext().getString(R.string.providerlog_authority);
		CONTENT_URI = Uri.parse("content://" + authority + "/logs");
		mimeTypeDir = "vnd.android.cursor.dir/vnd." + authority + ".logs";
		mimeTypeItem = "vnd.android.cursor.item/vnd." + authority + ".logs";
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authority, "logs", URI_LOG);
		// # matches only digits, so logs/abc matches neither pattern. The operations then throw,
		// and getType returns null.
		uriMatcher.addURI(authority, "logs/#", URI_LOG_ID);
		return true;
	}

	@Override
	public Cursor query(@NonNull Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Logger.d(tag + "query, " + uri.toString());
		switch (uriMatcher.match(uri)) {
		case URI_LOG:
			Logger.d(tag + "URI_CONTACTS");
			// When no order is given, whole-table queries return the latest date_time first. Item
			// queries keep the caller's order.
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = KEY_DATE_TIME + " DESC";
			}
			break;
		case URI_LOG_ID:
			String id = uri.getLastPathSegment();
			Logger.d(tag + "URI_CONTACTS_ID, " + id);
			if (TextUtils.isEmpty(selection)) {
				selection = KEY_ROWID + " = " + id;
			} else {
				selection = "(" + selection + ") AND " + KEY_ROWID + " = " + id;
			}
			break;
		default:
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}
		database = dbHelper.getWritableDatabase();

		Cursor cursor = null;
		try {
			// If the query fails, only the message is logged and null is returned to the caller.
			cursor = database.query("reminders_log", projection, selection,
					selectionArgs, null, null, sortOrder);
			cursor.setNotificationUri(context.getContentResolver(), CONTENT_URI);
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
		return cursor;
	}

	@Override
	public int update(@NonNull Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int cnt;
		switch (uriMatcher.match(uri)) {
		// For the collection URI the caller's selection is used unchanged, so an empty selection
		// updates every row.
		case URI_LOG:
			break;
		case URI_LOG_ID:
			String id = uri.getLastPathSegment();
			Logger.d(tag + "URI_CONTACTS_ID, " + id);
			if (TextUtils.isEmpty(selection)) {
				selection = KEY_ROWID + " = " + id;
			} else {
				selection = "(" + selection + ") AND " + KEY_ROWID + " = " + id;
			}
			break;
		default:
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}
		database = dbHelper.getWritableDatabase();

		cnt = database.update("reminders_log", values, selection, selectionArgs);

		context.getContentResolver().notifyChange(uri, null);
		return cnt;
	}

	// СОЗДАЕМ БД
	private class LogDatabaseHelper extends SQLiteOpenHelper {

		LogDatabaseHelper(Context context) {
			// Version 3. Opening a file created with a lower version runs onUpgrade before the
			// first use.
			super(context, DB_NAME, null, 3);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String DB_CREATE = "create table reminders_log (_id integer primary key autoincrement, "
					+ KEY_NUMBER
					+ " text not null, "
					+ KEY_TYPE
					+ " text not null, "
					+ KEY_TEXT
					+ " text not null, "
					+ KEY_DATE_TIME
					+ " text not null, "
					+ KEY_RES1
					+ " text not null, "
					+ KEY_RES2
					+ " text not null, "
					+ KEY_RES3
					+ " text not null, "
					+ KEY_RES4
					+ " text not null, "
					+ KEY_RES5 + " text not null " + ");";
			db.execSQL(DB_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.d(ProviderLog.class.getName()
					+ "Upgrading database from version " + oldVersion
					+ " to " + newVersion
					+ ", which will destroy all old data");

			// Drops the table with every stored row, then recreates it empty through onCreate.
			db.execSQL("DROP TABLE IF EXISTS reminders_log");
			onCreate(db);

		}
	}
}
