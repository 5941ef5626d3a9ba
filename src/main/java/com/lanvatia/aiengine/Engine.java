/*
 * Wraps a native engine handle (CommonSdk) and the static AIEngine native calls behind a Java API
 * that reports results as RetValue or JSONObject. Creation runs on a new worker thread and ends in
 * a CreateCallback. Evaluations run one at a time: start picks an Eval subclass from the audio
 * source type, and start, feed, stop and cancel all lock the engine's monitor around the shared
 * _curEval. Static helpers read the device id and send JSON requests through aiengine_opt for
 * serial numbers and provisions, caching the serial number in one file per appKey. Most steps
 * append an entry to the LogUpper singleton.
 */
package com.lanvatia.aiengine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.lanvatia.AIEngine;
import com.lanvatia.aiengine.inner.AILog;
import com.lanvatia.aiengine.inner.CommonSdk;
import com.lanvatia.aiengine.inner.ErrIdException;
import com.lanvatia.aiengine.inner.FUN;
import com.lanvatia.aiengine.inner.LogUpper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A AI-Engine wrapper
 */
public final class Engine {
    /**
     * Tag passed to every AILog call in this class.
     */
    public static final String LOG_TAG = "lanvatia";
    /**
     * Its version string is pushed to the native layer at the start of each create call.
     */
    public static final SdkInfo sdkInfo = SdkInfo.singleton();

    /**
     * Static, so the LogUpper preset happens once per process, not once per engine; the lock makes
     * the check-then-set atomic when several creates run at once.
     */
    private static boolean _LogUpperDidPreset = false;
    private static final Object _LogUpperPresetLock = new Object();

    /**
     * Owned by this engine: its cEngine() handle is passed to aiengine_opt, and destroy deletes
     * it.
     */
    private final CommonSdk mInnerEgn = new CommonSdk();
    /**
     * Guards aiengine_delete so it runs at most once, because destroy can be reached both from
     * user code and from finalize.
     */
    private boolean mDestroyed = false;
    /**
     * Set only after a successful start and cleared only by cancel and destroy; stop leaves it in
     * place, so feed and stop still reach a stopped evaluation.
     */
    Eval _curEval = null;

    /**
     * AI-Engine Construction
     *
     * @param context the Android Context
     * @param cfg other infos in Json format
     */
    private Engine(Context context, String cfg)
            throws ErrIdException {
        // Both null checks run before any native call and report error id 900002, the same id
        // start uses for a bad argument.
        if (context == null) {
            throw ErrIdException.e(900002, "the argument 'context' is null");
        }
        if (cfg == null) {
            throw ErrIdException.e(900002, "the argument 'cfg' is null");
        }
        // An ErrIdException from the native construction propagates out of the constructor to
        // create's worker thread, which turns it into onFail.
        mInnerEgn.aiengine_new(cfg, context);
    }

    /**
     * Both methods are called on create's worker thread, not on the caller's thread, so UI work
     * must be posted elsewhere.
     */
    public interface CreateCallback {
        /**
         * @param aiengine Engine object
         */
        void onSuccess(Engine aiengine);

        /**
         * @param retValue the fail RetValue
         */
        void onFail(RetValue retValue);
    }

    /**
     * AI-Engine Create
     *
     * @param context the Android Context
     * @param cfg other infos in Json format
     * @param callback create callback
     */
    public static void create(final Context context, final JSONObject cfg,
                              final CreateCallback callback) {

        // A null cfg is passed on as null, so the constructor reports it through onFail instead of
        // create throwing here.
        final String cfgText = (cfg != null) ? cfg.toString() : null;
        AILog.i(LOG_TAG, "Engine.create(): " + cfgText);
        // Runs before the first append so that LogUpper already holds the appKey and device id
        // when the create entry is logged.
        _LogUpperPresetOnce(context, cfg);
        LogUpper.singleton().append("Engine.create", ((cfgText != null) ? cfgText : "null"));

        byte[] versionName = sdkInfo.version.getBytes(FUN.UTF8_CHARSET);
        // Passes 0 as the engine handle because no engine exists yet; the other helpers here also
        // pass 0 when no engine is given.
        AIEngine.aiengine_opt(0, AIEngine.AIENGINE_OPT_SET_VERSION_WRAP, versionName, versionName.length);

        /* the engine is created on a worker thread, the result goes to the callback */
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The device id is read into a 128-byte buffer before and after construction,
                    // and both readings are logged; FUN.strLen bounds how many bytes are decoded.
                    byte[] deviceId = new byte[128];
                    AIEngine.aiengine_get_device_id(deviceId, context);
                    String deviceIdStr = new String(deviceId, 0, FUN.strLen(deviceId,
                            deviceId.length), FUN.UTF8_CHARSET);
                    LogUpper.singleton().append("Before Engine.create", "deviceid :" + deviceIdStr);

                    // Construction, including the native aiengine_new, happens on this thread, so
                    // create returns to its caller at once.
                    Engine engine = new Engine(context, cfgText);
                    AILog.i(LOG_TAG, "create engine success <" + engine.hashCode() + ">");
                    LogUpper.singleton().append("Engine.create_cb", "ok");
                    deviceId[0] = 0;
                    AIEngine.aiengine_get_device_id(deviceId, context);
                    deviceIdStr = new String(deviceId, 0, FUN.strLen(deviceId,
                            deviceId.length), FUN.UTF8_CHARSET);
                    LogUpper.singleton().append("Before Engine.create", "deviceid :" + deviceIdStr);

                    if (callback != null) {
                        // A successful engine is handed only to the callback; with a null callback
                        // it is never handed out.
                        callback.onSuccess(engine);
                    }
                } catch (ErrIdException ex) {
                    // Keeps the exception's error id, message and cause in the RetValue that
                    // onFail receives.
                    RetValue retVal = RetValue.err(ex.errId, ex.error, ex.getCause());
                    AILog.e(LOG_TAG, "create engine fail: " + retVal.toString());
                    LogUpper.singleton().append("Engine.create_cb", retVal.toString());
                    if (callback != null) {
                        callback.onFail(retVal);
                    }
                }
            }
        }).start();
    }

    /**
     * Only the first call fills in LogUpper; later calls, even with a different appKey, change
     * nothing.
     */
    private static void _LogUpperPresetOnce(Context context, JSONObject cfg) {
        LogUpper lu = LogUpper.singleton();
        synchronized (_LogUpperPresetLock) {
            if (!_LogUpperDidPreset) {
                try {
                    // A missing or non-string appKey leaves the key unset; the JSONException is
                    // ignored so the device id is still recorded.
                    if (cfg != null && cfg.has("appKey")) {
                        String appKey = cfg.getString("appKey");
                        lu.setAppKey(appKey);
                    }
                } catch (JSONException ignored) {}
                // getDeviceId returns null when the native call fails; that null is stored and the
                // flag is still set, so the read is not retried.
                String deviceId = getDeviceId(context);
                lu.setDeviceId(deviceId);

                _LogUpperDidPreset = true;
            }
        } // end synchronized (_LogUpperPresetLock)
    }

    /**
     * Start (an evaluation)
     *
     * @param context the Android Context
     * @param audioSrc where to get audio data
     * @param tokenId will be set if success
     * @param cfg evaluation argument
     * @param resultListener the listener for evaluation result
     * @return the result
     */
    public RetValue start(Context context, AudioSrc audioSrc,
                          StringBuilder tokenId,
                          JSONObject cfg,
                          EvalResultListener resultListener) {
        // Serialized with the other entry points on this engine's monitor.
        AILog.i(LOG_TAG, "Engine.start()");
        final String cfgText = (cfg != null) ? cfg.toString() : null;
        LogUpper.singleton().append("Engine.start", ((cfgText != null) ? cfgText : "null"));
        Eval eval = null;
        synchronized (this) {
            // Only an evaluation that is neither stopped nor terminated blocks a new start (error
            // 900005); a stopped one can be replaced.
            if (_curEval != null && !_curEval.isStopped() && !_curEval.isTerminated()) {
                RetValue retVal = RetValue.err(900005,
                        "don't call 'start' repeatedly");
                LogUpper.singleton().append("Engine.start_ret", retVal.toString());
                return retVal;
            }
            // A null source defaults to OuterFeed, so the caller must push audio through feed; for
            // example, start(ctx, null, tok, cfg, l) creates an EvalByFeed.
            if (audioSrc == null) {
                audioSrc = new AudioSrc.OuterFeed();
            }
            if (audioSrc instanceof AudioSrc.OuterFeed) {
                eval = new EvalByFeed(this);
            }
            else if (audioSrc instanceof AudioSrc.InnerRecorder) {
                eval = new EvalByRecord(this, (AudioSrc.InnerRecorder)audioSrc);
            }
            else {
                // Any AudioSrc that is neither OuterFeed nor InnerRecorder is rejected without
                // starting anything.
                RetValue retVal = RetValue.err(900002,
                        "the argument 'audioSrc' is in invalid type");
                LogUpper.singleton().append("Engine.start_ret", retVal.toString());
                return retVal;
            }
            // eval is a instance of (EvalByFeed | EvalByRecord);
            RetValue retVal = eval.start(context, tokenId, cfg, resultListener);
            // A failed start returns early without touching _curEval, so any previous evaluation
            // stays current.
            if (retVal.errId != 0) {
                LogUpper.singleton().append("Engine.start_ret", retVal.toString());
                return retVal;
            }
            // The new evaluation replaces the previous one only after its own start succeeded.
            _curEval = eval;
            LogUpper.singleton().append("Engine.start_ret", "ok " + tokenId.toString());
            return retVal;
        }
    }

    /**
     * Feed audio data to engine
     *
     * @param buffer audio data buffer
     * @param sz bytes to be fed
     * @return the result of this method
     */
    public RetValue feed(byte[] buffer, int sz) {
        AILog.i(LOG_TAG, "Engine.feed()");
        // Holding the monitor keeps cancel or destroy from clearing _curEval between the null
        // check and the delegated call.
        synchronized (this) {
            if (_curEval == null) {
                return RetValue.err(900005,
                        "don't call 'feed' before start ok");
            }
            // After a stop, _curEval still points to the stopped evaluation, so the result of this
            // call is up to that Eval.
            return _curEval.feed(buffer, sz);
        }
    }

    /**
     * stop the current evaluation
     *
     * @return the stop result
     */
    public RetValue stop() {
        AILog.i(LOG_TAG, "Engine.stop()");
        LogUpper.singleton().append("Engine.stop", null);
        // The call fails with 900005 until some start has succeeded on this engine.
        synchronized (this) {
            if (_curEval == null) {
                RetValue retVal = RetValue.err(900005,
                        "don't call 'stop' before start ok");
                LogUpper.singleton().append("Engine.stop_ret", retVal.toString());
                return retVal;
            }
            // Stop does not clear _curEval; a later start checks isStopped to allow a new
            // evaluation.
            RetValue retVal = _curEval.stop();
            if (retVal.errId != 0) {
                LogUpper.singleton().append("Engine.stop_ret", retVal.toString());
                return retVal;
            }
            LogUpper.singleton().append("Engine.stop_ret", "ok");
            return retVal;
        }
    }

    /**
     * cancel any pending evaluation of this engine
     * <p/> : if has no current evaluation, cancels all in the inner engine
     */
    public void cancel() {
        AILog.i(LOG_TAG, "Engine.cancel()");
        LogUpper.singleton().append("Engine.cancel", null);
        synchronized (this) {
            // Dropping the reference after cancelling lets the next start run without the
            // repeat-start check blocking it.
            if (_curEval != null) {
                _curEval.cancel();
                _curEval = null;
            } else {
                // With no current evaluation, the request goes to the inner engine as a cancel of
                // all its work.
                mInnerEgn.aiengine_cancel_all();
            }
            LogUpper.singleton().append("Engine.cancel_ret", null);
        }
    }

    /**
     * Destroy and free any resources of this engine,
     * <p/> : if has pending evaluation, this will cancel it
     */
    public void destroy() {
        // Safe to call more than once: only the first call cancels the evaluation and deletes the
        // native engine, but every call logs and flushes.
        AILog.i(LOG_TAG, "Engine.destroy()");
        LogUpper.singleton().append("Engine.destroy", null);
        synchronized (this) {
            if (!mDestroyed) {
                AILog.i(LOG_TAG, "destroy engine <" + hashCode() + ">");
                // The evaluation is cancelled before the native engine is deleted, since it works
                // through that engine.
                if (_curEval != null) {
                    _curEval.cancel();
                    _curEval = null;
                }
                mInnerEgn.aiengine_delete();
                mDestroyed = true;
            }
            LogUpper.singleton().append("Engine.destroy_ret", null);
            // Flushed on every call so the log entries up to the destroy are written out.
            LogUpper.singleton().flush();
        }
    }

    /**
     * if engine has been destroyed
     */
    boolean isDestroyed() {
        // Returns the flag that destroy sets after deleting the native engine.
        return mDestroyed;
    }

    /**
     * get inner engine
     */
    CommonSdk innerEgn() {
        // Package-private access to the native wrapper for other classes in this package.
        return mInnerEgn;
    }

    /**
     * on Gc
     */
    @Override
    protected void finalize() throws Throwable {
        // Releases the native engine when an engine that was never destroyed is collected; after
        // an explicit destroy, the mDestroyed guard makes this a no-op.
        destroy();
        super.finalize();
    }

    /**
     * to set sdk log file(absolute path filename)
     * @return ok or not
     */
    public static boolean setLogFile(File logfile) {
        // Delegates to AILog and returns its result unchanged.
        return AILog.setLogFile(logfile);
    }

    /**
     * to get current sdk log file(absolute path filename)
     */
    public static File getLogFile() {
        return AILog.getLogFile();
    }
    /**
     * get deviceid
     * @param context Context
     * @return null means get fail
     */
    public static String getDeviceId(Context context) {
        // The buffer is zero-filled before the native call, and a return code of 0 means success.
        byte[] deviceId = new byte[128];
        Arrays.fill(deviceId, (byte)0);

        int n = AIEngine.aiengine_get_device_id(deviceId, context);
        // Any non-zero code is logged and turned into null instead of an exception.
        if (n != 0) {
            AILog.e(LOG_TAG, "getDeviceId: aiengine_get_device_id() rc: " + n);
            return null;
        } else {
            String deviceIdStr = new String(deviceId, 0,
                    FUN.strLen(deviceId, deviceId.length), FUN.UTF8_CHARSET);
            AILog.i(LOG_TAG, "getDeviceId: " + deviceIdStr);
            return deviceIdStr;
        }
    }
    /**
     * Returns a JSON object with either the native result or an "error" field. It returns null
     * only when adding that error field itself fails. A serial number saved for the appKey is
     * returned without calling the native layer.
     */
    private static JSONObject _innerGetSerialNumber(Context context,
                                                    Engine aiengine,
                                                    JSONObject input) {
        final String inputText = (input != null) ? input.toString() : null;
        LogUpper.singleton().append("Engine.getSerialNumber"
                , ((inputText != null) ? inputText : "null"));

        JSONObject output = new JSONObject();
        // A null input returns {"error":"the 'input' is null"} instead of null.
        if (input == null) {
            AILog.e(LOG_TAG, "getSerialNumber: error, the 'input' is null");
            try {
                output.put("error", "the 'input' is null");
            } catch (JSONException ignored) {
                LogUpper.singleton().append("Engine.getSerialNumber_ret", output.toString());
                return null;
            }
            LogUpper.singleton().append("Engine.getSerialNumber_ret", output.toString());
            return output;
        }

        /* read saved serialNumber first */
        String appKey = null;
        try {
            // A missing appKey leaves it null, which makes the file lookup and the later save both
            // skip.
            appKey = input.getString("appKey");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String savedSerialNumber = _readSavedSerialNumber(context, appKey);
        // An empty saved file counts as no saved value, and the native request is made instead.
        if (savedSerialNumber != null && !savedSerialNumber.isEmpty()) {
            try {
                output.put("serialNumber", savedSerialNumber);
                AILog.i(LOG_TAG, "getSerialNumber: " + output.toString());
            } catch (JSONException e) {
                AILog.e(LOG_TAG, "getSerialNumber: JSONException " + e.getMessage());
                LogUpper.singleton().append("Engine.getSerialNumber_ret", output.toString());
                return null;
            }
            LogUpper.singleton().append("Engine.getSerialNumber_ret", output.toString());
            return output;
        }

        String inputStr = null;
        try {
            // Indented with two spaces before being sent to the native layer.
            inputStr = input.toString(2);
        } catch (JSONException ignored) {}
        if (inputStr == null) {
            AILog.e(LOG_TAG, "getSerialNumber: error, encode 'input' to string fail");
            try {
                output.put("error", "encode 'input' to string fail");
            } catch (JSONException ignored2) {
                LogUpper.singleton().append("Engine.getSerialNumber_ret", output.toString());
                return null;
            }
            LogUpper.singleton().append("Engine.getSerialNumber_ret", output.toString());
            return output;
        }

        byte[] inData = inputStr.getBytes(FUN.UTF8_CHARSET);
        // The buffer carries the request in and the reply out, and always keeps at least one zero
        // byte after the request. For example, a 100-byte request gets 4096 bytes, and a 5000-byte
        // request gets 5001.
        byte[] optData = new byte[ Math.max(4 * 1024, inData.length + 1) ];
        Arrays.fill(optData, (byte)0);
        System.arraycopy(inData, 0, optData, 0, inData.length);

        long eng = 0;
        if (aiengine != null) {
            // Stays 0 on the deprecated path where no engine is given.
            eng = aiengine.mInnerEgn.cEngine();
        }
        int n = AIEngine.aiengine_opt(eng, AIEngine.AIENGINE_OPT_GET_SERIAL_NUMBER
                , optData, optData.length);

        final String optOutputText = new String(optData, 0,
                Math.max(0, Math.min(n, FUN.strLen(optData, optData.length))), FUN.UTF8_CHARSET);
        LogUpper.singleton().append("aiengine_opt_ret", optOutputText);

        // A return value of zero or less is treated as failure and reported in the "error" field.
        if (n <= 0) {
            AILog.e(LOG_TAG, "getSerialNumber: error, aiengine_opt() rc: " + n);
            try {
                output.put("error", "aiengine_opt() rc: " + n);
            } catch (JSONException ignored) {
                LogUpper.singleton().append("Engine.getSerialNumber_ret", output.toString());
                return null;
            }
            LogUpper.singleton().append("Engine.getSerialNumber_ret", output.toString());
            return output;
        }

        String outputStr = new String(optData, 0,
                Math.min(n, FUN.strLen(optData, optData.length)), FUN.UTF8_CHARSET);
        // The reply is trimmed, so a reply made only of whitespace counts as empty.
        outputStr = outputStr.trim();

        if (outputStr.isEmpty()) {
            AILog.e(LOG_TAG, "getSerialNumber: error, aiengine_opt() output empty");
            try {
                output.put("error", "aiengine_opt() output empty");
            } catch (JSONException ignored) {
                LogUpper.singleton().append("Engine.getSerialNumber_ret", output.toString());
                return null;
            }
            LogUpper.singleton().append("Engine.getSerialNumber_ret", output.toString());

            return output;
        }

        try {
            // If parsing fails, output still holds the empty object created above, so the error
            // field can be added to it.
            output = new JSONObject(outputStr);
        } catch (JSONException ignored) {
            AILog.e(LOG_TAG, "getSerialNumber: error, aiengine_opt() output invalid json: "
                    + outputStr);
            try {
                output.put("error", "aiengine_opt() output invalid json");
            } catch (JSONException ignored2) {
                LogUpper.singleton().append("Engine.getSerialNumber_ret", output.toString());
                return null;
            }
            LogUpper.singleton().append("Engine.getSerialNumber_ret", output.toString());
            return output;
        }

        try {
            if (output.has("serialNumber")) {
                String serialNumber = output.getString("serialNumber");
                // One fixed value is returned to the caller but never written to the cache file.
                if (serialNumber != null && !serialNumber.equals("59e9-e290-2ee6-0048-4ba0")) {
                    File f = _getSerialNumberSaveFile(context, appKey);
                    if (f != null) {
                        try {
                            // A failed save is only logged; the reply is still returned.
                            FUN.saveStringFile(f, serialNumber);
                        } catch (IOException e) {
                            AILog.e(LOG_TAG, "save serialNumber fail: " + e.getMessage());
                        }
                    }
                    else {
                        AILog.e(LOG_TAG, "save serialNumber fail: file is null");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AILog.i(LOG_TAG, "getSerialNumber: " + output.toString());

        LogUpper.singleton().append("Engine.getSerialNumber_ret", output.toString());
        return output;
    }

    /**
     * get serialNumber
     * @param context Context
     * @param input reg info in Json format
     * @param aiengine engine created by Engine.create
     * @return serialNumber result
     */
    public static JSONObject getSerialNumber(Context context, Engine aiengine, JSONObject input) {
        // The public form requires an engine, unlike the deprecated overload, which passes none.
        if (aiengine == null) {
            throw new NullPointerException("param 'engine' should not null");
        }
        return _innerGetSerialNumber(context, aiengine, input);
    }
    @Deprecated
    public static JSONObject getSerialNumber(Context context, JSONObject input) {
        // Reads the device id first, then sends the request with engine handle 0.
        forceCommonSdkPreGetDeviceId(context);
        return _innerGetSerialNumber(context, null, input);
    }

    /**
     * On API level 23 and up, the native device-id read is skipped unless READ_PHONE_STATE is
     * granted; below that level it always runs. The buffer is discarded, so only the native call's
     * effect matters.
     */
    private static void  forceCommonSdkPreGetDeviceId(Context context) {
        boolean needReadPhone = true;
        String permission = "android.permission.READ_PHONE_STATE";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int res = context.checkSelfPermission(permission);
            if (res != PackageManager.PERMISSION_GRANTED) {
                needReadPhone = false;
            }
        }
        if (!needReadPhone) {
            return;
        }
        byte[] deviceId = new byte[128];
        AIEngine.aiengine_get_device_id(deviceId, context);
    }

    /**
     * clear saved serialNumber
     * @param context Context
     * @param appKey app key
     * @return ok or not
     */
    public static boolean clearSavedSerialNumber(Context context, String appKey) {
        // Returns true when there is nothing to delete (a blank appKey or no file); otherwise
        // returns the delete result.
        AILog.i(LOG_TAG, "clearSavedSerialNumber of appKey: " + appKey);
        File file = _getSerialNumberSaveFile(context, appKey);
        if (file != null && file.exists()) {
            return file.delete();
        }
        return true;
    }
    /**
     * get a file for SerialNumber save/read
     * @param context the activity/service context
     * @param appKey app key
     * @return the file that stores SerialNumber, null for invalid arguments
     */
    private static File _getSerialNumberSaveFile(Context context, String appKey) {
        File file = null;
        // The appKey is trimmed, and a null or blank key gives a null file. For example, " abc "
        // maps to "lanvatia_serial_number_abc.txt".
        if (appKey != null && !(appKey = appKey.trim()).isEmpty()) {
            File fileDir = null;
            // Prefers the app's external files directory while external storage is mounted, and
            // falls back to the internal files directory when that is unavailable or returns null.
            final String extStorState = Environment.getExternalStorageState();
            if (extStorState.equals(Environment.MEDIA_MOUNTED)) {
                fileDir = context.getExternalFilesDir(null);
            }
            if (fileDir == null) {
                fileDir = context.getFilesDir();
            }

            if (fileDir != null) {
                String fname = "lanvatia_serial_number_" + appKey + ".txt";
                file = new File(fileDir, fname);
            }
        }

        AILog.i(LOG_TAG, "serialNumber file: " + ((file != null) ? file.getAbsolutePath() : null));
        return file;
    }
    /**
     * read saved SerialNumber
     * @return serialNumber, may null for invalid arguments.
     */
    private static String _readSavedSerialNumber(Context context, String appKey) {
        /* read from data-file */
        File file = _getSerialNumberSaveFile(context, appKey);
        // Stays null for a blank appKey, a missing file or a read error; the caller treats an
        // empty string the same as null.
        String serialNumber = null;
        if (file != null && file.exists()) {
            try {
                serialNumber = FUN.readStringFile(file);
            } catch (IOException e) {
                AILog.e(LOG_TAG, "_readSavedSerialNumber fail: " + e.getMessage());
            }
        }
        AILog.i(LOG_TAG, "saved serialNumber: " + serialNumber);
        return serialNumber;
    }
    /**
     * re-apply provision(the dynamic key)
     * @param context Context
     * @param input reg info in Json format
     * @param aiengine engine created by Engine.create, may be null
     * @return provision result.
     */
    private static JSONObject _innerGetProvision(Context context, Engine aiengine,
                                                 JSONObject input) {
        // Sends the request through the same opt code as the serial-number path, but with no cache
        // file and no LogUpper entries; it returns null only when adding an error field fails.
        JSONObject output = new JSONObject();
        if (input == null) {
            AILog.e(LOG_TAG, "reProvision: error, the 'input' is null");
            try {
                output.put("error", "the 'input' is null");
            } catch (JSONException ignored){
                return null;
            }
            return output;
        }
        String inputStr = null;
        try {
            inputStr = input.toString(2);
        } catch (JSONException ignored){}
        if (inputStr == null) {
            AILog.e(LOG_TAG, "reProvision: error, encode 'input' to string fail");
            try {
                output.put("error", "encode 'input' to string fail");
            } catch (JSONException ignored){
                return null;
            }
            return output;
        }
        byte[] inData = inputStr.getBytes(FUN.UTF8_CHARSET);
        // The buffer is at least 4096 bytes and otherwise exactly the request length; for example,
        // a 5000-byte request gets 5000 bytes.
        byte[] optData = new byte[ Math.max(4*1024, inData.length) ];
        Arrays.fill(optData, (byte)0);
        System.arraycopy(inData, 0, optData, 0, inData.length);
        long eng = 0;
        if (aiengine != null) {
            eng = aiengine.mInnerEgn.cEngine();
        }
        int n = AIEngine.aiengine_opt(eng
                , AIEngine.AIENGINE_OPT_GET_SERIAL_NUMBER
                , optData, optData.length);
        if (n <= 0) {
            AILog.e(LOG_TAG, "reProvision: error, aiengine_opt() rc: " + n);
            try {
                output.put("error", "aiengine_opt() rc: " + n);
            } catch (JSONException ignored){
                return null;
            }
            return output;
        }
        // Decodes n bytes without looking for a zero byte; trailing zero bytes are removed by
        // trim, which drops characters up to U+0020.
        String outputStr = new String(optData, 0, Math.min(n, optData.length)
                , FUN.UTF8_CHARSET);
        outputStr = outputStr.trim();
        if (outputStr.isEmpty()) {
            AILog.e(LOG_TAG, "reProvision: error, aiengine_opt() output empty");
            try {
                output.put("error", "aiengine_opt() output empty");
            } catch (JSONException ignored){
                return null;
            }
            return output;
        }

        try {
            output = new JSONObject(outputStr);
        } catch (JSONException ignored) {
            AILog.e(LOG_TAG, "reProvision: error, aiengine_opt() output invalid json: "
                    + outputStr);
            try {
                output.put("error", "aiengine_opt() output invalid json");
            } catch (JSONException ignored2) {
                return null;
            }
        }
        return output;
    }

    /**
     * re-apply provision(the dynamic key)
     * @param context Context
     * @param input reg info in Json format
     * @param aiengine engine created by Engine.create
     * @return provision result.
     */
    public static JSONObject getProvision(Context context, Engine aiengine, JSONObject input) {
        // Rejects a null engine before any request is built.
        if (aiengine == null) {
            throw new NullPointerException("param 'engine' should not null");
        }
        return _innerGetProvision(context, aiengine, input);
    }
    /**
     * re-apply provision(the dynamic key)
     * @param context Context
     * @param input reg info in Json format
     * @return provision result.
     */
    @Deprecated
    public static JSONObject getProvision(Context context, JSONObject input) {
        // Same device-id step as the deprecated getSerialNumber, then the request is sent with
        // engine handle 0.
        forceCommonSdkPreGetDeviceId(context);
        return _innerGetProvision(context, null, input);
    }


    /**
     * Groups option queries that need a created engine's handle.
     */
    public static class OPT {
        /* AIENGINE_OPT_GET_MAC_ADDR */
        public static String getWifiMAC(Context context, Engine aiengine) {
            // A 64-byte output buffer; a negative return value gives null, otherwise the first n
            // bytes are decoded as UTF-8.
            byte[] optout = new byte[64];
            if (aiengine == null) {
                throw new NullPointerException("param 'engine' should not null");
            }
            long eng = aiengine.mInnerEgn.cEngine();
            int n = AIEngine.aiengine_opt(eng
                    , AIEngine.AIENGINE_OPT_GET_MAC_ADDR
                    , optout
                    , optout.length);
            if (n < 0) {
                return null;
            }
            else {
                return FUN.bytesToUTF8String(optout, n);
            }
        }
    }
}
