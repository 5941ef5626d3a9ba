/*
 * Writes every message to logcat and, while a log file is set, appends it as a timestamped line to
 * that file. Setting, reading and writing the file all go through static synchronized methods, so
 * they share the class lock and lines from different threads never interleave. Failures of the
 * file are reported to logcat only and are never thrown.
 */
package com.lanvatia.aiengine.inner;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log: every line goes to logcat and, once setLogFile() succeeded, is appended to that
 * file too. n() is a notice, logged at info level.
 */
public class AILog {

    private static File sLogFile = null;

    /**
     * @param logfile the file to append to; null stops the file log
     * @return false when the file cannot be written, and the previous file stays
     */
    public static synchronized boolean setLogFile(File logfile) {
        // Opening in append mode and closing again checks that the file can be written, creating
        // it if absent, without cutting off what is already there.
        if (logfile != null) {
            try (Writer w = new FileWriter(logfile, true)) {
                w.flush();
            } catch (IOException e) {
                Log.e("lanvatia", "setLogFile fail: " + e.getMessage());
                return false;
            }
        }
        // Also reached for null, which turns file logging off.
        sLogFile = logfile;
        return true;
    }

    public static synchronized File getLogFile() {
        return sLogFile;
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        toFile("D", tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        toFile("I", tag, msg);
    }

    /**
     * Shown in logcat at info level but marked N in the file, which tells notices apart from i()
     * lines.
     */
    public static void n(String tag, String msg) {
        Log.i(tag, msg);
        toFile("N", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        toFile("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        toFile("E", tag, msg);
    }

    /**
     * Each line opens the file in append mode and closes it again, so nothing stays open between
     * calls and a deleted file is created anew.
     */
    private static synchronized void toFile(String level, String tag, String msg) {
        if (sLogFile == null) {
            return;
        }
        // Lines look like "<time> W/lanvatia: msg", where the level letter is D, I, N, W or E.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (Writer w = new FileWriter(sLogFile, true)) {
            w.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.e("lanvatia", "write log file fail: " + e.getMessage());
        }
    }
}
