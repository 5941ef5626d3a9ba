/*
 * Runs one evaluation whose audio the app pushes in. start() opens a session on the CommonSdk and
 * records its tokenId, feed() forwards each chunk, stop() ends the input and cancel() gives the
 * session up. Native results hop from the engine's thread onto SharedExecutor.workExecutor and are
 * handled under mLock, where they update the last-result flags before FireEvalResult sends them
 * on. A failing feed or stop, or an ERROR result with our token, terminates the eval and cancels
 * the engine if this eval still owns it. At most one last result ever reaches the listener, and an
 * instance serves a single successful start.
 */
package com.lanvatia.aiengine;

import android.content.Context;

import com.lanvatia.aiengine.inner.AILog;
import com.lanvatia.aiengine.inner.CommonSdk;
import com.lanvatia.aiengine.inner.CommonSdkCallback;
import com.lanvatia.aiengine.inner.ErrIdException;
import com.lanvatia.aiengine.inner.FUN;
import com.lanvatia.aiengine.inner.LogUpper;
import com.lanvatia.aiengine.inner.SharedExecutor;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Evaluation fed by the app: Engine.feed() data goes to the inner aiengine, and stop() stops it.
 *
 * Aiengine errors terminate the eval and fire an eof(ERROR) result.
 */
class EvalByFeed extends Eval {

    /**
     * Guards every state flag below. Engine results and the public calls arrive on different
     * threads and all take this lock.
     */
    private final Object mLock = new Object();
    /**
     * The CommonSdk got from engine.innerEgn() at construction; every native call of this eval
     * goes through it.
     */
    private final CommonSdk mAgn;

    private EvalResultListener mResultListener = null;
    private String mTokenId = null;

    /**
     * Set only when start() succeeds and never reset, so a started instance cannot be started
     * again.
     */
    private boolean mStarted = false;
    /**
     * mStopped and mTerminated are volatile because isStopped() and isTerminated() read them
     * without taking mLock.
     */
    private volatile boolean mStopped = false;
    private boolean mCanceled = false;
    private volatile boolean mTerminated = false;
    /**
     * mRecvedLast marks an eof result with our token; mFiredLast marks that a last result already
     * went to the listener, after which later results are dropped.
     */
    private boolean mRecvedLast = false;
    private boolean mFiredLast = false;

    /**
     * True only between a successful start() and the moment the aiengine is stopped or cancelled.
     */
    private boolean mAgnUseByMe = false;

    EvalByFeed(final Engine engine) {
        super();
        mAgn = engine.innerEgn();
    }

    @Override
    protected boolean isTerminated() {
        return mTerminated;
    }

    @Override
    protected boolean isStopped() {
        return mStopped;
    }

    @Override
    protected RetValue start(Context ctx, StringBuilder tokenIdOut,
                             JSONObject param, EvalResultListener listener) {
        // userId is filled in before param is serialized, so the start text carries it; this runs
        // outside mLock and changes the caller's JSONObject.
        Eval.ReplaceUserIdOfParam(param);
        String txt = (param != null) ? param.toString() : null;
        AILog.i("lanvatia", "EvalByFeed.start(): " + txt);
        LogUpper.singleton().append("EvalByFeed.start", null);
        synchronized (mLock) {
            RetValue r = null;
            // The checks run in this order, so a null context is reported even when param is null
            // too, and a repeated start is reported only when the arguments are valid.
            if (ctx == null) {
                r = RetValue.err(900002, "the argument 'context' is null");
            } else if (param == null) {
                r = RetValue.err(900002, "the argument 'param' is null");
            } else if (txt == null) {
                r = RetValue.err(900004, "make start-text fail: encode json to string fail");
            } else if (mStarted) {
                r = RetValue.err(900005, "don't call 'start' repeatedly");
            }
            if (r != null) {
                LogUpper.singleton().append("EvalByFeed.start_ret", r.toString());
                return r;
            }

            // The engine writes the token into this buffer, and FUN.bytesToUTF8String reads it up
            // to the first zero byte.
            byte[] tmpTokenId = new byte[64];
            try {
                Arrays.fill(tmpTokenId, (byte) 0);
                mAgn.aiengine_start(txt, tmpTokenId, new CommonSdkCallback() {
                    @Override
                    public void onResult(final EvalResult result) {
                        // The native thread only queues the result. Handling waits for mLock on
                        // the work thread, and start() keeps mLock while aiengine_start runs, so
                        // an early result is handled only after mStarted and mTokenId are set.
                        SharedExecutor.workExecutor.submit(new Runnable() {
                            @Override
                            public void run() {
                                onEvalResult(result);
                            }
                        });
                    }
                }, ctx);
            } catch (ErrIdException e) {
                r = RetValue.err(e.errId, e.error, e);
                LogUpper.singleton().append("EvalByFeed.start_ret", r.toString());
                return r;
            }

            // State changes only after aiengine_start succeeded; a failure leaves mStarted false,
            // so start may be called again.
            mStarted = true;
            mResultListener = listener;
            mAgnUseByMe = true;
            mTokenId = FUN.bytesToUTF8String(tmpTokenId);
            // tokenIdOut is cleared before the id is appended, so its old contents are replaced;
            // on every error path it is left untouched.
            tokenIdOut.setLength(0);
            tokenIdOut.append(mTokenId);

            LogUpper.singleton().append("EvalByFeed.start_ret", "ok " + mTokenId);
            return RetValue.ok();
        }
    }

    @Override
    protected RetValue feed(byte[] data, int size) {
        AILog.d("lanvatia", "EvalByFeed.feed()");
        synchronized (mLock) {
            RetValue r = checkRunning("feed");
            if (r != null) {
                return r;
            }
            // After termination, chunks are taken and dropped and success is returned, because the
            // error has already gone to the listener as the last result.
            if (mTerminated) {
                return RetValue.ok();
            }
            try {
                // A failing feed both fires the ERROR result to the listener and returns the same
                // errId to the caller.
                mAgn.aiengine_feed(data, size);
            } catch (ErrIdException e) {
                fireErrorAndTerminate(e);
                return RetValue.err(e.errId, e.error, e);
            }
            return RetValue.ok();
        }
    }

    @Override
    protected RetValue stop() {
        AILog.i("lanvatia", "EvalByFeed.stop()");
        LogUpper.singleton().append("EvalByFeed.stop", null);
        synchronized (mLock) {
            RetValue r = checkRunning("stop");
            if (r != null) {
                LogUpper.singleton().append("EvalByFeed.stop_ret", r.toString());
                return r;
            }
            // Stopping a terminated eval reports success without touching the engine, and mStopped
            // stays false, so a later feed still passes checkRunning and is dropped.
            if (mTerminated) {
                LogUpper.singleton().append("EvalByFeed.stop_ret", "ok - terminate");
                return RetValue.ok();
            }

            try {
                mAgn.aiengine_stop();
                // After a successful stop the engine no longer counts as ours, so a later ERROR
                // result terminates this eval without cancelling the engine.
                mAgnUseByMe = false;
            } catch (ErrIdException e) {
                fireErrorAndTerminate(e);
                r = RetValue.err(e.errId, e.error, e);
                LogUpper.singleton().append("EvalByFeed.stop_ret", r.toString());
                return r;
            }

            // mStopped is set only on success; a failing stop leaves it false and terminates the
            // eval instead.
            mStopped = true;

            LogUpper.singleton().append("EvalByFeed.stop_ret", "ok");
            return RetValue.ok();
        }
    }

    @Override
    protected void cancel() {
        AILog.i("lanvatia", "EvalByFeed.cancel()");
        LogUpper.singleton().append("EvalByFeed.cancel", null);
        synchronized (mLock) {
            // Does nothing before start, after an earlier cancel or after termination. It never
            // fires a result, and once mCanceled is set onEvalResult drops every later result.
            if (mStarted && !mCanceled && !mTerminated) {
                // The engine is cancelled even after stop, while the last result is pending.
                mAgn.aiengine_cancel_all();
                mAgnUseByMe = false;
                mCanceled = true;
            }
            LogUpper.singleton().append("EvalByFeed.cancel_ret", null);
        }
    }

    /**
     * The errors of feed and stop, in that order of checks; null when the eval may go on.
     */
    private RetValue checkRunning(String call) {
        // Example: feed after both stop and cancel reports "after stop", because mStopped is
        // checked first.
        if (!mStarted) {
            return RetValue.err(900005, "don't call '" + call + "' before start ok");
        }
        if (mStopped) {
            return RetValue.err(900005, "don't call '" + call + "' after stop");
        }
        if (mCanceled) {
            return RetValue.err(900005, "don't call '" + call + "' after cancel");
        }
        return null;
    }

    /**
     * Releases the inner aiengine if this eval still owns it; called with mLock held.
     */
    private void doTerminate() {
        // Only the first call cancels the engine and sets mTerminated; later calls do nothing.
        if (!mTerminated) {
            // After a successful stop or a cancel, mAgnUseByMe is false and the engine is left
            // alone.
            if (mAgnUseByMe) {
                mAgn.aiengine_cancel_all();
                mAgnUseByMe = false;
            }
            mTerminated = true;
        }
    }

    /**
     * An aiengine failure becomes a last ERROR result for our token; called with mLock held.
     */
    private void fireErrorAndTerminate(ErrIdException e) {
        // The token is set before the error text, so setTextAsError puts it into the JSON.
        EvalResult result = new EvalResult();
        result.setTokenId(mTokenId);
        result.setIsLast(true);
        result.setType(EvalResult.Type.ERROR);
        result.setTextAsError(e.errId, e.error);
        doTerminate();
        // If a last result already went out, the error is built but not delivered, keeping one eof
        // per eval; termination happens either way.
        if (!mFiredLast) {
            FireEvalResult(mResultListener, mTokenId, result);
            mFiredLast = true;
        }
    }

    /**
     * Runs on SharedExecutor.workExecutor, queued by the callback given to aiengine_start.
     */
    private void onEvalResult(EvalResult result) {
        AILog.n("lanvatia", "EvalByFeed.onEvalResult(): " + result);
        // Logged outside mLock and before any filtering, so last results that are later dropped
        // still show in the trace.
        if (result.isLast()) {
            LogUpper.singleton().append("EvalByFeed.onEvalResult", result.tokenId() + " [" + result.type() + "]");
        }

        synchronized (mLock) {
            // Results that reach this point while no start has succeeded find mStarted false and
            // are dropped.
            if (!mStarted) {
                AILog.n("lanvatia", "discard result: the eval has not started");
                return;
            }
            if (mCanceled) {
                AILog.n("lanvatia", "discard result: the eval has been canceled");
                return;
            }
            // More results after an eof with our token only log a warning here; whether they are
            // dropped depends on mFiredLast below.
            if (mRecvedLast)
                AILog.w("lanvatia", "received result after eof");
            if (mFiredLast) {
                AILog.n("lanvatia", "discard result: the eval has already fired the eof result");
                return;
            }

            // A result with another token is still passed on, but it neither marks the eof as
            // received nor terminates the eval.
            boolean tokenIdMatch = mTokenId != null && mTokenId.equals(result.tokenId());
            if (!tokenIdMatch) {
                AILog.e("lanvatia", "the tokenId not match, expect " + mTokenId + ", but " + result.tokenId());
            }
            if (result.isLast() && tokenIdMatch)
                mRecvedLast = true;

            // An ERROR with our token releases the engine before the error is delivered, so later
            // feed and stop calls return ok without reaching the engine.
            if (result.type() == EvalResult.Type.ERROR && tokenIdMatch) {
                AILog.n("lanvatia", "result is an error, so stop inner aiengine if it's not stopped.");
                doTerminate();
            }
            // The listener's tokenId argument is always this eval's mTokenId; the result object
            // keeps the token it came with.
            FireEvalResult(mResultListener, mTokenId, result);
            if (result.isLast())
                mFiredLast = true;
        }
    }
}
