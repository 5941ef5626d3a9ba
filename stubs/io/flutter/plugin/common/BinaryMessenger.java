/*
 * Stand-in for Flutter's Android embedding (io.flutter.*), which no registry serves: not Flutter's
 * code. It carries method calls in-process, with no codec: the Dart side's calls go to the handler
 * set for the channel, and invokeMethod goes to the handler that the Dart side set.
 */
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> mPlatformHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> mDartHandlers = new ConcurrentHashMap<>();

    /** What Dart's MethodChannel.invokeMethod does: calls the platform handler of the channel. */
    public void callPlatform(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = mPlatformHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // Runs at once on the caller's thread; Flutter delivers such calls on the platform
            // thread.
            handler.onMethodCall(call, result);
        }
    }

    /** What Dart's MethodChannel.setMethodCallHandler does; null removes the handler. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        put(mDartHandlers, channel, handler);
    }

    void setPlatformHandler(String channel, MethodChannel.MethodCallHandler handler) {
        put(mPlatformHandlers, channel, handler);
    }

    void callDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = mDartHandlers.get(channel);
        // Without a Dart handler the call is dropped unanswered; Flutter would report
        // notImplemented to the result.
        if (handler != null) {
            handler.onMethodCall(call, result);
        }
    }

    private static void put(Map<String, MethodChannel.MethodCallHandler> handlers, String channel,
                            MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }
}
