/*
 * Stand-in for the vendor's native engine (a JNI library that no registry serves), written from
 * its callers in this project: not the vendor's engine and no scoring. It keeps one evaluation per
 * engine handle and reports what was fed to it: a sound intensity for each fed chunk while
 * "soundIntensityEnable" is 1, and at stop a last message with the bytes fed, their duration from
 * the "audio" block and the "request" echoed, or a last error when nothing was fed. The vendor's
 * licence server is not rebuilt: serial-number and provision requests are always refused.
 */
package com.lanvatia;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AIEngine {

    public static final int AIENGINE_OPT_SET_VERSION_WRAP = 1;
    public static final int AIENGINE_OPT_GET_SERIAL_NUMBER = 2;
    public static final int AIENGINE_OPT_GET_MAC_ADDR = 3;

    public static final int AIENGINE_MESSAGE_TYPE_JSON = 1;
    public static final int AIENGINE_MESSAGE_TYPE_BIN = 2;

    /** The error id of the last message when stop comes with no audio fed. */
    public static final int ERR_NO_AUDIO = 42001;

    private static final String TAG = "AIEngine";

    /** Messages of an evaluation: JSON text, "eof" 1 on the last one. */
    public interface aiengine_callback {
        int run(byte[] id, int type, byte[] data, int size);
    }

    private static class Evaluation {
        String tokenId;
        JSONObject param;
        aiengine_callback callback;
        long fedBytes;
    }

    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, AtomicReference<Evaluation>> sEngines = new ConcurrentHashMap<>();

    /** @return the engine's handle, or 0 when cfg lacks appKey or secretKey or a readable provision */
    public static long aiengine_new(String cfg, Context context) {
        try {
            JSONObject c = new JSONObject(cfg);
            if (c.optString("appKey").isEmpty() || c.optString("secretKey").isEmpty()) {
                Log.e(TAG, "aiengine_new: appKey and secretKey are needed");
                return 0;
            }
            File provision = new File(c.optString("provision"));
            if (!provision.isFile() || !provision.canRead()) {
                Log.e(TAG, "aiengine_new: cannot read provision " + provision);
                return 0;
            }
        } catch (JSONException e) {
            Log.e(TAG, "aiengine_new: cfg is no JSON object");
            return 0;
        }
        long handle = sNextHandle.getAndIncrement();
        sEngines.put(handle, new AtomicReference<Evaluation>());
        return handle;
    }

    public static int aiengine_delete(long engine) {
        return (sEngines.remove(engine) != null) ? 0 : -1;
    }

    public static int aiengine_start(long engine, String param, byte[] id,
                                     aiengine_callback callback, Context context) {
        AtomicReference<Evaluation> current = sEngines.get(engine);
        if (current == null) {
            return -1;
        }
        Evaluation eval = new Evaluation();
        try {
            eval.param = new JSONObject(param);
        } catch (JSONException e) {
            return -2;
        }
        JSONObject audio = eval.param.optJSONObject("audio");
        if (audio == null || audio.optInt("channel") <= 0 || audio.optInt("sampleRate") <= 0
                || audio.optInt("sampleBytes") <= 0) {
            return -3;
        }
        eval.tokenId = UUID.randomUUID().toString().replace("-", "");
        eval.callback = callback;
        byte[] token = eval.tokenId.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(token.length, id.length - 1);
        System.arraycopy(token, 0, id, 0, n);
        id[n] = 0;
        current.set(eval);
        return 0;
    }

    public static int aiengine_feed(long engine, byte[] data, int size) {
        Evaluation eval = current(engine, false);
        if (eval == null) {
            return -4;
        }
        eval.fedBytes += size;
        if (eval.param.optInt("soundIntensityEnable") == 1) {
            int sampleBytes = eval.param.optJSONObject("audio").optInt("sampleBytes");
            double sum = 0;
            int samples = size / sampleBytes;
            for (int i = 0; i < samples; i++) {
                double s = (sampleBytes == 1) ? ((data[i] & 0xff) - 128) * 256
                        : (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
                sum += s * s;
            }
            double rms = (samples > 0) ? Math.sqrt(sum / samples) : 0;
            send(eval, false, "sound_intensity", (rms >= 1) ? 20 * Math.log10(rms) : 0.0);
        }
        return 0;
    }

    public static int aiengine_stop(long engine) {
        Evaluation eval = current(engine, true);
        if (eval == null) {
            return -4;
        }
        if (eval.fedBytes == 0) {
            send(eval, true, "errId", ERR_NO_AUDIO, "error", "no audio fed");
            return 0;
        }
        JSONObject audio = eval.param.optJSONObject("audio");
        long bytesPerSecond = (long) audio.optInt("channel") * audio.optInt("sampleRate") * audio.optInt("sampleBytes");
        Map<String, Object> result = new HashMap<>();
        result.put("bytes", eval.fedBytes);
        result.put("duration", eval.fedBytes * 1000 / bytesPerSecond);
        send(eval, true, "result", new JSONObject(result), "request", eval.param.opt("request"));
        return 0;
    }

    public static int aiengine_cancel(long engine) {
        if (!sEngines.containsKey(engine)) {
            return -1;
        }
        current(engine, true);
        return 0;
    }

    public static int aiengine_opt(long engine, int opt, byte[] data, int size) {
        if (opt == AIENGINE_OPT_SET_VERSION_WRAP) {
            Log.i(TAG, "wrapper version: " + new String(data, 0, size, StandardCharsets.UTF_8));
            return 0;
        }
        if (opt == AIENGINE_OPT_GET_MAC_ADDR) {
            try {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    byte[] mac = ni.getHardwareAddress();
                    if (mac != null && mac.length == 6 && !ni.isLoopback()) {
                        byte[] text = String.format("%02x:%02x:%02x:%02x:%02x:%02x", mac[0], mac[1],
                                mac[2], mac[3], mac[4], mac[5]).getBytes(StandardCharsets.UTF_8);
                        System.arraycopy(text, 0, data, 0, text.length);
                        return text.length;
                    }
                }
            } catch (SocketException e) {
                Log.e(TAG, "no network interfaces: " + e.getMessage());
            }
            return -1;
        }
        // AIENGINE_OPT_GET_SERIAL_NUMBER stands for the vendor's licence server, which refuses.
        return -1;
    }

    /** @return 0 with the device's ANDROID_ID written NUL-terminated, else a negative code */
    public static int aiengine_get_device_id(byte[] deviceId, Context context) {
        if (context == null) {
            return -1;
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            return -2;
        }
        byte[] bytes = id.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(bytes.length, deviceId.length - 1);
        System.arraycopy(bytes, 0, deviceId, 0, n);
        deviceId[n] = 0;
        return 0;
    }

    private static Evaluation current(long engine, boolean end) {
        AtomicReference<Evaluation> current = sEngines.get(engine);
        if (current == null) {
            return null;
        }
        return end ? current.getAndSet(null) : current.get();
    }

    /** Sends a message made of the key-value pairs, with the tokenId and the last flag. */
    private static void send(Evaluation eval, boolean last, Object... keyValues) {
        JSONObject message = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                message.put((String) keyValues[i], keyValues[i + 1]);
            }
            message.put("tokenId", eval.tokenId).put("eof", last ? 1 : 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        byte[] id = eval.tokenId.getBytes(StandardCharsets.UTF_8);
        byte[] data = message.toString().getBytes(StandardCharsets.UTF_8);
        eval.callback.run(id, AIENGINE_MESSAGE_TYPE_JSON, data, data.length);
    }
}
