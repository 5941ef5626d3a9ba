/*
 * Drives the plugin the way Dart would, through the Flutter engine of a real MainActivity built
 * under Robolectric. call sends a method on the channel and waits on the main looper until a reply
 * arrives, turning it into a short list. Events the plugin sends back are collected in mEvents by
 * a Dart handler that never answers. Each test starts with a fresh activity and provision file,
 * and tearDown resets the Recorder singleton because recordings outlive a test.
 */
package com.lanvatia.lanvatia_ai_engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.example.yts.MainActivity;
import com.lanvatia.Mic;
import com.lanvatia.media.Recorder;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LanvatiaAiEnginePluginTest {

    private static final String CHANNEL = "lanvatia.aiengine.plugin";

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Every event the plugin sent towards Dart, in order; copy-on-write because the tests read it
     * while callbacks add to it.
     */
    private final List<MethodCall> mEvents = new CopyOnWriteArrayList<>();
    private ActivityController<MainActivity> mActivity;
    private BinaryMessenger mMessenger;
    private String mProvision;

    @Before
    public void setUp() throws Exception {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup();
        mMessenger = mActivity.get().getFlutterEngine().getDartExecutor();
        mMessenger.setDartHandler(CHANNEL, (call, result) -> mEvents.add(call));
        // An empty temp file that initEngine accepts as a provision.
        mProvision = File.createTempFile("provision", ".txt").getPath();
    }

    @After
    public void tearDown() {
        Recorder.sharedInstance().reset();
    }

    /** What Dart gets back: "ok" and the value, "error" and code, message, details, or "none". */
    private List<Object> call(String method, Object arguments) throws Exception {
        final List<Object> reply = new CopyOnWriteArrayList<>();
        mMessenger.callPlatform(CHANNEL, new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) { reply.addAll(Arrays.asList("ok", result)); }
            // Only the code is kept, so an error reply is always the list ["error", code].
            public void error(String code, String message, Object details) { reply.addAll(Arrays.asList("error", code)); }
            public void notImplemented() { reply.add("none"); }
        });
        // Fails with an assertion if no reply comes within Mic.waitFor's time limit.
        Mic.waitFor(() -> !reply.isEmpty());
        return reply;
    }

    private static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        // Takes key and value pairs; an odd count throws ArrayIndexOutOfBoundsException and a key
        // that is not a String throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private List<Object> initEngine(String provision) throws Exception {
        return call("initEngine", args("appKey", "key", "secretKey", "secret", "provision", provision));
    }

    private Map<String, Object> startArgs(File audio) {
        return args("request", args("coreType", "en.sent.score", "refText", "hello world"),
                "audioPath", audio.getPath(), "soundIntensity", true);
    }

    @Test
    public void appStartAttachesThePluginToEngineAndActivity() throws Exception {
        // Null arguments are refused with 1000 before any engine exists.
        assertEquals(List.of("error", "1000"), call("initEngine", null));
        assertEquals(Arrays.asList("ok", null), initEngine(mProvision));
        Mic.play(Mic.pcm(100));
        call("start", startArgs(File.createTempFile("audio", ".wav")));
        call("stop", null);
        // Passes once any event from the plugin has reached the Dart handler.
        Mic.waitFor(() -> !mEvents.isEmpty());
    }

    @Test
    public void initEngineAnswersSuccessOrTheEngineError() throws Exception {
        assertEquals(Arrays.asList("ok", null), initEngine(mProvision));
        // A failed engine create comes back as an error whose code is the engine's code as a
        // string.
        assertEquals(List.of("error", "900003"), initEngine("/no/such/provision"));
    }

    @Test
    public void startRecordsAndStopDeliversTheLastResult() throws Exception {
        initEngine(mProvision);
        // 32000 bytes is one second of 16 kHz mono 16-bit audio.
        byte[] pcm = Mic.pcm(32000);
        Mic.play(pcm);
        File audio = File.createTempFile("audio", ".wav");
        // The second element of the success reply is the token id, which the last event must
        // repeat.
        List<Object> started = call("start", startArgs(audio));
        Mic.waitFor(Mic::played);
        assertEquals(Arrays.asList("ok", null), call("stop", null));
        Mic.waitFor(() -> mEvents.stream().anyMatch(e -> e.method.equals("onEvalResult")));
        Mic.drain();

        Map<?, ?> last = (Map<?, ?>) mEvents.get(mEvents.size() - 1).arguments;
        assertEquals(List.of("onEvalResult"), List.of(mEvents.get(mEvents.size() - 1).method));
        assertEquals(started.get(1), last.get("tokenId"));
        assertEquals(true, last.get("isLast"));
        // The result is a JSON string carrying the byte count and the request as it was sent.
        JSONObject result = new JSONObject((String) last.get("result"));
        assertEquals(32000, result.getJSONObject("result").getInt("bytes"));
        assertEquals("hello world", result.getJSONObject("request").getString("refText"));
        assertTrue(mEvents.stream().filter(e -> e.method.equals("onSoundIntensity")).count() > 1);
        byte[] saved = Files.readAllBytes(audio.toPath());
        // The saved file is a 44-byte header followed by exactly the bytes the microphone played.
        assertArrayEquals(pcm, Arrays.copyOfRange(saved, 44, saved.length));
    }

    @Test
    public void unknownMethodsAndEventsWithoutActivityGoNowhere() throws Exception {
        // An unknown method gets a not-implemented reply.
        assertEquals(List.of("none"), call("pause", null));
        initEngine(mProvision);
        // Once the activity is destroyed, events have nowhere to go, so the test waits for the
        // recorder to be released instead of waiting for an event.
        mActivity.destroy();
        Mic.play(Mic.pcm(3200));
        call("start", startArgs(File.createTempFile("audio", ".wav")));
        Mic.waitFor(Mic::played);
        call("stop", null);
        Mic.waitFor(() -> !Recorder.sharedInstance().isInUse());
        Mic.drain();
        assertTrue(mEvents.isEmpty());
    }

    @Test
    public void callChecksAnswerTheirCodes() throws Exception {
        File audio = File.createTempFile("audio", ".wav");
        // Robolectric's PackageManager grants its own package what the manifest asks for.
        PackageInfo app = shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName());
        String[] requested = app.requestedPermissions;
        app.requestedPermissions = new String[0];
        assertEquals(List.of("error", "2001"), call("start", startArgs(audio)));
        // Restored so that Mic.play's grant can take effect for the checks that follow.
        app.requestedPermissions = requested;
        // Plays nothing; it is here for the RECORD_AUDIO grant, so that start fails on the missing
        // engine with 2000 and not on permission.
        Mic.play(new byte[0]);
        assertEquals(List.of("error", "2000"), call("start", startArgs(audio)));
        assertEquals(List.of("error", "2000"), call("stop", null));
        // The initEngine checks run in order: no appKey gives 1000, an empty one 1001, a secretKey
        // that is not a String 1002, and no provision 1003.
        assertEquals(List.of("error", "1000"), call("initEngine", args()));
        assertEquals(List.of("error", "1001"), call("initEngine", args("appKey", "")));
        assertEquals(List.of("error", "1002"), call("initEngine", args("appKey", "k", "secretKey", 7)));
        assertEquals(List.of("error", "1003"), call("initEngine", args("appKey", "k", "secretKey", "s")));
        initEngine(mProvision);
        // With an engine, start refuses arguments that are not a map (1000), a missing request
        // (2002) and an empty audioPath (2003); stop with nothing started gives the engine's
        // 900005.
        assertEquals(List.of("error", "1000"), call("start", "text"));
        assertEquals(List.of("error", "2002"), call("start", args("audioPath", audio.getPath())));
        assertEquals(List.of("error", "2003"), call("start", args("request", args("a", 1), "audioPath", "")));
        assertEquals(List.of("error", "900005"), call("stop", null));
    }
}
