/*
 * Runs one evaluation whose audio comes from the shared Recorder. start() launches the recorder
 * and then the inner aiengine, and each recorder callback passes through _RecorderListener into a
 * handler that feeds frames, stops the aiengine when recording ends, or terminates the eval on
 * error. Engine results are posted to the work executor and forwarded to the app by onEvalResult.
 * That method, like the error paths, lets at most one last result reach the app. All flags change
 * under mLock, and mAgnUseByMe and mRecorderUseByMe tell stop, cancel and doTerminate which of the
 * two resources this eval must still stop or reset.
 */
package com.lanvatia.aiengine;

import android.content.Context;
import android.media.AudioManager;

import com.lanvatia.aiengine.inner.AILog;
import com.lanvatia.aiengine.inner.CommonSdk;
import com.lanvatia.aiengine.inner.CommonSdkCallback;
import com.lanvatia.aiengine.inner.ErrIdException;
import com.lanvatia.aiengine.inner.FUN;
import com.lanvatia.aiengine.inner.LogUpper;
import com.lanvatia.aiengine.inner.SharedExecutor;
import com.lanvatia.media.RecordParam;
import com.lanvatia.media.Recorder;
import com.lanvatia.media.RecorderException;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Evaluation fed by the built-in recorder: recorder frames are fed to the inner
 * aiengine, and the recorder stop stops the inner aiengine.
 *
 * Recorder errors and aiengine errors terminate the eval and fire an eof(ERROR) result.
 */

class EvalByRecord extends Eval {

    /**
     * Serialises the app's start/stop/cancel with the recorder callbacks and the
     * executor-delivered engine results; every flag below is written only while holding it.
     */
    private final Object mLock = new Object();
    /**
     * Inner engine taken from the owning Engine at construction; every start, feed, stop and
     * cancel call of this eval goes to it.
     */
    private final CommonSdk mAgn;
    /**
     * Recording parameters built from the audio source's recordParam and passed to Recorder.start.
     */
    private final RecordParam recordParam;
    private AudioManager mAudioManager;

    /**
     * Set only after a successful start, so no result can be fired to a listener from a failed
     * start.
     */
    private EvalResultListener mResultListener = null;
    /**
     * Decoded from the buffer the engine filled in aiengine_start; onEvalResult compares each
     * result's token against it.
     */
    private String mTokenId = null;
    /**
     * Stays null until onRecordStop runs, so results fired before the recorder stops carry a null
     * recording path.
     */
    private String mRecFilePath = null;

    /**
     * Set only at the very end of a successful start and never cleared, so one instance runs a
     * single evaluation; every callback is discarded while it is false.
     */
    private boolean mStarted = false;
    /**
     * Volatile because isStopped() reads it without taking mLock.
     */
    private volatile boolean mStopped = false;
    /**
     * Once true, all later results and recorder callbacks are dropped and stop() returns 900005,
     * so a canceled eval never fires an eof result.
     */
    private boolean mCanceled = false;
    /**
     * Set only by doTerminate after an error; recorder callbacks are ignored afterwards, but
     * engine results still reach the app until the last one is fired.
     */
    private volatile boolean mTerminated = false;
    /**
     * True when the recorder ended by itself before the app called stop(), so isStopped() reports
     * either kind of stop.
     */
    private volatile boolean mInnerAutoStopped = false;
    /**
     * Marks that a last result with the matching token has arrived; it is only used to warn about
     * results that come after it.
     */
    private boolean mRecvedLast = false;
    /**
     * Enforces the single-eof rule: whichever path fires a last result first sets it, and every
     * later path skips firing.
     */
    private boolean mFiredLast = false;

    /**
     * True from a successful start until the engine is stopped in onRecordStop, canceled or
     * terminated; frames are fed only while it is set.
     */
    private boolean mAgnUseByMe = false;
    /**
     * True while this eval still has to stop or reset the shared Recorder; cleared once the
     * recorder has stopped, by request or by itself.
     */
    private boolean mRecorderUseByMe = false;

    /**
     * Only captures the engine and parameters; nothing is started until start() is called.
     */
    EvalByRecord(final Engine engine, AudioSrc.InnerRecorder audioSrc) {
        super();
        mAgn = engine.innerEgn();
        recordParam = new RecordParam(audioSrc.recordParam);
    }

    @Override
    protected boolean isTerminated() {
        return mTerminated;
    }

    @Override
    protected boolean isStopped() {
        return mStopped || mInnerAutoStopped;
    }

    @Override
    protected RetValue start(Context ctx, StringBuilder tokenIdOut,
                             JSONObject param, EvalResultListener listener) {
        Eval.ReplaceUserIdOfParam(param);
        // Computed before the lock so it can be logged. It is null when param is null.
        // JSONObject.toString() also returns null when the object cannot be encoded, which the
        // check below reports as 900004.
        String txt = (param != null) ? param.toString() : null;
        AILog.i("lanvatia", "EvalByRecord.start(): " + txt);
        LogUpper.singleton().append("EvalByRecord.start", null);
        synchronized (mLock) {
            if (ctx == null) {
                RetValue r = RetValue
                        .err(900002,
                                "the argument 'context' is null");
                LogUpper.singleton().append("EvalByRecord.start_ret",
                        r.toString());
                return r;
            }
            if (param == null) {
                RetValue r = RetValue.err(900002,
                        "the argument 'param' is null");
                LogUpper.singleton().append("EvalByRecord.start_ret",
                        r.toString());
                return r;
            }
            if (txt == null) {
                RetValue r = RetValue.err(900004,
                        "make start-text fail: encode json to string fail");
                LogUpper.singleton().append("EvalByRecord.start_ret",
                        r.toString());
                return r;
            }
            // Because mStarted is never reset, a second start fails even after stop or cancel.
            if (mStarted) {
                RetValue r = RetValue.err(900005,
                        "don't call 'start' repeatedly");
                LogUpper.singleton().append("EvalByRecord.start_ret",
                        r.toString());
                return r;
            }

            if (!Recorder.recordPermissionGranted(ctx)) {
                RetValue r = RetValue
                        .err(900007,
                                "permission.RECORD_AUDIO not granted");
                LogUpper.singleton().append("EvalByRecord.start_ret",
                        r.toString());
                return r;
            }

            // Checked before starting so that an eval does not take over a recorder another eval
            // is still using.
            if (Recorder.sharedInstance().isInUse()) {
                RetValue r = RetValue.err(900008,
                        "the recorder is in use");
                LogUpper.singleton().append("EvalByRecord.start_ret",
                        r.toString());
                return r;
            }

            // The recorder starts first while mLock is held, so its callbacks block until start
            // returns. If the engine then fails to start, those callbacks find mStarted false and
            // are discarded.
            try {
                LogUpper.singleton().append("Recorder.start", recordParam.toString());
                Recorder.sharedInstance().start(ctx, recordParam,
                        new _RecorderListener(EvalByRecord.this));
            } catch (RecorderException e) {
                RetValue r = RetValue.err(
                        900009,
                        "recorder.start() fail: " + e.getMessage(), e);
                LogUpper.singleton().append("EvalByRecord.start_ret",
                        r.toString());
                return r;
            }

            // The engine writes its token id into this 64-byte buffer, which is decoded into
            // mTokenId only after aiengine_start succeeds.
            byte[] tmpTokenId = new byte[64];
            try {
                Arrays.fill(tmpTokenId, (byte) 0);
                mAgn.aiengine_start(txt, tmpTokenId, new CommonSdkCallback() {
                    @Override
                    public void onResult(final EvalResult result) {
                        // Results are handed to the work executor, so onEvalResult takes mLock on
                        // that thread; a result that arrives while start still holds the lock
                        // waits and then sees mStarted true.
                        SharedExecutor.workExecutor.submit(new Runnable() {
                            @Override
                            public void run() {
                                onEvalResult(result);
                            }
                        });
                    }
                }, ctx);
            } catch (ErrIdException e) {
                LogUpper.singleton().append("Recorder.reset", null);
                // Undoes the recorder start above so the shared recorder is not left running
                // without an owner.
                Recorder.sharedInstance().reset();
                RetValue r = RetValue.err(e.errId, e.error, e);
                LogUpper.singleton().append("EvalByRecord.start_ret", r.toString());
                return r;
            }

            // DON'T MODIFY, no throw any exception

            mStarted = true;
            // Ownership is recorded only after both starts have succeeded, so every early return
            // above leaves all flags false.
            mResultListener = listener;
            mRecorderUseByMe = true;
            mAgnUseByMe = true;
            mTokenId = FUN.bytesToUTF8String(tmpTokenId);
            // Cleared first so the caller's builder holds exactly the token id, whatever it
            // contained before.
            tokenIdOut.setLength(0);
            tokenIdOut.append(mTokenId);

            // log
            LogUpper.singleton().append("EvalByRecord.start_ret", "ok " + mTokenId);
            return RetValue.ok();
        }
    }

    @Override
    protected RetValue feed(byte[] data, int size) {
        // The recorder supplies the audio for this eval, so data from the app is ignored and ok is
        // returned.
        return RetValue.ok();
    }

    @Override
    protected RetValue stop() {
        AILog.i("lanvatia", "EvalByRecord.stop()");
        LogUpper.singleton().append("EvalByRecord.stop", null);
        synchronized (mLock) {
            // Misuse is checked in the order not started, already stopped, already canceled; each
            // case returns 900005 with its own message.
            if (!mStarted) {
                RetValue r = RetValue.err(900005,
                        "don't call 'stop' before start ok");
                LogUpper.singleton().append("EvalByRecord.stop_ret",
                        r.toString());
                return r;
            }
            if (mStopped) {
                RetValue r = RetValue.err(900005,
                        "don't call 'stop' after stop");
                LogUpper.singleton().append("EvalByRecord.stop_ret",
                        r.toString());
                return r;
            }
            if (mCanceled) {
                RetValue r = RetValue.err(900005,
                        "don't call 'stop' after cancel");
                LogUpper.singleton().append("EvalByRecord.stop_ret",
                        r.toString());
                return r;
            }

            if (mTerminated) {
                // already terminated, nothing left to stop
                LogUpper.singleton().append("EvalByRecord.stop_ret",
                        "ok - terminate");
                return RetValue.ok();
            }

            // Only the recorder is stopped here. The engine is stopped later in onRecordStop, when
            // the recorder reports its stop. If the recorder already stopped itself, the flag is
            // false and this call only marks the eval stopped.
            if (mRecorderUseByMe) {
                LogUpper.singleton().append("Recorder.stop", null);
                Recorder.sharedInstance().stop();
                mRecorderUseByMe = false;
            }

            mStopped = true;

            LogUpper.singleton().append("EvalByRecord.stop_ret",
                    "ok");
            return RetValue.ok();
        }
    }

    @Override
    protected void cancel() {
        AILog.i("lanvatia", "EvalByRecord.cancel()");
        LogUpper.singleton().append("EvalByRecord.cancel", null);
        synchronized (mLock) {
            // Cancel is a silent no-op before start, after a cancel, or after termination.
            if (!mStarted) {
                LogUpper.singleton().append("EvalByRecord.cancel_ret", null);
                return;
            }
            if (mCanceled) {
                LogUpper.singleton().append("EvalByRecord.cancel_ret", null);
                return;
            }
            if (mTerminated) {
                LogUpper.singleton().append("EvalByRecord.cancel_ret", null);
                return;
            }

            // aiengine_cancel_all is called in both branches; the branch only decides whether the
            // ownership flag needs clearing.
            if (mAgnUseByMe) {
                // NOTE, the aiengine is canceled before the recorder is reset
                mAgn.aiengine_cancel_all();
                mAgnUseByMe = false;
            } else {
                mAgn.aiengine_cancel_all();
            }

            // The recorder is reset rather than stopped, and the app's RecorderNotify listener is
            // told of the stop directly.
            if (mRecorderUseByMe) {
                LogUpper.singleton().append("Recorder.reset", null);
                Recorder.sharedInstance().reset();
                mRecorderUseByMe = false;
                RecorderNotify.sharedInstance().fireOnStop();
            }

            mCanceled = true;

            LogUpper.singleton().append("EvalByRecord.cancel_ret", null);
        }
    }

    /**
     * Runs its body at most once because of the mTerminated check; each resource is canceled or
     * reset only if its ownership flag is still set.
     */
    private void doTerminate() {
        // Releases the inner aiengine and the recorder; called with mLock held.
        LogUpper log = LogUpper.singleton();
        if (!mTerminated) {
            if (mAgnUseByMe) {
                mAgn.aiengine_cancel_all();
                mAgnUseByMe = false;
            }
            if (mRecorderUseByMe) {
                log.append("Recorder.reset", null);
                Recorder.sharedInstance().reset();
                mRecorderUseByMe = false;
                RecorderNotify.sharedInstance().fireOnStop();
            }
            mTerminated = true;
        }
    }

    private void onEvalResult(EvalResult result) {
        AILog.n("lanvatia", "EvalByRecord.onEvalResult(): " + result);
        /** ********************* log start ********************** */
        if (result.isLast()) {
            String strflag;
            EvalResult.Type tp = result.type();
            if (tp == EvalResult.Type.RESULT)
                strflag = "[RESULT]";
            else if (tp == EvalResult.Type.ERROR)
                strflag = "[ERROR]";
            else if (tp == EvalResult.Type.BIN)
                strflag = "[BIN]";
            else if (tp == EvalResult.Type.UNKNOWN)
                strflag = "[UNKNOWN]";
            else
                strflag = "[UNDEF]";
            LogUpper.singleton().append("EvalByRecord.onEvalResult", result.tokenId() + " " + strflag);
        }
        /** ********************* log over ********************** */

        synchronized (mLock) {
            AILog.i("lanvatia", "synchronized EvalByRecord.onEvalResult()");

            if (!mStarted) {
                AILog.n("lanvatia", "discard result: the eval has not started");
                return;
            }
            if (mCanceled) {
                AILog.n("lanvatia", "discard result: the eval has been canceled");
                return;
            }
            // A second last result is only warned about; the check below still discards it because
            // mFiredLast is already set.
            if (mRecvedLast)
                AILog.w("lanvatia", "received result after eof");
            if (mFiredLast) {
                AILog.n("lanvatia", "discard result: the eval has already fired the eof result");
                return;
            }
            // NOTE. results are still passed to the app after the eval has been terminated

            boolean tokenIdMatch = false;
            // Null-safe comparison; a mismatched result is logged but still passed to the app, and
            // it neither sets mRecvedLast nor terminates the eval.
            if (mTokenId != null && result.tokenId() != null && mTokenId.equals(result.tokenId()))
                tokenIdMatch = true;
            if (!tokenIdMatch) {
                AILog.e("lanvatia", "the tokenId not match, expect " + mTokenId + ", but " + result.tokenId());
            }
            if (result.isLast() && tokenIdMatch)
                mRecvedLast = true;

            // Example: an ERROR result with the matching token calls doTerminate, which cancels
            // the engine and resets the recorder if this eval still owns them, and is then fired
            // as usual.
            if (result.type() == EvalResult.Type.ERROR && tokenIdMatch) {
                AILog.n("lanvatia", "result is an error, so stop inner aiengine and recorder if they're not stopped.");
                doTerminate();
            }
            if (!mFiredLast) {
                // The recording path is null unless onRecordStop ran before this result arrived.
                result.setRecFilePath(mRecFilePath);
                FireEvalResult(mResultListener, mTokenId, result);
                // A last result sets mFiredLast even when its token did not match, which closes
                // delivery for this eval.
                if (result.isLast())
                    mFiredLast = true;
            }
        }
    }

    private void onRecordStart() {
        AILog.i("lanvatia", "EvalByRecord.onRecordStart()");
        LogUpper.singleton().append("EvalByRecord.onRecordStart", null);
        synchronized (mLock) {
            if (!mStarted) {
                AILog.n("lanvatia", "discard onRecordStart: the eval has not start success");
                return;
            }
            if (mCanceled) {
                AILog.n("lanvatia", "discard onRecordStart: the eval has been canceled");
                return;
            }
            if (mTerminated) {
                AILog.n("lanvatia", "discard onRecordStart: the eval has been terminated");
                return;
            }
            // The app's RecorderNotify listener hears of the start only while the eval is active.
            RecorderNotify.sharedInstance().fireOnStart();
        }
    }

    private void onRecorderFrame(byte[] frame) {
        AILog.d("lanvatia", "EvalByRecord.onRecorderFrame()");
        synchronized (mLock) {
            if (!mStarted) {
                AILog.n("lanvatia", "discard onRecorderFrame: the eval has not start success");
                return;
            }
            if (mCanceled) {
                AILog.n("lanvatia", "discard onRecorderFrame: the eval has been canceled");
                return;
            }
            if (mTerminated) {
                AILog.n("lanvatia", "discard onRecorderFrame: the eval has been terminated");
                return;
            }
            try {
                // Frames that arrive after onRecordStop has stopped the engine are dropped here
                // rather than fed.
                if (mAgnUseByMe) {
                    mAgn.aiengine_feed(frame, frame.length);
                }
            } catch (final ErrIdException e) {
                // A feed failure becomes a synthetic last ERROR result that carries the engine's
                // error id and text. The eval is then terminated, and the result is fired unless
                // an eof was already delivered.
                EvalResult result = new EvalResult();
                result.setTokenId(mTokenId);
                result.setIsLast(true);
                result.setType(EvalResult.Type.ERROR);
                result.setTextAsError(e.errId, e.error);
                result.setRecFilePath(mRecFilePath);
                // 出错，强制退出
                doTerminate();
                if (!mFiredLast) {
                    FireEvalResult(mResultListener, mTokenId, result);
                    mFiredLast = true;
                }
            }
        }
    }

    private void onRecordStop(String tmpFilePath) {
        AILog.i("lanvatia", "EvalByRecord.onRecordStop()");
        LogUpper.singleton().append("EvalByRecord.onRecordStop", null);
        synchronized (mLock) {
            if (!mStarted) {
                AILog.n("lanvatia", "discard onRecordStop: the eval has not start success");
                return;
            }
            if (mCanceled) {
                AILog.n("lanvatia", "discard onRecordStop: the eval has been canceled");
                return;
            }
            if (mTerminated) {
                AILog.n("lanvatia", "discard onRecordStop: the eval has been terminated");
                return;
            }

            // The recorder has already stopped, so ownership is dropped and a later doTerminate
            // will not reset it or report the stop again.
            mRecorderUseByMe = false;
            mRecFilePath = tmpFilePath;
            // If the app never called stop(), the recorder ended by itself, and isStopped() now
            // reports true.
            if (!mStopped) {
                mInnerAutoStopped = true;
            }

            try {
                if (mAgnUseByMe) {
                    // On success no eof is fired here; the eval waits for the engine's own results
                    // through onEvalResult.
                    mAgn.aiengine_stop();
                    mAgnUseByMe = false;
                }
            } catch (final ErrIdException e) {
                // Built the same way as the feed-failure result, so the app gets one last ERROR
                // result with the engine's error id.
                EvalResult result = new EvalResult();
                result.setTokenId(mTokenId);
                result.setIsLast(true);
                result.setType(EvalResult.Type.ERROR);
                result.setTextAsError(e.errId, e.error);
                result.setRecFilePath(mRecFilePath);
                doTerminate();
                if (!mFiredLast) {
                    FireEvalResult(mResultListener, mTokenId, result);
                    mFiredLast = true;
                }
            }
        }
    }

    private void onRecordException(RecorderException e) {
        AILog.i("lanvatia", "EvalByRecord.onRecordException()");
        LogUpper.singleton().append("EvalByRecord.onRecordException", e.getMessage());
        synchronized (mLock) {
            if (!mStarted) {
                AILog.n("lanvatia", "discard onRecordException: the eval has not start success");
                return;
            }
            if (mCanceled) {
                AILog.n("lanvatia", "discard onRecordException: the eval has been canceled");
                return;
            }
            if (mTerminated) {
                AILog.n("lanvatia", "discard onRecordException: the eval has been terminated");
                return;
            }

            EvalResult result = new EvalResult();
            result.setTokenId(mTokenId);
            result.setIsLast(true);
            result.setType(EvalResult.Type.ERROR);
            // Recorder failures are reported under the fixed id 900010, with the exception's
            // message as the text.
            result.setTextAsError(900010,
                    e.getMessage());
            result.setRecFilePath(mRecFilePath);
            // The recorder already stopped itself and the app was told so, so doTerminate must
            // not reset it and report the stop again.
            mRecorderUseByMe = false;

            // 录音设备异常，强制退出
            doTerminate();

            if (!mFiredLast) {
                FireEvalResult(mResultListener, mTokenId, result);
                mFiredLast = true;
            }
        }
    }

    /**
     * Static, so it holds only an explicit reference to its eval; it routes recorder events to the
     * eval's locked handlers and ignores pause and resume.
     */
    private static class _RecorderListener implements Recorder.Listener {
        private final EvalByRecord mEval;

        _RecorderListener(EvalByRecord eval) {
            mEval = eval;
        }

        @Override
        public void onRecordStart(Recorder r) {
            LogUpper.singleton().append("Recorder.onstart", null);
            mEval.onRecordStart();
        }

        @Override
        public void onRecordPause(Recorder r) {
        }

        @Override
        public void onRecordResume(Recorder r) {
        }

        @Override
        public void onRecordFrame(Recorder r, byte[] frame) {
            mEval.onRecorderFrame(frame);
        }

        @Override
        public void onRecordStop(Recorder r, String tmpFilePath,
                                 double duration) {
            LogUpper.singleton().append("Recorder.onstop", null);
            // The app is notified before the eval's own checks run, so it hears of the stop even
            // when the eval discards the callback.
            RecorderNotify.sharedInstance().fireOnStop();
            mEval.onRecordStop(tmpFilePath);

        }

        @Override
        public void onRecordException(Recorder r, RecorderException e) {
            LogUpper.singleton().append("Recorder.onerror", null);
            // The stop notification comes from here, which is why onRecordException clears
            // mRecorderUseByMe before calling doTerminate.
            RecorderNotify.sharedInstance().fireOnStop();
            mEval.onRecordException(e);
        }
    }
}
