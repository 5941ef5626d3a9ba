/*
 * Sets out the steps every evaluation goes through (start, feed, stop, cancel) and the flag
 * queries behind them, plus two static helpers the subclasses share. ReplaceUserIdOfParam fills
 * the request's app.userId before the parameters are turned into start text. FireEvalResult moves
 * each result onto SharedExecutor.callbackExecutor, where the result's type picks the listener
 * method. That executor has one thread, so listener calls for all evaluations arrive in the order
 * they were submitted.
 */
package com.lanvatia.aiengine;

import android.content.Context;

import com.lanvatia.aiengine.inner.AILog;
import com.lanvatia.aiengine.inner.LogUpper;
import com.lanvatia.aiengine.inner.SharedExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One evaluation of an Engine. EvalByRecord takes its audio from the recorder, EvalByFeed from
 * Engine.feed().
 */
abstract class Eval {

    protected abstract boolean isTerminated();

    protected abstract boolean isStopped();

    protected abstract RetValue start(Context ctx, StringBuilder tokenIdOut,
                                      JSONObject param, EvalResultListener listener);

    protected abstract RetValue feed(byte[] data, int size);

    protected abstract RetValue stop();

    protected abstract void cancel();

    /**
     * An absent or empty app.userId becomes the device id that LogUpper holds; a given one stays.
     */
    static void ReplaceUserIdOfParam(JSONObject param) {
        String deviceId = LogUpper.singleton().deviceId();
        // Without a device id there is nothing to put in, so param stays as given.
        if (param == null || deviceId == null) {
            return;
        }
        try {
            JSONObject app = param.optJSONObject("app");
            // A param without an app object gets one, so {} becomes {"app":{"userId":<deviceId>}}.
            if (app == null) {
                app = new JSONObject();
                param.put("app", app);
            }
            // optString yields an empty string for a missing key, so an absent userId and an empty
            // one take the same branch, while a non-empty one like "u1" is kept.
            if (app.optString("userId").isEmpty()) {
                app.put("userId", deviceId);
            }
        } catch (JSONException e) {
            AILog.e("lanvatia", "replace userId fail: " + e.getMessage());
        }
    }

    /**
     * Hands the result to the listener method of its type, on the callback thread.
     */
    static void FireEvalResult(final EvalResultListener listener, final String tokenId,
                               final EvalResult result) {
        if (listener == null) {
            return;
        }
        // The switch runs later on the callback thread, so listener methods never run on the
        // caller's thread or while the caller still holds its lock.
        SharedExecutor.callbackExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // UNKNOWN, the only type without its own case, lands in onOther.
                switch (result.type()) {
                    case RESULT:
                        listener.onEvalResult(tokenId, result);
                        break;
                    case BIN:
                        listener.onBinResult(tokenId, result);
                        break;
                    case ERROR:
                        listener.onError(tokenId, result);
                        break;
                    case VAD:
                        listener.onVad(tokenId, result);
                        break;
                    case SOUND_INTENSITY:
                        listener.onSoundIntensity(tokenId, result);
                        break;
                    default:
                        listener.onOther(tokenId, result);
                        break;
                }
            }
        });
    }
}
