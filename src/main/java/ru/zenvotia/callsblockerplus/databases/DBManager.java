/*
 * Keeps one shared SQLite connection for the app's "callrecorder.db" and copies that file out to
 * backups or in from one. openDB and getDataSource fill the static database, helper and data
 * source fields from the DBHelper singleton, and closeDB clears them. deleteDatabase and
 * importDatabase call closeDB before the file is deleted or overwritten. The three backup methods
 * read the file located by getDatabaseFile and write it to a path, a File or a content Uri, and
 * report success as a boolean.
 */
package ru.zenvotia.callsblockerplus.databases;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import ru.zenvotia.callsblockerplus.utils.Logger;
import ru.zenvotia.callsblockerplus.utils.Utility;

public class DBManager {
    /**
     * Static, so every caller in the process shares this connection and the data source below;
     * openDB sets all three fields together.
     */
    private static SQLiteDatabase database;
    private static DBHelper dbHelper;
    private static DBDataSource dataSource;

    /**
     * Errors while opening or copying are logged and rethrown, so the caller learns of a failed
     * copy.
     */
    private static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            // Copies the whole source, starting at position 0, in one transferFrom call; opening
            // dst with FileOutputStream truncates any earlier contents first.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } catch (Exception e) {
          Logger.e("FDW_ err:"+e.getLocalizedMessage());
          throw e;
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    private static void transferChannels(FileInputStream inStream, FileOutputStream outStream) throws IOException {
        Logger.d("ZSX_ copyFile");
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = inStream.getChannel();
            outChannel = outStream.getChannel();
            // Sends size() bytes from offset 0 into the output in a single transferTo call.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            // The output channel is closed even if closing the input channel fails
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
            } finally {
                if (outChannel != null) {
                    outChannel.close();
                }
            }
        }
    }

    public static boolean backupDatabase(Context context, String backupDBPath) throws IOException {
        // Nothing is read or written unless Utility.isSDCardWriteable reports true; otherwise the
        // result is false.
        if (Utility.isSDCardWriteable()) {
            File currentDB =  getDatabaseFile(context);
            try (FileInputStream inStream = new FileInputStream(currentDB);
                 FileOutputStream outStream = new FileOutputStream(backupDBPath)) {
                byte[] buffer = new byte[1024];
                while (true) {
                    // For a 2500-byte database the reads return 1024, 1024, 452 and then -1 at end
                    // of stream, which ends the loop after all 2500 bytes are written.
                    int length = inStream.read(buffer);
                    if (length <= 0) {
                        break;
                    }
                    outStream.write(buffer, 0, length);
                }
                outStream.flush();
                outStream.close();
                inStream.close();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
    public static boolean backupDatabaseToFile(Context context, File backupDBPath) {
        Logger.d("FDW_ ZSX_ backupDBPath=" + backupDBPath.getAbsolutePath());
        if (!Utility.isSDCardWriteable()) {
            return false;
        }
        File inFile = getDatabaseFile(context);
        Logger.d("FDW_ ZDF_ inFile="+inFile.getAbsolutePath());
        try {
            // createNewFile only creates the file when it is absent and its result is ignored;
            // copyFile then overwrites the file from the start either way.
            backupDBPath.createNewFile();
            copyFile(inFile, backupDBPath);
            return true;
        } catch (IOException e) {
            Logger.e("FDW_ err:"+e.getLocalizedMessage());
            return false;
        }
    }
    /**
     * Unlike the other backup methods there is no writability check; the destination stream comes
     * from the content resolver for the given Uri.
     */
    public static boolean backupDatabaseFromContentUri(Context context, Uri backupUri) {
        File currentDB = getDatabaseFile(context);
        try (OutputStream outputStream = context.getContentResolver().openOutputStream(backupUri);
             FileInputStream inStream = new FileInputStream(currentDB)) {
            byte[] buffer = new byte[1024];
            while (true) {
                int length = inStream.read(buffer);
                if (length <= 0) {
                    break;
                }
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
            outputStream.close();
            inStream.close();
            return true;
        } catch (FileNotFoundException e) {
            Logger.e("FDW_ e:"+e.getLocalizedMessage());
        } catch (IOException e) {
            Logger.e("FDW_ e:"+e.getLocalizedMessage());
        }
        return false;
    }
    private static File getDatabaseFile(Context context) {
        ContextWrapper contextWrapper = new ContextWrapper(context);
        // Resolves where the database named "callrecorder.db" lives for this context, the same
        // name deleteDatabase removes.
        return contextWrapper.getDatabasePath("callrecorder.db");
    }
    public static void closeDB() {
        if (dbHelper != null) {
            // getReadableDatabase may open the database only so that it can be closed; on this
            // branch the static database field is left unchanged.
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (db != null && db.isOpen()) {
                db.close();
            }
            dbHelper.close();
            dbHelper = null;
            if (dataSource != null) {
                dataSource = null;
                return;
            }
            return;
        }
        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
        if (dataSource != null) {
            dataSource = null;
        }
    }

    public static boolean deleteDatabase(Context context) {
        closeDB();
        // Closes the helper singleton even when closeDB found the field already null.
        DBHelper.getInstance(context).close();
        // Returns what Context.deleteDatabase reports, which is false when nothing was deleted.
        return context.deleteDatabase("callrecorder.db");
    }

    public static DBDataSource getDataSource(Context context) {
        if (dataSource == null) {
            // Built lazily on the helper singleton's writable database; later calls return the
            // same instance until closeDB clears it or openDB replaces it.
            dataSource = new DBDataSource(DBHelper.getInstance(context).getWritableDatabase());
        }
        return dataSource;
    }
    /**
     * A missing backup path fails the exists check, so the database is left as it is and false is
     * returned.
     */
    public static boolean importDatabase(Context context, String backupDBPath) throws IOException {
        boolean result = false;
        Logger.d("ZSX_ dbPath="+backupDBPath);
        File newDB = new File(backupDBPath);
        final File oldDB = getDatabaseFile(context);
        Logger.d("ZSX_ here 8 newDb.exists()="+newDB.exists());
        Logger.d("ZSX_ here 8 newDb path="+newDB.getAbsolutePath());
        Logger.d("ZSX_ here 8 oldDb.exists()="+oldDB.exists());
        Logger.d("ZSX_ here 8 oldDb path="+oldDB.getAbsolutePath());
        if (newDB.exists()) {
            Logger.d("ZSX_ import here ");
            // The current database is closed and deleted before the backup is copied onto its
            // path, so an IOException during the copy propagates after the old file has already
            // been removed.
            deleteDatabase(context);
            FileInputStream fileInputStream = new FileInputStream(newDB);
            FileOutputStream fileOutputStream = new FileOutputStream(oldDB);
            transferChannels(fileInputStream, fileOutputStream);
            result =true;
        } else {
            Logger.d("ZSX_ newDb not exist");
            Logger.d("ZSX_ here 9");
        }
        return result;
    }

    public static void openDB(Context context){
        // Reopens only when there is no connection or it has been closed; a new data source then
        // replaces any earlier one so that it wraps the fresh connection.
        if (database == null || !database.isOpen()) {
            dbHelper = DBHelper.getInstance(context);
            database = dbHelper.getWritableDatabase();
            dataSource = new DBDataSource(database);
        }
    }
}
