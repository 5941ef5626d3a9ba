/*
 * Process-wide relay that tells one app-registered listener when the recorder starts or stops. The
 * package-private fireOnStart and fireOnStop are raised by evals in this package. Each posts the
 * call to the callback executor and logs how long the listener took, so a slow listener never runs
 * on the caller's thread.
 */
package com.lanvatia.aiengine;

import com.lanvatia.aiengine.inner.AILog;
import com.lanvatia.aiengine.inner.SharedExecutor;

/**
 * 录音设备状态通知，用于应用层根据录音设备状态控制UI。
 * 通过 setListener() 注册监听，传入 null 取消监听。
 */
public class RecorderNotify {

    /**
     * Created lazily by sharedInstance() on first use.
     */
    private static RecorderNotify instance = null;

    /**
     * To listen the state, 'start' or 'stop', of the recorder.
     *
     */
    public static interface Listener {
        /**
         * Called back after the recorder starts.
         */
        public void onRecordStart();

        /**
         * Called back after the recorder stops.
         */
        public void onRecordStop();
    }

    private Listener listener = null;

    private RecorderNotify() {
    }

    public static RecorderNotify sharedInstance() {
        if (instance == null) {
            synchronized (RecorderNotify.class) {
                if (instance == null) {
                    instance = new RecorderNotify();
                }
            }
        }
        return instance;
    }

    /**
     * Since each fire reads the field once, replacing or clearing the listener affects only
     * notifications fired afterwards.
     */
    public void setListener(Listener lis) {
        listener = lis;
    }

    void fireOnStart() {
        // Copied to a local so the same listener is checked for null and later called, even if
        // setListener runs in between.
        final Listener listener = this.listener;
        if (listener != null) {
            SharedExecutor.callbackExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    // Nanoseconds divided by 1,000,000 give milliseconds; for example, a listener
                    // taking 3,500,000 ns is logged as 3.
                    long startMs = System.nanoTime() / 1000000;
                    listener.onRecordStart();
                    long costMs = System.nanoTime() / 1000000 - startMs;
                    AILog.i("lanvatia", listener.getClass().getName() + ".onRecordStart() cost time: " + costMs);
                }
            });
        }
    }

    void fireOnStop() {
        // Same local-copy rule as fireOnStart; a null listener means nothing is posted.
        final Listener listener = this.listener;
        if (listener != null) {
            SharedExecutor.callbackExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    long startMs = System.nanoTime() / 1000000;
                    listener.onRecordStop();
                    long costMs = System.nanoTime() / 1000000 - startMs;
                    AILog.i("lanvatia", listener.getClass().getName() + ".onRecordStop() cost time: " + costMs);
                }
            });
        }
    }
}
