/*
 * Records audio on its own thread. run starts the AudioRecord, then loops: each pass pops the
 * stop, pause and resume requests that other threads set through Control, applies them to the
 * AudioRecord, and reads one chunk in _doRead. Read bytes are packed into fixed-size frames for
 * the listener, appended to an optional WAV save, and counted against an optional duration cap.
 * Listener callbacks are submitted to SharedExecutor.workExecutor rather than called on this
 * thread. On every exit, _clearOnExit releases the AudioRecord and deletes a save file whose
 * writing did not finish.
 */
package com.lanvatia.media;

import android.media.AudioRecord;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.lanvatia.aiengine.inner.AILog;
import com.lanvatia.aiengine.inner.SharedExecutor;

import java.io.File;
import java.util.Arrays;

class RecorderThread implements Runnable {

    /**
     * Request flags shared between callers and the recording thread, guarded by the apply monitor.
     * stop and resume notify, so a thread blocked in waitResume wakes up. pause does not notify,
     * because the recording thread is still looping and sees it on its next pop.
     */
    static class Control {
        static class ApplyInfo {
            boolean stop = false;
            boolean pause = false;
            boolean resume = false;

            void clear() {
                stop = pause = resume = false;
            }
        }

        private final ApplyInfo apply = new ApplyInfo();

        void clearApply() {
            synchronized (apply) {
                apply.clear();
            }
        }

        void stop() {
            synchronized (apply) {
                apply.stop = true;
                apply.notify();
            }
        }

        /**
         * Setting pause clears resume, and resume clears pause, so the most recent of the two
         * calls wins.
         */
        void pause() {
            synchronized (apply) {
                apply.pause = true;
                apply.resume = false;
            }
        }

        void resume() {
            synchronized (apply) {
                apply.resume = true;
                apply.pause = false;
                apply.notify();
            }
        }

        /**
         * Returns on any notify, from either stop() or resume(), or at once when one of them came
         * before the wait. The caller learns which one by popping the flags again.
         */
        void waitResume() throws InterruptedException {
            synchronized (apply) {
                if (!apply.stop && !apply.resume) {
                    apply.wait();
                }
            }
        }

        /**
         * Copies and clears the flags under one lock, so each request is seen by exactly one pass.
         * A request that arrives after the pop is kept for the next pass.
         */
        ApplyInfo popApplyInfo() {
            ApplyInfo info = new ApplyInfo();
            synchronized (apply) {
                info.stop = apply.stop;
                info.pause = apply.pause;
                info.resume = apply.resume;
                apply.clear();
            }
            return info;
        }
    }

    RecorderThread(Recorder recorder, RecordParam param, AudioRecord audioRecord, Recorder.Listener listener) {
        mRecorder = recorder;
        mControl = recorder._control;
        mParam = param;
        mAudioRecord = audioRecord;
        mListener = listener;

        // One tenth of a second of audio. Example: 1 channel, 16000 Hz, 2 bytes gives 1*16000/10*2
        // = 3200 bytes. The division happens before multiplying by sampleBytes.
        int readSpaceSize = param.channel * param.sampleRate / 10 * param.sampleBytes;
        mReadSpace = new byte[readSpaceSize];
        mBufferedFrame = new byte[param.frameSize];
        mBufferedSize = 0;
        mTotalRead = 0;
        if (param.duration > 0) {
            // Byte cap for duration in ms. Example: 5000 ms, 1 channel, 16000 Hz, 2 bytes gives
            // 5000*1*16000/1000*2 = 160000. The long cast keeps the product from overflowing int.
            mMaxRead = (long)param.duration * param.channel * param.sampleRate / 1000 * param.sampleBytes;
        } else {
            mMaxRead = 0;
        }

        // Save setup errors are stored, not thrown. mRecSave then stays null, so saving is skipped
        // and the error is only logged by _fireOnStop.
        mRecFile = param.getSaveFile();
        if (mRecFile != null) {
            try {
                if (param.saveAudioType == null) {
                    throw new RecorderException("cannot save audio as type: null");
                } else if (param.saveAudioType.equals("wav")) {
                    mRecSave = new RecSaveWav(mRecFile, param.channel, param.sampleBytes, param.sampleRate);
                } else {
                    throw new RecorderException("cannot save audio as type: " + param.saveAudioType);
                }
            } catch (RecorderException exc) {
                mSaveFileException = exc;
            }
        }
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        mAudioRecord.startRecording();
        _fireOnStart();

        _saveFileBegin();

        boolean isBreak;
        do {
            Control.ApplyInfo apply = mControl.popApplyInfo();

            // An interrupt leaves without firing onStop; only _clearOnExit runs.
            if (Thread.currentThread().isInterrupted()) {
                isBreak = true;
                break;
            }

            if (apply.stop) {
                // The save is finished first so that _pathOfSavedFile reflects the write result.
                // Any partial frame is flushed before onStop is queued.
                _saveFileEnd();

                //region stop
                if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    mAudioRecord.stop();
                }
                mRecorder.clearRecThread();
                _fireOnFrameIfNeed();
                _fireOnStop(_pathOfSavedFile(), _calcDuration());
                //endregion

                isBreak = true;
            } else {
                if (apply.pause) {
                    if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){
                        mAudioRecord.stop();
                    }
                } else if (apply.resume) {
                    if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
                        mAudioRecord.startRecording();
                        _fireOnResume();
                    }
                }

                // _doRead returns true when the thread should end.
                isBreak = _doRead(apply.pause);
            }
        } while (!isBreak);

        _clearOnExit();
    }

    /**
     * While recording, reads without blocking on API 23 and later, and with a blocking read before
     * that. When not recording (paused), it sleeps 5 ms and treats the read as 0. The loop repeats
     * only when isPause is set and bytes were read, so data still delivered after a pause is
     * drained before the pause is reported.
     */
    private boolean _doRead(boolean isPause) {
        do {
            int read = 0;
            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    read = mAudioRecord.read(mReadSpace, 0, mReadSpace.length, AudioRecord.READ_NON_BLOCKING);
                } else {
                    read = mAudioRecord.read(mReadSpace, 0, mReadSpace.length);
                }

                Log.d("lanvatia_recorder", "recorder read size: " + read);
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }

            // A negative value is an AudioRecord error code. The partial frame is flushed, an
            // exception is reported, and the thread ends without onStop.
            if (read < 0) {
                AILog.e ("lanvatia_recorder", "recorder read fail: " + read);

                //region readFail
                mRecorder.clearRecThread();
                _fireOnFrameIfNeed();
                _fireOnException(new RecorderException("recorder read fail "+read));
                //endregion

                return true;
            } else if (read == 0) {
                //region readNothing

                if (isPause) {
                    _fireOnFrameIfNeed();
                    _fireOnPause();

                    try {
                        mControl.waitResume();
                    } catch (InterruptedException exc) {
                        //interrupt, quit thread.
                        return true;
                    }
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }

                return false;
                //endregion
            } else {
                //region readSomething
                boolean isBreak = false;
                // Clips the last chunk to the cap. Example: mMaxRead 160000, mTotalRead 158400,
                // read 3200 gives read = 1600 and ends the recording.
                if (mParam.duration > 0 && mTotalRead + read >= mMaxRead) {
                    isBreak = true;
                    read = (int) (mMaxRead - mTotalRead);
                }
                mTotalRead += read;

                //region save
                _bufferedFrameAppend(read, isBreak);
                //endregion

                //region _saveFileAppend
                _saveFileAppend(mReadSpace, read);
                //endregion

                if (isBreak) {
                    // Reaching the cap stops the recording here, without a stop request.
                    _saveFileEnd();
                    mAudioRecord.stop();
                    mRecorder.clearRecThread();
                    _fireOnStop(_pathOfSavedFile(), _calcDuration());
                    return true;
                }

                // When not paused, control returns to run so that requests are checked after every
                // chunk.
                if (!isPause) {
                    return false;
                }
                //endregion
            }
        } while (true);
    }

    /**
     * Copies the first read bytes of mReadSpace into mBufferedFrame and fires each full frame.
     * Example: frame 640, buffered 500, read 3200. The first 140 bytes fill a frame, four more
     * full frames follow, and 500 bytes stay buffered. That makes five frames fired in total.
     */
    private void _bufferedFrameAppend(int read, boolean invokeFireIfNeed) {
        int pos = 0;
        int left = read - pos;
        while (true) {
            int writeToBuffered = Math.min (left, mBufferedFrame.length - mBufferedSize);
            System.arraycopy(mReadSpace, pos, mBufferedFrame, mBufferedSize, writeToBuffered);
            mBufferedSize += writeToBuffered;
            pos += writeToBuffered;
            left = read - pos;
            if (left > 0) {
                if (mBufferedSize == mBufferedFrame.length) {
                    _fireOnFrame(mBufferedFrame, mBufferedSize);
                    mBufferedSize = 0;
                }
                continue;
            }

            if (invokeFireIfNeed) {
                _fireOnFrameIfNeed();
            } else if (mBufferedSize == mBufferedFrame.length) {
                _fireOnFrame(mBufferedFrame, mBufferedSize);
                mBufferedSize = 0;
            }

            break;
        }
    }

    private String _pathOfSavedFile() {
        // A path is given only after end() succeeded; otherwise the listener gets null.
        return mRecFileWriteOK ? mRecFile.getAbsolutePath() : null;
    }

    private double _calcDuration() {
        // Milliseconds from the byte count. Example: 160000 / 1 / 16000 / 2 * 1000 = 5000.
        return ((double)mTotalRead) / mParam.channel / mParam.sampleRate / mParam.sampleBytes * 1000;
    }

    private void _saveFileBegin() {
        if (mRecSave != null) {
            mRecSave.begin();
        }
    }

    private void _saveFileAppend(byte[] buffer, int sizeToWrite) {
        if (mRecSave != null) {
            mRecSave.append(buffer, sizeToWrite);
        }
    }

    /**
     * Ends the save at most once, because mRecSave is cleared afterwards, and records whether the
     * file is usable.
     */
    private void _saveFileEnd() {
        if (mRecSave != null) {
            RecSave.SaveError err = mRecSave.end();
            if (err != null) {
                AILog.e ("lanvatia_recorder", err.msg);
                mSaveFileException = new RecorderException(err.msg);
                mRecFileWriteOK = false;
            } else {
                mRecFileWriteOK = true;
            }
            mRecSave = null;
        }
    }

    /**
     * Runs after the loop on every exit path. A save left open by an interrupt or a read failure
     * is ended with its result ignored. A file that was not written successfully is deleted.
     */
    private void _clearOnExit() {

        if (mRecSave != null) {
            mRecSave.end();
            mRecSave = null;
        }

        if (!mRecFileWriteOK && mRecFile != null && mRecFile.exists()) {
            boolean deleteOk = mRecFile.delete();
            if (!deleteOk) {
                AILog.d("lanvatia_recorder", "delete file fail: " + mRecFile.getAbsolutePath());
            }
        }

        // clearRecThread is repeated here so that paths which did not call it earlier, such as an
        // interrupt, still detach this thread.
        mAudioRecord.release();
        mAudioRecord = null;
        mRecorder.clearRecThread();
    }

    private void _fireOnStart() {
        SharedExecutor.workExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRecordStart(mRecorder);
                }
            }
        });
    }

    private void _fireOnPause() {
        SharedExecutor.workExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRecordPause(mRecorder);
                }
            }
        });
    }

    private void _fireOnResume() {
        SharedExecutor.workExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRecordResume(mRecorder);
                }
            }
        });
    }

    private void _fireOnStop(
                final String savedFile,
                final double duration) {

        // A save error is only logged. The listener learns of it through a null savedFile.
        if (mSaveFileException != null) {
            AILog.e ("lanvatia_recorder", mSaveFileException.getMessage());
        }

        SharedExecutor.workExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRecordStop(mRecorder, savedFile, duration);
                }
            }
        });
    }

    /**
     * The copy is trimmed to size, so the listener gets exactly the frame bytes while
     * mBufferedFrame is reused.
     */
    private void _fireOnFrame(
                byte[] frame,
                int size) {

        //must copy, async.
        final byte[] frameCopy = Arrays.copyOf(frame, size);
        SharedExecutor.workExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRecordFrame(mRecorder, frameCopy);
                }
            }
        });

    }

    /**
     * Sends whatever partial frame is buffered and empties the buffer. It does nothing when the
     * buffer is empty.
     */
    private void _fireOnFrameIfNeed() {
        if (mBufferedSize > 0) {
            _fireOnFrame(mBufferedFrame, mBufferedSize);
            mBufferedSize = 0;
        }
    }

    private void _fireOnException(final RecorderException e) {
        final Recorder.Listener listener = mListener;
        SharedExecutor.workExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRecordException(mRecorder, e);
                }
            }
        });
    }

    private final Recorder              mRecorder;
    private final Control               mControl;
    private final RecordParam           mParam;
    private final Recorder.Listener     mListener;

    /**
     * Scratch buffer for one read. Its bytes are consumed by framing and saving before the next
     * read overwrites them.
     */
    private final byte[]          mReadSpace;
    private final long            mMaxRead;

    private AudioRecord   mAudioRecord;
    private File          mRecFile;
    private RecSave       mRecSave = null;

    /**
     * Holds bytes until frameSize is reached. mBufferedSize is how many bytes of it are filled.
     */
    private final byte[]   mBufferedFrame;
    private int            mBufferedSize;
    /**
     * Counts bytes after clipping to the cap, so _calcDuration matches the delivered audio.
     */
    private long           mTotalRead;

    /**
     * Set only by _saveFileEnd. While it is false, _clearOnExit deletes mRecFile.
     */
    private volatile boolean            mRecFileWriteOK = false;
    private volatile RecorderException  mSaveFileException = null;
}
