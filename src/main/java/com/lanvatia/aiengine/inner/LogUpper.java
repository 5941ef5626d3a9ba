/*
 * Keeps a process-wide, in-memory list of timestamped trace entries, along with the device id that
 * Eval uses for userId. Every method synchronizes on the single instance, so entries from any
 * thread keep their order.
 */
package com.lanvatia.aiengine.inner;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the SDK's call trace with the appKey and the device id. No log server takes it, so
 * flush() writes the entries through AILog.
 */
public class LogUpper {

    private static final LogUpper instance = new LogUpper();

    private final List<String> mEntries = new ArrayList<>();
    private String mAppKey = null;
    private String mDeviceId = null;

    private LogUpper() {
    }

    public static LogUpper singleton() {
        return instance;
    }

    public synchronized void setAppKey(String appKey) {
        mAppKey = appKey;
    }

    public synchronized void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public synchronized String deviceId() {
        return mDeviceId;
    }

    /**
     * @param msg may be null, for a call with nothing more to say
     */
    public synchronized void append(String tag, String msg) {
        // Each entry is "<millis> <tag>" followed by " <msg>" when there is one; the list only
        // grows until flush().
        mEntries.add(System.currentTimeMillis() + " " + tag + ((msg != null) ? " " + msg : ""));
    }

    /**
     * appKey and deviceId are read when flushing, not when the entry was added. The list is then
     * emptied, so each entry is written once.
     */
    public synchronized void flush() {
        for (String entry : mEntries) {
            AILog.i("lanvatia_logupper", "appKey: " + mAppKey + ", deviceId: " + mDeviceId + ", " + entry);
        }
        mEntries.clear();
    }
}
