/*
 * Stand-in for Flutter's Android embedding (io.flutter.*), which no registry serves: not Flutter's
 * code. It runs no Dart: it holds the messenger that the Dart side would use, and the plugins.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final BinaryMessenger mMessenger = new BinaryMessenger();
    private final PluginRegistry mPlugins;

    public FlutterEngine(Context context) {
        // Flutter's constructor also registers the generated plugins by default; this one leaves
        // that to FlutterActivity.
        mPlugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(
                context.getApplicationContext(), mMessenger));
    }

    public BinaryMessenger getDartExecutor() {
        return mMessenger;
    }

    public PluginRegistry getPlugins() {
        return mPlugins;
    }
}
