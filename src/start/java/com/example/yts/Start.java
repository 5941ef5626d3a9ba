/*
 * Runs the app's MainActivity under Robolectric and stands in for the Dart side of the plugin
 * channel: the microphone replays the samples of the WAV file named by the wav property, and the
 * test sends initEngine, start and stop as method calls. Each call blocks in waitFor until one of
 * its Result callbacks sets mReply. Events from the plugin land in the Dart handler, which prints
 * them and notes the last one. mLock guards the three mutable fields, which the recorder's reading
 * thread, the main looper and the polling loop all touch. The order is fixed: stop goes out only
 * after every sample was read, and the run ends on the last event or a timeout.
 */
package com.example.yts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The app's start under Robolectric, doing what the Dart side does: it plays the WAV file given as
 * -Dwav into the microphone, calls initEngine, start and stop on the plugin's channel with the
 * -D inputs that the README lists, and prints each reply and each event that reaches Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The same channel name carries both directions: method calls sent with callPlatform and the
     * events the plugin sends back to the Dart handler.
     */
    private static final String CHANNEL = "lanvatia.aiengine.plugin";

    /**
     * Locks mReply, mLastEvent and mPlayed, because the audio source runs on the recorder's thread
     * while the handlers and waitFor run on the test thread.
     */
    private final Object mLock = new Object();
    /**
     * Null while a call is pending; reply then sets it to TRUE for success or FALSE for error or
     * not implemented.
     */
    private Object mReply = null;
    /**
     * Sticky: once an error event or an isLast event has arrived, later events cannot clear it,
     * because it is only ever OR-ed.
     */
    private boolean mLastEvent = false;
    /**
     * Count of PCM bytes already handed to the recorder; it equals pcm.length once the whole file
     * has been played.
     */
    private int mPlayed = 0;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A fixed ANDROID_ID, so that any device id read from Settings.Secure is the same on every
        // run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d0e8c1a9b3f4e72");
        // The wav property is required; without it new File(null) throws NullPointerException
        // before anything starts.
        final byte[] pcm = wavData(new File(System.getProperty("wav")));
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                synchronized (mLock) {
                    // Each read takes at most what is left, so the last read is short and every
                    // later one returns 0. With 1000 bytes and reads of 640, the reads return 640,
                    // then 360, then 0.
                    int n = Math.min(size, pcm.length - mPlayed);
                    System.arraycopy(pcm, mPlayed, data, offset, n);
                    mPlayed += n;
                    return n;
                }
            }
        });

        // setup drives the activity through create, start and resume, so its Flutter engine and
        // the plugin exist before any call is sent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor();
        // Events are printed and flagged but never answered through result.
        messenger.setDartHandler(CHANNEL, (call, result) -> {
            System.out.println("event " + call.method + ": " + call.arguments);
            synchronized (mLock) {
                // Assumes every event carries a Map of arguments; isLast is missing on some
                // events, and a null then counts as not last.
                Object isLast = ((Map<?, ?>) call.arguments).get("isLast");
                mLastEvent |= call.method.equals("onEvalError") || Boolean.TRUE.equals(isLast);
            }
        });

        Map<String, Object> init = new HashMap<>();
        init.put("appKey", System.getProperty("appKey"));
        init.put("secretKey", System.getProperty("secretKey"));
        init.put("provision", System.getProperty("provision"));
        // A failed initEngine ends the run, since start would have no engine to use.
        if (!call(messenger, "initEngine", init)) {
            return;
        }

        Map<String, Object> start = new HashMap<>();
        Map<String, Object> request = new HashMap<>();
        // Only the top-level keys of the request JSON are copied into the Map; nested objects and
        // arrays go in as JSONObject or JSONArray values.
        JSONObject json = new JSONObject(System.getProperty("request", "{}"));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            request.put(key, json.get(key));
        }
        start.put("request", request);
        start.put("audioPath", System.getProperty("audioPath"));
        start.put("userId", System.getProperty("userId"));
        // parseBoolean returns false for a missing property, so sound intensity is off unless it
        // is set to true.
        start.put("soundIntensity", Boolean.parseBoolean(System.getProperty("soundIntensity")));
        if (!call(messenger, "start", start)) {
            return;
        }
        // stop waits until the recorder has read the whole file, so the evaluation covers every
        // sample.
        waitFor(() -> mPlayed == pcm.length);
        call(messenger, "stop", null);
        waitFor(() -> mLastEvent);
    }

    /** Calls the method, waits for its reply and prints it; true on success. */
    private boolean call(BinaryMessenger messenger, final String method, Object arguments) {
        synchronized (mLock) {
            // Cleared before sending, so waitFor waits for this call's reply and not for one left
            // over from the previous call.
            mReply = null;
        }
        messenger.callPlatform(CHANNEL, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply(method + " -> success: " + result, true);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply(method + " -> error " + errorCode + ": " + errorMessage + " (" + errorDetails + ")", false);
            }

            @Override
            public void notImplemented() {
                reply(method + " -> not implemented", false);
            }
        });
        waitFor(() -> mReply != null);
        // A timeout leaves mReply null, so it counts as failure just like an error or a
        // not-implemented reply.
        return Boolean.TRUE.equals(mReply);
    }

    private void reply(String text, boolean ok) {
        System.out.println(text);
        synchronized (mLock) {
            mReply = ok;
        }
    }

    /** Runs the main looper, where the plugin posts its events, until the condition holds. */
    private void waitFor(java.util.function.BooleanSupplier condition) {
        // Waits for at most 30 seconds; on timeout it only prints, and the caller carries on as
        // though the condition had held.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            // Replies and events are posted to the main looper, which Robolectric runs only when
            // asked, so each turn idles it before testing the condition.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (mLock) {
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        System.out.println("timed out");
    }

    /** The samples of a PCM WAV file: the body of its "data" chunk. */
    private static byte[] wavData(File wav) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Skips the 12-byte RIFF header, which holds "RIFF", the size and "WAVE", and lands on the
        // first chunk header.
        int pos = 12;
        while (pos + 8 <= b.limit()) {
            String id = new String(b.array(), pos, 4, "US-ASCII");
            int size = b.getInt(pos + 4);
            if (id.equals("data")) {
                // Clamps to the bytes actually present, so a truncated file yields a shorter body
                // and not an exception.
                byte[] data = new byte[Math.min(size, b.limit() - pos - 8)];
                System.arraycopy(b.array(), pos + 8, data, 0, data.length);
                return data;
            }
            // Chunk bodies are padded to an even length. A 16-byte fmt chunk at 12 moves pos to 12
            // + 8 + 16 = 36, where the data chunk usually starts with its body at 44; a 17-byte
            // chunk would skip 26.
            pos += 8 + size + (size & 1);
        }
        throw new IllegalArgumentException("no data chunk in " + wav);
    }
}
