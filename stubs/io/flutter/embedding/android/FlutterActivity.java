/*
 * Stand-in for Flutter's Android embedding (io.flutter.*), which no registry serves: not Flutter's
 * code. An activity that creates a FlutterEngine, registers the app's plugins through the
 * GeneratedPluginRegistrant that Flutter's tool writes for the app, and attaches them to itself
 * until it is destroyed.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine mFlutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Flutter's FlutterActivity, this one shows no FlutterView and runs no Dart; it
        // only builds the engine and wires its plugins.
        mFlutterEngine = new FlutterEngine(this);
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngine.class)
                    .invoke(null, mFlutterEngine);
        } catch (ReflectiveOperationException e) {
            Log.e("FlutterActivity", "registering the app's plugins failed", e);
        }
        mFlutterEngine.getPlugins().attachToActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Flutter's FlutterActivity also destroys the engine it made, detaching each plugin from
        // it; here plugins only leave the activity.
        mFlutterEngine.getPlugins().detachFromActivity();
        super.onDestroy();
    }

    public FlutterEngine getFlutterEngine() {
        return mFlutterEngine;
    }
}
