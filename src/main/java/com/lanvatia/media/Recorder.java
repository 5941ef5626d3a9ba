/*
 * Records microphone audio through one shared Recorder. start checks permission and a cloned copy
 * of the parameters, opens a mono AudioRecord, and hands it with the listener to a RecorderThread
 * running on a new thread. While _recThread is set the recorder counts as busy and another start
 * fails. The field is cleared by reset, which also interrupts and waits for the thread, or by
 * clearRecThread. stop, pause and resume only signal the shared _control object and log how long
 * that took.
 */
package com.lanvatia.media;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import com.lanvatia.aiengine.inner.AILog;

public class Recorder {

    static final String LOG_TAG = "lanvatia_recorder";

    // Interface definition for a callback to be invoked
    public interface Listener {
        void onRecordStart(final Recorder sender);
        void onRecordFrame(final Recorder sender, final byte[] frame);
        void onRecordPause(final Recorder sender);
        void onRecordResume(final Recorder sender);
        void onRecordException(final Recorder sender, final RecorderException e);
        void onRecordStop(final Recorder sender, final String filePath, final double duration);
    }

    final RecorderThread.Control _control = new RecorderThread.Control();

    public static Recorder sharedInstance() {

        if (null == instance) {
            synchronized(Recorder.class) {
                if (null == instance) {
                    instance = new Recorder();
                }
            }
        }
        return instance;
    }

    public synchronized void start(final Context ctx,
                                   RecordParam recordParam,
                                   Recorder.Listener listener)
            throws RecorderException {

        if (!recordPermissionGranted(ctx)) {
            throw new RecorderException("start recorder fail: no permission " + Manifest.permission.RECORD_AUDIO);
        }

        if (null == recordParam) {
            throw new RecorderException("start recorder fail: illegal argument: 'recordParam' is null");
        }

        try {
            // The clone is what gets filtered and handed to the thread; if cloning is unsupported,
            // only a warning is logged and the caller's own object is used instead.
            recordParam = (RecordParam)recordParam.clone();
        } catch (CloneNotSupportedException e) {
            AILog.w(LOG_TAG, e.getMessage());
        }

        try {
            recordParam.filterParams();
        } catch (RecorderException e) {
            throw new RecorderException("start recorder fail: " + e.getMessage());
        }
        // The busy check comes after parameter filtering, so bad parameters are reported even
        // while a recording is running.
        if (null != _recThread) {
            throw new RecorderException("start recorder fail: busy, already started");
        }

        // 录音机参数
        final int aChannel = AudioFormat.CHANNEL_IN_MONO; // channel MUST be MONO
        // Only sampleBytes == 1 selects 8-bit PCM; any other value, including 2, records 16-bit.
        // recordParam.channel appears only in the error message below, because input is always
        // mono.
        final int aPcmBits = recordParam.sampleBytes == 1 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        int aBufferBytes = AudioRecord.getMinBufferSize(recordParam.sampleRate, aChannel, aPcmBits);
        // ERROR_BAD_VALUE means the format is unsupported.
        if (AudioRecord.ERROR == aBufferBytes) {
            throw new RecorderException("start recorder fail: AudioRecord.getMinBufferSize() fail " + aBufferBytes);
        } else if (AudioRecord.ERROR_BAD_VALUE == aBufferBytes) {
            throw new RecorderException("start recorder fail: unsupported channel(" +
                            recordParam.channel + "), sampleBytes(" +
                            recordParam.sampleBytes + "), sampleRate(" +
                            recordParam.sampleRate + ") : AudioRecord.getMinBufferSize() fail " + aBufferBytes);
        }
        int aSource = MediaRecorder.AudioSource.MIC;
        // The buffer is thirty times the minimum: for example, a minimum of 1280 bytes gives 38400
        // bytes, about 1.2 s of 16 kHz 16-bit mono audio at 32000 bytes per second.
        final int bufBytes = aBufferBytes * 30;
        AudioRecord record = new AudioRecord(
                aSource,
                recordParam.sampleRate,
                aChannel,
                aPcmBits,
                bufBytes);
        // A failed AudioRecord is released before throwing, and _recThread stays null, so the
        // recorder is not marked busy.
        if (record.getState() != AudioRecord.STATE_INITIALIZED)
        {
            record.release();
            throw new RecorderException("start recorder fail: new AudioRecord fail");
        }

        _control.clearApply();
        RecorderThread runnable = new RecorderThread(this, recordParam, record, listener);
        // Assigning _recThread inside this synchronized method is what makes isInUse report true,
        // and makes later starts fail until the field is cleared.
        _recThread = new Thread(runnable);
        _recThread.start();
    }

    public boolean isInUse() {

        synchronized(this) {

            return _recThread != null;
        }
    }

    public void stop()
    {
        synchronized(this)
        {
            long startTm = System.nanoTime() / 1000000;

            _control.stop();

            AILog.i(LOG_TAG, "Recorder.stop() cost:" + (System.nanoTime() / 1000000 - startTm));
        }
    }

    public void pause()
    {
        synchronized(this)
        {
            long startTm = System.nanoTime() / 1000000;

            _control.pause();

            AILog.i(LOG_TAG, "Recorder.pause() cost:" + (System.nanoTime() / 1000000 - startTm));
        }
    }

    public void resume()
    {
        synchronized(this)
        {
            long startTm = System.nanoTime() / 1000000;

            _control.resume();

            AILog.i(LOG_TAG, "Recorder.resume() cost:" + (System.nanoTime() / 1000000 - startTm));
        }
    }

    /**
     * The thread reference is taken and cleared under the lock, but the interrupt and join happen
     * outside it, so other synchronized methods such as clearRecThread can run while this waits.
     */
    public void reset()
    {
        long startTm = System.nanoTime() / 1000000;

        Thread recThread = null;
        synchronized(this)
        {
            if (null != _recThread)
            {
                recThread = _recThread;
                _recThread = null;
            }
        }
        if (null != recThread)
        {
            recThread.interrupt();

            try {
                recThread.join();
            } catch (InterruptedException ignore) {
                // If this thread is interrupted while waiting, the join is abandoned and the
                // interrupt flag is restored for the caller.
                Thread.currentThread().interrupt();
            }
        }

        AILog.i(LOG_TAG, "Recorder.reset() cost:" + (System.nanoTime() / 1000000 - startTm));
    }

    void clearRecThread() {

        synchronized(this) {

            _recThread = null;
        }
    }

    public static boolean recordPermissionGranted(Context ctx) {
        boolean ret = true;
        // Before Android 6.0 permissions are granted at install time, so the method always reports
        // true on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }
        return ret;
    }



    private Recorder() {}

    private static Recorder instance = null;
    private Thread _recThread = null;
}
