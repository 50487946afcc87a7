/*
 * Keeps static state that several methods share: a map from tag to start time for timing, and a
 * crash-log folder that init sets. startTiming and endTiming are paired by matching a prefix of
 * the message. init chains a crash writer in front of the earlier default handler. writeCrashLog
 * and clearLogs do nothing until init has set the folder.
 */
package me.zhouzhuo810.zznote.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// Logging hooks; the event and message hooks do nothing. Timing goes to logcat, and crash logs
// are written to the folder given to init.
public abstract class LogUtils2 {

    private static final String TAG = "ZzNote";
    /**
     * Guarded only by the synchronized timing methods. Entries are never removed, so a tag keeps
     * its latest start time.
     */
    private static final Map<String, Long> TIMINGS = new HashMap<>();
    /**
     * Stays null until init runs. Both the crash writer and clearLogs return early while it is
     * null.
     */
    private static String logDir;

    public static void logEvent(String event, String value) {
    }

    public static void logMessage(String message) {
    }

    public static void logDebug(String message) {
    }

    /**
     * Starts (or restarts) the clock for a tag.
     */
    public static synchronized void startTiming(String tag) {
        // Putting the tag again overwrites its earlier start time.
        TIMINGS.put(tag, System.currentTimeMillis());
    }

    /**
     * Logs the millis since the last startTiming whose tag begins the message, for example
     * "BackupService onHandleWork" after startTiming("BackupService").
     */
    public static synchronized void endTiming(String message) {
        // The longest matching tag wins. With tags "Backup" and "BackupService", the message
        // "BackupService done" measures from "BackupService". With no match nothing is logged. The
        // start entry stays in the map, so repeated calls all measure from the same start.
        String found = null;
        for (String tag : TIMINGS.keySet()) {
            if (message.startsWith(tag) && (found == null || tag.length() > found.length())) {
                found = tag;
            }
        }
        if (found != null) {
            Log.d(TAG, message + ": " + (System.currentTimeMillis() - TIMINGS.get(found)) + "ms");
        }
    }

    /**
     * Writes each uncaught exception, with its stack trace, to a file in dir named by the time it
     * happened (so names sort by time), then hands it on to the handler that was there before.
     */
    public static void init(String dir) {
        logDir = dir;
        // Captured before the replacement is installed so the new handler can delegate to it.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // The file is written before the earlier handler runs, so it exists before any
                // later handling of the crash.
                writeCrashLog(thread, throwable);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    private static void writeCrashLog(Thread thread, Throwable throwable) {
        if (logDir == null) {
            return;
        }
        File dir = new File(logDir);
        // If the folder is missing and cannot be created, the crash is not recorded.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        // Names have one-second resolution. A second crash within the same second writes to the
        // same name, and FileWriter truncates the existing file.
        String name = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault()).format(new Date()) + ".log";
        // try-with-resources closes the writer. Every exception is swallowed so the crash handler
        // itself never throws and the earlier handler still runs.
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, name)))) {
            writer.println("Thread: " + thread.getName());
            throwable.printStackTrace(writer);
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes the crash logs written so far.
     */
    public static void clearLogs() {
        if (logDir == null) {
            return;
        }
        // listFiles returns null when the path is not a readable directory. Only plain files are
        // deleted; subfolders stay, and failed deletes are ignored.
        File[] files = new File(logDir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }
}
