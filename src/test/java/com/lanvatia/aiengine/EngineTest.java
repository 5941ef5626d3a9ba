/*
 * Tests the Engine against a temporary, empty provision file. setUp creates one Engine through the
 * asynchronous create call, and tearDown destroys it and resets the Recorder singleton so that the
 * next test can record. The shared listener logs the kind of every callback in mHeard and keeps
 * the final results in mLast, which the tests poll through Mic.waitFor. Audio reaches the engine
 * either from the recorder, fed by Mic, or from the test through feed. Most checks wait for the
 * last result and then drain the executors, so that late callbacks are counted too.
 */
package com.lanvatia.aiengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.lanvatia.Mic;
import com.lanvatia.aiengine.inner.LogUpper;
import com.lanvatia.aiengine.inner.SharedExecutor;
import com.lanvatia.media.Recorder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists, because callbacks arrive on SDK threads while the test thread reads
     * them.
     */
    private final List<String> mHeard = new CopyOnWriteArrayList<>();
    /**
     * Holds only the results whose isLast is set, so its size counts finished evaluations.
     */
    private final List<EvalResult> mLast = new CopyOnWriteArrayList<>();
    private Engine mEngine;
    /**
     * Set by onFail; it keeps the value from the most recent failed create.
     */
    private RetValue mCreateFail;

    private final EvalResultListener mListener = new EvalResultListener() {
        public void onEvalResult(String tokenId, EvalResult r) { heard("result", r); }
        public void onBinResult(String tokenId, EvalResult r) { heard("bin", r); }
        public void onError(String tokenId, EvalResult r) { heard("error", r); }
        public void onVad(String tokenId, EvalResult r) { heard("vad", r); }
        public void onOther(String tokenId, EvalResult r) { heard("other", r); }
        public void onSoundIntensity(String tokenId, EvalResult r) { heard("intensity", r); }
    };

    private void heard(String what, EvalResult r) {
        mHeard.add(what);
        if (r.isLast()) {
            mLast.add(r);
        }
    }

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // The empty temp file is enough for create to succeed, as createsOrFailsOnMissingProvision
        // checks.
        mEngine = create(cfg(File.createTempFile("provision", ".txt").getPath()));
    }

    @After
    public void tearDown() {
        if (mEngine != null) {
            mEngine.destroy();
        }
        // Recorder is a shared singleton, so a recording left over would make the next test's
        // start fail.
        Recorder.sharedInstance().reset();
    }

    private static JSONObject cfg(String provision) throws Exception {
        return new JSONObject().put("appKey", "key").put("secretKey", "secret").put("provision", provision);
    }

    private Engine create(JSONObject cfg) throws Exception {
        // The array holds the engine because the anonymous callback cannot assign a local
        // variable; it stays null when onFail runs.
        final Engine[] created = new Engine[1];
        final CountDownLatch done = new CountDownLatch(1);
        Engine.create(mApp, cfg, new Engine.CreateCallback() {
            public void onSuccess(Engine engine) { created[0] = engine; done.countDown(); }
            public void onFail(RetValue retValue) { mCreateFail = retValue; done.countDown(); }
        });
        // Waits without a time limit for either callback.
        done.await();
        return created[0];
    }

    private static JSONObject param(int soundIntensity) throws Exception {
        JSONObject audio = new JSONObject().put("audioType", "wav").put("channel", 1)
                .put("sampleBytes", 2).put("sampleRate", 16000);
        // 16 kHz mono audio with 2-byte samples is 32000 bytes a second; soundIntensityEnable is 1
        // to ask for intensity callbacks and 0 to leave them off.
        return new JSONObject().put("coreProvideType", "cloud").put("soundIntensityEnable", soundIntensity)
                .put("audio", audio).put("request", new JSONObject().put("refText", "hello"));
    }

    private String startFeed(JSONObject param) {
        StringBuilder tokenId = new StringBuilder();
        // A null audio source means the test supplies the audio itself through feed.
        assertEquals(0, mEngine.start(mApp, null, tokenId, param, mListener).errId);
        return tokenId.toString();
    }

    @Test
    public void createsOrFailsOnMissingProvision() throws Exception {
        assertNotNull(mEngine);
        assertNull(create(cfg("/no/such/provision")));
        // 900003 is the code the engine gives for a provision path that does not exist.
        assertEquals(900003, mCreateFail.errId);
    }

    @Test
    public void evaluatesWhatTheRecorderHears() throws Exception {
        final List<String> notified = new CopyOnWriteArrayList<>();
        RecorderNotify.sharedInstance().setListener(new RecorderNotify.Listener() {
            public void onRecordStart() { notified.add("start"); }
            public void onRecordStop() { notified.add("stop"); }
        });
        // 16000 bytes is half a second at 32000 bytes a second, which gives the expected duration
        // of 500 and a saved file of 44 header bytes plus 16000.
        Mic.play(Mic.pcm(16000));
        AudioSrc.InnerRecorder src = new AudioSrc.InnerRecorder();
        src.recordParam.saveFile = File.createTempFile("eval", ".wav");
        StringBuilder tokenId = new StringBuilder();
        assertEquals(0, mEngine.start(mApp, src, tokenId, param(1), mListener).errId);
        // Stopping only after the microphone ran dry makes the result count all 16000 bytes.
        Mic.waitFor(Mic::played);
        assertEquals(0, mEngine.stop().errId);
        Mic.waitFor(() -> mLast.size() == 1);
        Mic.drain();
        // RecorderNotify is a singleton, so its listener is cleared before later tests run.
        RecorderNotify.sharedInstance().setListener(null);

        EvalResult last = mLast.get(0);
        assertEquals(tokenId.toString(), last.tokenId());
        assertEquals(EvalResult.Type.RESULT, last.type());
        JSONObject result = new JSONObject(last.text()).getJSONObject("result");
        assertEquals(16000, result.getInt("bytes"));
        assertEquals(500, result.getInt("duration"));
        assertEquals(src.recordParam.saveFile.getAbsolutePath(), last.recFilePath());
        assertEquals(16044, Files.size(src.recordParam.saveFile.toPath()));
        assertTrue(mHeard.contains("intensity"));
        assertEquals(1, mHeard.stream().filter(h -> h.equals("result")).count());
        assertEquals(List.of("start", "stop"), notified);
    }

    @Test
    public void evaluatesWhatTheAppFeeds() throws Exception {
        LogUpper.singleton().setDeviceId("device-1");
        JSONObject param = param(0);
        String tokenId = startFeed(param);
        // start is expected to write the device id into the caller's param object under
        // app.userId.
        assertEquals("device-1", param.getJSONObject("app").getString("userId"));
        for (int i = 0; i < 3; i++) {
            // Three feeds of 1000 bytes, so the result reports 3000 bytes.
            assertEquals(0, mEngine.feed(Mic.pcm(1000), 1000).errId);
        }
        assertEquals(0, mEngine.stop().errId);
        Mic.waitFor(() -> mLast.size() == 1);
        Mic.drain();

        // With sound intensity off and audio fed directly, the only callback expected is the
        // single result.
        assertEquals(List.of("result"), mHeard);
        assertEquals(tokenId, mLast.get(0).tokenId());
        assertEquals(3000, new JSONObject(mLast.get(0).text()).getJSONObject("result").getInt("bytes"));
    }

    @Test
    public void staticsAnswerAndTheLicenceServerRefuses() throws Exception {
        // Matches the ANDROID_ID written in setUp.
        assertEquals("a1b2c3d4", Engine.getDeviceId(mApp));
        JSONObject input = new JSONObject().put("appKey", "key");
        assertTrue(Engine.getSerialNumber(mApp, mEngine, input).has("error"));
        assertTrue(Engine.getSerialNumber(mApp, input).has("error"));
        assertTrue(Engine.getProvision(mApp, mEngine, input).has("error"));
        assertTrue(Engine.getProvision(mApp, input).has("error"));
        // After the failed lookups, no serial number file is expected in either the external or
        // the internal files directory.
        for (File dir : new File[] {mApp.getExternalFilesDir(null), mApp.getFilesDir()}) {
            assertFalse(new File(dir, "lanvatia_serial_number_key.txt").exists());
        }
        assertTrue(Engine.clearSavedSerialNumber(mApp, "key"));

        String mac = Engine.OPT.getWifiMAC(mApp, mEngine);
        // The MAC may be null; otherwise it must be six lower-case hex pairs joined by colons.
        assertTrue(mac, mac == null || mac.matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));

        File log = File.createTempFile("sdk", ".log");
        assertTrue(Engine.setLogFile(log));
        assertEquals(log, Engine.getLogFile());
        // cancel with no evaluation running still writes its log line to the file set above.
        mEngine.cancel();
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("Engine.cancel()"));
        assertTrue(Engine.setLogFile(null));
    }

    @Test
    public void runsOneEvaluationAtATime() throws Exception {
        // 900005 answers feed and stop when no evaluation is running, and start while one is.
        assertEquals(900005, mEngine.feed(new byte[10], 10).errId);
        assertEquals(900005, mEngine.stop().errId);
        startFeed(param(0));
        assertEquals(900005, mEngine.start(mApp, new AudioSrc.OuterFeed(), new StringBuilder(), param(0), mListener).errId);
        mEngine.feed(new byte[10], 10);
        mEngine.stop();
        // After stop, the evaluation is over, so a second stop is refused and a new start
        // succeeds.
        assertEquals(900005, mEngine.stop().errId);
        startFeed(param(0));
    }

    @Test
    public void discardsResultsAfterCancel() throws Exception {
        final CountDownLatch hold = new CountDownLatch(1);
        // Occupies workExecutor until hold is released, so anything that start, feed and stop
        // queue there is still pending when cancel runs.
        SharedExecutor.workExecutor.submit(() -> { hold.await(); return null; });
        startFeed(param(1));
        mEngine.feed(new byte[100], 100);
        mEngine.stop();
        mEngine.cancel();
        hold.countDown();
        Mic.drain();
        assertTrue(mHeard.isEmpty());
    }

    @Test
    public void errorResultEndsTheEvaluation() throws Exception {
        startFeed(param(0));
        mEngine.stop();
        // Stopping with no audio fed ends in a last result whose text carries errId 42001.
        Mic.waitFor(() -> mLast.size() == 1);
        assertEquals(42001, new JSONObject(mLast.get(0).text()).getInt("errId"));

        startFeed(param(0));
        // Cancelling inside the inner engine ends the evaluation, so feed answers 900006 and a
        // second error becomes the last result; start still works afterwards.
        mEngine.innerEgn().aiengine_cancel_all();
        assertEquals(900006, mEngine.feed(new byte[10], 10).errId);
        Mic.waitFor(() -> mLast.size() == 2);
        assertEquals(List.of("error", "error"), mHeard);
        startFeed(param(0));
    }
}
