/*
 * Test helper that backs Robolectric's AudioRecord with a fixed byte array and counts the reads,
 * so a test can tell when a recording has used all its input and whether recording is still going
 * on. The static fields are shared by every test in the JVM and are guarded by Mic.class, which
 * the synchronized static methods and the source's block both lock. waitFor and drain let a test
 * wait for work on the main looper and the SDK's executors.
 */
package com.lanvatia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.lanvatia.aiengine.inner.SharedExecutor;

import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Test helper: the microphone plays known bytes, and waits run the main looper.
 */
public class Mic {

    /**
     * Static, so a new play replaces the bytes for every recorder, including one still running.
     */
    private static byte[] sPcm = new byte[0];
    private static int sPlayed = 0;
    /**
     * Never reset by play, so tests compare the count against an earlier reading rather than
     * against zero.
     */
    private static int sReads = 0;

    /** Grants RECORD_AUDIO and plays these bytes; reads return 0 once they are used up. */
    public static synchronized void play(byte[] pcm) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        sPcm = pcm;
        sPlayed = 0;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                synchronized (Mic.class) {
                    sReads++;
                    // Returns 0 once the bytes are used up, so the recorder keeps polling without
                    // getting new data.
                    int n = Math.min(size, sPcm.length - sPlayed);
                    System.arraycopy(sPcm, sPlayed, data, offset, n);
                    sPlayed += n;
                    return n;
                }
            }
        });
    }

    public static synchronized boolean played() {
        return sPlayed == sPcm.length;
    }

    /** How many reads the recorder made, which it makes only while recording. */
    public static synchronized int reads() {
        return sReads;
    }

    /** Bytes that no two runs of the same size tell apart, and every offset does. */
    public static byte[] pcm(int size) {
        byte[] pcm = new byte[size];
        // Seeded with size, so the same size always gives the same bytes and a test can compare
        // them with what was recorded or saved.
        new Random(size).nextBytes(pcm);
        return pcm;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // The condition is checked before each idle, and a miss after 10 seconds fails the test
        // with an assertion.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Waits until what the SDK's threads were handed has run, twice since work queues more work. */
    public static void drain() throws Exception {
        for (int i = 0; i < 2; i++) {
            // get() returns once the no-op has run, which on an executor that runs tasks in order
            // means that everything submitted before it has run too.
            SharedExecutor.workExecutor.submit(() -> { }).get();
            SharedExecutor.callbackExecutor.submit(() -> { }).get();
        }
        // Callbacks that the executors posted to the main thread run only when the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
