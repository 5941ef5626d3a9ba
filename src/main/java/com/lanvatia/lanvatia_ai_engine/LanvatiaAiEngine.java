/*
 * Connects a Flutter method channel to a speech-evaluation Engine. initEngine builds a JSON config
 * and creates the engine asynchronously, storing it in m_engine; start and stop only work once
 * that has succeeded. start records microphone audio into a file, sends the evaluation request and
 * replies with a token id. Later engine events go back over the same channel as onEvalResult,
 * onEvalError and onSoundIntensity calls, but only while m_activity is set.
 */
package com.lanvatia.lanvatia_ai_engine;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.lanvatia.aiengine.AudioSrc;
import com.lanvatia.aiengine.Engine;
import com.lanvatia.aiengine.EvalResult;
import com.lanvatia.aiengine.EvalResultListener;
import com.lanvatia.aiengine.RetValue;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LanvatiaAiEngine implements MethodChannel.MethodCallHandler {

    private final Context m_context;
    private final MethodChannel m_channel;
    /**
     * Public so the owner can set or clear it; every listener callback checks it and drops the
     * event when it is null, because the activity is needed to reach the UI thread.
     */
    public Activity m_activity;

    /**
     * Null until Engine.create reports success, and null again after destroy; while it is null,
     * start and stop answer with the engine-invalid error.
     */
    private Engine m_engine;

    LanvatiaAiEngine(Context context,
                   MethodChannel channel) {
        m_context = context;
        m_channel = channel;
    }

    @Override
    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        if (call.method.equals("initEngine")) {
            initEngine(call.arguments, result);
        } else if (call.method.equals("start")) {
            // Permission is checked before start looks at the engine or the arguments, so a
            // missing RECORD_AUDIO grant is reported even when the engine is not initialized.
            if (checkRecordPermission()) {
                start(call.arguments, result);
            } else {
                result.error("2001", "没有录音权限", call.arguments);
            }
        } else if (call.method.equals("stop")) {
            stop(call.arguments, result);
        } else {
            result.notImplemented();
        }
    }

    // 释放AI引擎
    void destroy() {
        // Clearing m_engine after destroy makes later start and stop calls answer with the
        // engine-invalid error, and makes a second destroy do nothing.
        if (m_engine != null) {
            m_engine.destroy();
            m_engine = null;
        }
    }

    // 检查录音权限
    private boolean checkRecordPermission() {
        PackageManager pm = m_context.getPackageManager();
        String pn = m_context.getPackageName();
        int granted = pm.checkPermission(Manifest.permission.RECORD_AUDIO, pn);
        return (PackageManager.PERMISSION_GRANTED == granted);
    }

    // 初始化AI引擎
    private void initEngine(Object arguments, final MethodChannel.Result result) {

        // Checks run in the order arguments, appKey, secretKey, provision; the first failing check
        // has already replied, so returning here keeps each call to a single reply.
        if (CallError.argumentsInvalid(arguments, result)) {
            return;
        }

        Map<?, ?> args = ((Map<?, ?>) arguments);
        final Object appKey = args.get("appKey");
        final Object secretKey = args.get("secretKey");
        final Object provision = args.get("provision");

        if (CallError.appKeyInvalid(appKey, arguments, result)) {
            return;
        }

        if (CallError.secretKeyInvalid(secretKey, arguments, result)) {
            return;
        }

        if (CallError.provisionNotFound(provision, arguments, result)) {
            return;
        }

        try {

            JSONObject cfg = new JSONObject();
            cfg.put("appKey", appKey);
            cfg.put("secretKey", secretKey);
            cfg.put("provision", provision);

            JSONObject cloud = new JSONObject();
            cloud.put("enable", 1);
            cfg.put("cloud", cloud);

            // Creation finishes through the callback, so the reply is sent from there rather than
            // when this method returns; on failure the engine's errId becomes the error code and
            // no details are attached.
            Engine.create(m_context, cfg, new Engine.CreateCallback() {
                @Override
                public void onSuccess(Engine engine) {
                    LanvatiaAiEngine.this.m_engine = engine;
                    result.success(null);
                }

                @Override
                public void onFail(RetValue retValue) {
                    result.error(String.valueOf(retValue.errId), retValue.error, null);
                }
            });
        } catch (JSONException e) {
            // Reached when putting a value into the config fails; the caller's arguments are
            // passed back as details.
            result.error("1004", "AI引擎初始化失败", arguments);
            e.printStackTrace();
        }
    }

    // 开始评测
    private void start(Object arguments, final MethodChannel.Result result) {

        // The engine check comes before argument validation, so calling start before initEngine
        // has succeeded gives the engine-invalid error whatever the arguments are.
        if (m_engine == null) {
            CallError.aiEngineInvalid(arguments, result);
            return;
        }

        if (CallError.argumentsInvalid(arguments, result)) {
            return;
        }

        Map<?, ?> args = ((Map<?, ?>) arguments);

        final Object request = args.get("request");
        if (CallError.requestArgumentInvalid(request, arguments, result)) {
            return;
        }

        final Object audioPath = args.get("audioPath");
        if (CallError.audioPathInvalid(audioPath, arguments, result)) {
            return;
        }

        Object tmpUserId = args.get("userId");
        // A missing, non-String or empty userId falls back to a fixed default id instead of
        // failing the call.
        final Object userId = (null == tmpUserId || !(tmpUserId instanceof String) || ((String)tmpUserId).length() == 0) ? "yts" : tmpUserId;

        Object tmpSoundIntensity = args.get("soundIntensity");
        // Anything other than a Boolean, including the string "true", is treated as false, so the
        // Boolean cast below cannot fail.
        final Object soundIntensity = (null == tmpSoundIntensity || !(tmpSoundIntensity instanceof Boolean)) ? false :  tmpSoundIntensity;

        // The recorder writes one channel of 2-byte samples at 16000 Hz, which is 16000 × 2 × 1 =
        // 32000 bytes per second, into the file at audioPath.
        AudioSrc.InnerRecorder audioSource = new AudioSrc.InnerRecorder();
        audioSource.recordParam.channel = 1;
        audioSource.recordParam.sampleBytes = 2;
        audioSource.recordParam.sampleRate = 16000;
        audioSource.recordParam.saveFile = new File((String) audioPath);

        JSONObject param = new JSONObject();
        try {
            // The audio block reuses the recorder's own fields, so the format described to the
            // engine matches what is recorded; the request Map is copied into a JSONObject as it
            // is, without checking its keys.
            param
                // 设置内核加载方式
                .put("coreProvideType", "cloud")
                // 设置音量能量值
                .put("soundIntensityEnable", ((Boolean) soundIntensity) ? 1 : 0)
                // 配置 App 信息
                .put("app",
                        new JSONObject()
                                // 用户 id
                                .put("userId", userId))
                // 配置音频信息
                .put("audio",
                        new JSONObject()
                                // 音频类型
                                .put("audioType", "wav")
                                // 录音的声道数
                                .put("channel", audioSource.recordParam.channel)
                                // 录音每个采样点占用的字节数
                                .put("sampleBytes", audioSource.recordParam.sampleBytes)
                                // 录音的采样率
                                .put("sampleRate", audioSource.recordParam.sampleRate))
                // 评测请求参数
                .put("request", new JSONObject((Map<?, ?>)request));
        } catch (JSONException e) {
            // 评测失败
            result.error("2004", "评测失败", arguments);
            return;
        }

        // m_engine.start fills this with the current token id, which is returned as the success
        // reply; each event below carries its own tokenId field.
        StringBuilder tokenIdBuilder = new StringBuilder();
        EvalResultListener evalResultListener = new EvalResultListener() {
            @Override
            public void onEvalResult(String tokenId, EvalResult evalResult) {

                if (LanvatiaAiEngine.this.m_activity == null) {
                    return;
                }

                // Payload for onEvalResult: tokenId, the result text and the engine's isLast flag.
                // The map is final so the Runnable below can capture it.
                final Map<String, Object> res = new HashMap<>();
                res.put("tokenId", tokenId);
                res.put("isLast", evalResult.isLast());
                res.put("result", evalResult.text());
                // 回调到主线程
                LanvatiaAiEngine.this.m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Flutter requires channel calls to be made on the platform's main thread,
                        // so the send is posted through runOnUiThread rather than made directly
                        // inside the engine callback.
                        LanvatiaAiEngine.this.m_channel.invokeMethod("onEvalResult", res);
                    }
                });
            }

            // Binary results, VAD events and other events are received here but are not forwarded
            // to Flutter.
            @Override
            public void onBinResult(String tokenId, EvalResult evalResult) {
            }

            @Override
            public void onError(String tokenId, EvalResult evalResult) {

                if (LanvatiaAiEngine.this.m_activity == null) {
                    return;
                }

                // Error events carry only tokenId and the engine's text, with no isLast flag.
                final Map<String, Object> res = new HashMap<>();
                res.put("tokenId", tokenId);
                res.put("result", evalResult.text());
                // 回调到主线程
                LanvatiaAiEngine.this.m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LanvatiaAiEngine.this.m_channel.invokeMethod("onEvalError", res);
                    }
                });
            }

            @Override
            public void onVad(String tokenId, EvalResult evalResult) {
            }

            @Override
            public void onOther(String tokenId, EvalResult evalResult) {
            }

            @Override
            public void onSoundIntensity(String tokenId, EvalResult evalResult) {

                if (LanvatiaAiEngine.this.m_activity == null) {
                    return;
                }

                final Map<String, Object> res = new HashMap<>();
                res.put("tokenId", tokenId);
                res.put("result", evalResult.text());
                // 回调到主线程
                LanvatiaAiEngine.this.m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LanvatiaAiEngine.this.m_channel.invokeMethod("onSoundIntensity", res);
                    }
                });
            }
        };

        RetValue ret = m_engine.start(
                m_context,      // 应用上下文
                audioSource,    // 音频数据源
                tokenIdBuilder, // 用于输出当前的 tokenId
                param,          // JSONObject类型，引擎参数
                evalResultListener
        );

        // A non-zero errId means the evaluation did not start. The reply then uses 2004 as the
        // code and the engine's message, with errId as a string in details; stop instead uses
        // errId itself as the code.
        if (ret.errId != 0) {
            result.error("2004", ret.error, String.valueOf(ret.errId));

        } else {
            result.success(tokenIdBuilder.toString());
        }
    }

    // 结束录音
    private void stop(Object arguments, final MethodChannel.Result result) {

        if (m_engine == null) {
            CallError.aiEngineInvalid(arguments, result);
            return;
        }


        RetValue ret = m_engine.stop();
        if (ret.errId != 0) {
            result.error(String.valueOf(ret.errId), ret.error, null);
        } else {
            result.success(null);
        }
    }


}
