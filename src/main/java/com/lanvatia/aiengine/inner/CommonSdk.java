/*
 * Wraps one native engine handle from com.lanvatia.AIEngine. aiengine_new stores the handle, and
 * start, feed, stop, cancel and delete all pass it to the native calls. Every nonzero return code
 * becomes an ErrIdException, while cancel and delete report nothing. Native messages are converted
 * by toEvalResult on the engine's thread and handed to the CommonSdkCallback given to
 * aiengine_start. Until aiengine_new succeeds, and after aiengine_delete, the handle is 0.
 */
package com.lanvatia.aiengine.inner;

import android.content.Context;

import com.lanvatia.AIEngine;
import com.lanvatia.aiengine.EvalResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One native engine: its handle, and its calls turned into ErrIdException on failure. The native
 * messages reach the callback as EvalResults.
 */
public class CommonSdk {

    /**
     * 0 means no engine; volatile, so a handle set by aiengine_new is seen by calls made on other
     * threads.
     */
    private volatile long mEngine = 0;

    public void aiengine_new(String cfg, Context context) throws ErrIdException {
        long engine = AIEngine.aiengine_new(cfg, context);
        // The native call reports failure only through a 0 handle, so this message is all the
        // detail there is.
        if (engine == 0) {
            throw ErrIdException.e(900003,
                    "aiengine_new() fail: check appKey, secretKey and provision");
        }
        mEngine = engine;
    }

    public void aiengine_start(String param, byte[] tokenIdOut, final CommonSdkCallback callback,
                               Context context) throws ErrIdException {
        int rc = AIEngine.aiengine_start(mEngine, param, tokenIdOut, new AIEngine.aiengine_callback() {
            @Override
            public int run(byte[] id, int type, byte[] data, int size) {
                // Runs on the native engine's thread: the message is converted here, and the
                // callback decides where it goes next. The native side always gets 0 back.
                callback.onResult(toEvalResult(id, type, data, size));
                return 0;
            }
        }, context);
        check("aiengine_start", rc);
    }

    public void aiengine_feed(byte[] data, int size) throws ErrIdException {
        check("aiengine_feed", AIEngine.aiengine_feed(mEngine, data, size));
    }

    public void aiengine_stop() throws ErrIdException {
        check("aiengine_stop", AIEngine.aiengine_stop(mEngine));
    }

    public void aiengine_cancel_all() {
        AIEngine.aiengine_cancel(mEngine);
    }

    public void aiengine_delete() {
        AIEngine.aiengine_delete(mEngine);
        // Reset to 0, so cEngine() shows that the engine is gone.
        mEngine = 0;
    }

    public long cEngine() {
        return mEngine;
    }

    /**
     * Every nonzero rc maps to the same errId and only the message tells them apart; for example,
     * rc -1 from feed gives "aiengine_feed() fail, rc: -1".
     */
    private static void check(String call, int rc) throws ErrIdException {
        if (rc != 0) {
            throw ErrIdException.e(900006, call + "() fail, rc: " + rc);
        }
    }

    /**
     * A JSON message is an ERROR when it has "errId", else SOUND_INTENSITY, VAD or RESULT by its
     * "sound_intensity", "vad_status" or "result"; "eof" 1 marks the last one.
     */
    static EvalResult toEvalResult(byte[] id, int type, byte[] data, int size) {
        EvalResult result = new EvalResult();
        result.setTokenId(FUN.bytesToUTF8String(id));
        // Binary messages get no text and are never marked last; the payload bytes are not stored
        // in the result.
        if (type == AIEngine.AIENGINE_MESSAGE_TYPE_BIN) {
            result.setType(EvalResult.Type.BIN);
            return result;
        }
        // Only size bytes are decoded, so the text does not depend on a closing zero byte.
        String text = FUN.bytesToUTF8String(data, size);
        result.setText(text);
        try {
            JSONObject json = new JSONObject(text);
            // eof and the type are read separately, and errId is tested first:
            // {"eof":1,"errId":…,"result":…} becomes a last ERROR.
            result.setIsLast(json.optInt("eof") == 1);
            if (json.has("errId")) {
                result.setType(EvalResult.Type.ERROR);
            } else if (json.has("sound_intensity")) {
                result.setType(EvalResult.Type.SOUND_INTENSITY);
            } else if (json.has("vad_status")) {
                result.setType(EvalResult.Type.VAD);
            } else if (json.has("result")) {
                result.setType(EvalResult.Type.RESULT);
            }
        } catch (JSONException e) {
            // Text that is not a JSON object keeps type UNKNOWN and isLast false, but the text is
            // still stored.
            AILog.e("lanvatia", "native message is no JSON object: " + text);
        }
        return result;
    }
}
