/*
 * Tests the shared Recorder singleton against the Mic helper, which stands in for the microphone.
 * The listener records event names, every frame and the path and duration given to onRecordStop.
 * Each test waits on those fields through Mic.waitFor, and tearDown resets the singleton so that
 * the next test can start. The tests cover saving a WAV file, a fixed duration, pause and resume,
 * refusing a second start, and parameter checks.
 */
package com.lanvatia.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvatia.Mic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    private final Recorder mRecorder = Recorder.sharedInstance();
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private final List<byte[]> mFrames = new CopyOnWriteArrayList<>();
    /**
     * Volatile because onRecordStop writes these on the recorder's thread and the test thread
     * reads them.
     */
    private volatile String mSavedPath;
    private volatile double mDuration;

    private final Recorder.Listener mListener = new Recorder.Listener() {
        public void onRecordStart(Recorder sender) { mEvents.add("start"); }
        public void onRecordFrame(Recorder sender, byte[] frame) { mFrames.add(frame); }
        public void onRecordPause(Recorder sender) { mEvents.add("pause"); }
        public void onRecordResume(Recorder sender) { mEvents.add("resume"); }
        public void onRecordException(Recorder sender, RecorderException e) { mEvents.add("error"); }
        public void onRecordStop(Recorder sender, String filePath, double duration) {
            mSavedPath = filePath;
            mDuration = duration;
            mEvents.add("stop");
        }
    };

    @After
    public void tearDown() {
        mRecorder.reset();
    }

    private RecordParam param(File saveFile) {
        RecordParam param = new RecordParam();
        param.saveFile = saveFile;
        return param;
    }

    /**
     * Joins the frames in arrival order, so the result can be compared with the bytes played.
     */
    private byte[] framesJoined() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] frame : mFrames) {
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    @Test
    public void recordsFramesAndSavesWav() throws Exception {
        byte[] pcm = Mic.pcm(10000);
        Mic.play(pcm);
        File wav = File.createTempFile("rec", ".wav");
        mRecorder.start(RuntimeEnvironment.getApplication(), param(wav), mListener);
        Mic.waitFor(Mic::played);
        mRecorder.stop();
        Mic.waitFor(() -> mEvents.contains("stop"));

        assertEquals(Arrays.asList("start", "stop"), mEvents);
        // Every frame but the last is 1280 bytes; 10000 bytes make seven full frames and a last
        // one of 1040.
        for (int i = 0; i < mFrames.size() - 1; i++) {
            assertEquals(1280, mFrames.get(i).length);
        }
        assertArrayEquals(pcm, framesJoined());
        assertEquals(wav.getAbsolutePath(), mSavedPath);
        // 10000 bytes at 32000 bytes a second is 0.3125 s, reported in milliseconds as 312.5.
        assertEquals(312.5, mDuration, 0.001);
        assertFalse(mRecorder.isInUse());

        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(file.array(), 0, 4, "US-ASCII"));
        // The RIFF size is the file length minus 8, which is 36 header bytes after it plus the
        // data.
        assertEquals(36 + pcm.length, file.getInt(4));
        assertEquals("WAVEfmt ", new String(file.array(), 8, 8, "US-ASCII"));
        // The fmt fields are PCM format 1, one channel, 16000 Hz, 32000 bytes a second, 2-byte
        // blocks and 16 bits a sample.
        assertEquals(1, file.getShort(20));
        assertEquals(1, file.getShort(22));
        assertEquals(16000, file.getInt(24));
        assertEquals(32000, file.getInt(28));
        assertEquals(2, file.getShort(32));
        assertEquals(16, file.getShort(34));
        assertEquals("data", new String(file.array(), 36, 4, "US-ASCII"));
        assertEquals(pcm.length, file.getInt(40));
        assertArrayEquals(pcm, Arrays.copyOfRange(file.array(), 44, file.limit()));
    }

    @Test
    public void stopsByItselfAfterDuration() throws Exception {
        byte[] pcm = Mic.pcm(10000);
        Mic.play(pcm);
        RecordParam param = param(null);
        // 100 ms at 32 bytes a millisecond is 3200 bytes, so only the start of the 10000 played
        // bytes is recorded; with no save file the stop path is null.
        param.duration = 100;
        mRecorder.start(RuntimeEnvironment.getApplication(), param, mListener);
        Mic.waitFor(() -> mEvents.contains("stop"));

        assertArrayEquals(Arrays.copyOf(pcm, 3200), framesJoined());
        assertEquals(100, mDuration, 0.001);
        assertEquals(null, mSavedPath);
    }

    @Test
    public void pausesAndResumes() throws Exception {
        // Empty audio means every read returns 0, so the recorder keeps running without frames.
        Mic.play(new byte[0]);
        mRecorder.start(RuntimeEnvironment.getApplication(), param(null), mListener);
        mRecorder.pause();
        Mic.waitFor(() -> mEvents.contains("pause"));
        mRecorder.resume();
        Mic.waitFor(() -> mEvents.contains("resume"));
        // A resume that comes just after the recorder took the pause, before it waits, still
        // makes it record again.
        for (int i = 0; i < 20; i++) {
            mRecorder.pause();
            // The sleep varies from 0 to 9 ms, moving the resume to different points of the
            // recorder's pause handling.
            Thread.sleep(i % 10);
            mRecorder.resume();
            // The count is taken after the resume, so a later read proves that recording went on.
            int reads = Mic.reads();
            Mic.waitFor(() -> Mic.reads() > reads);
        }
        mRecorder.stop();
        Mic.waitFor(() -> mEvents.contains("stop"));
        // Pauses and resumes from the loop may add events in between, so only the first three and
        // the last are checked.
        assertEquals(Arrays.asList("start", "pause", "resume"), mEvents.subList(0, 3));
        assertEquals("stop", mEvents.get(mEvents.size() - 1));
    }

    @Test
    public void refusesBusyAndBadParamsAndResetDropsTheFile() throws Exception {
        Mic.play(Mic.pcm(3200));
        File wav = File.createTempFile("rec", ".wav");
        mRecorder.start(RuntimeEnvironment.getApplication(), param(wav), mListener);
        try {
            // A second start while a recording is running throws a RecorderException that mentions
            // busy.
            mRecorder.start(RuntimeEnvironment.getApplication(), param(null), mListener);
            fail("started twice");
        } catch (RecorderException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("busy"));
        }
        Mic.waitFor(Mic::played);
        // reset ends the recording without an onRecordStop and deletes the file it was saving.
        mRecorder.reset();
        Mic.drain();
        assertFalse(mRecorder.isInUse());
        assertFalse(mEvents.contains("stop"));
        assertFalse(wav.exists());

        for (String field : new String[] {"channel", "sampleBytes", "sampleRate", "frameSize", "duration"}) {
            RecordParam bad = param(null);
            // Each field gets a value that filterParams is expected to reject: 2 channels, 3-byte
            // samples or -1 for the rest, with the field named in the message.
            RecordParam.class.getField(field).setInt(bad, field.equals("channel") ? 2 : field.equals("sampleBytes") ? 3 : -1);
            try {
                bad.filterParams();
                fail(field);
            } catch (RecorderException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(field));
            }
        }
    }
}
