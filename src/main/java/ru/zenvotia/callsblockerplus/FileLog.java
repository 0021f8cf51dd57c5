/*
 * Keeps one process-wide log file in static state. open sets the path, the minimum priority and
 * the size limit, then opens an appending writer. write filters and timestamps each message and
 * empties the file when the limit would be passed. close releases the writer. All three methods
 * are synchronized on the class, so lines from different threads never interleave.
 */
package ru.zenvotia.callsblockerplus;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A plain text log file that Logger appends to while it is open. Messages below the level given
 * to open (a android.util.Log priority, e.g. 2 = VERBOSE) are left out. When the file would grow
 * past maxBytes it is emptied and writing starts over.
 */
public class FileLog {

    private static final String TAG = "FileLog";

    private static File file;
    private static Writer writer;
    private static int minLevel;
    private static long maxBytes;
    private static long size;

    private FileLog() {
    }

    /** Opens (or reopens) the log at path, appending to what it already holds. */
    public static synchronized void open(String path, int level, long maxSize) {
        // Closing first releases any writer from an earlier open, so reopening with new settings
        // leaves no file handle behind.
        close();
        file = new File(path);
        minLevel = level;
        maxBytes = maxSize;
        try {
            // Starting the running size at the current length makes the limit count text kept from
            // before; a missing file gives 0.
            size = file.length();
            writer = new FileWriter(file, true);
        } catch (IOException e) {
            // Without storage access the app simply keeps logging to logcat only.
            Log.e(TAG, "cannot open " + path + ": " + e.getMessage());
            writer = null;
        }
    }

    public static synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                Log.e(TAG, "close: " + e.getMessage());
            }
            writer = null;
        }
    }

    private static char level(int priority) {
        // Maps VERBOSE 2 through ASSERT 7 to one letter each. For example, INFO 4 gives index 2,
        // which is 'I'; anything outside the range prints '?'.
        return priority >= Log.VERBOSE && priority <= Log.ASSERT ? "VDIWEA".charAt(priority - Log.VERBOSE) : '?';
    }

    /** Appends one line; does nothing while no file is open. */
    public static synchronized void write(int priority, String tag, String msg) {
        if (writer == null || priority < minLevel) {
            return;
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + level(priority) + "/" + tag + ": " + msg + "\n";
        try {
            // Example: with maxBytes 1000 and size 980, a 40-character line gives 1020, so the
            // file is truncated and size ends at 40.
            if (size + line.length() > maxBytes) {
                writer.close();
                writer = new FileWriter(file, false);
                size = 0;
            }
            writer.write(line);
            writer.flush();
            size += line.length();
        } catch (IOException e) {
            Log.e(TAG, "write: " + e.getMessage());
            // With the writer gone, every later write returns early until open is called again.
            writer = null;
        }
    }
}
