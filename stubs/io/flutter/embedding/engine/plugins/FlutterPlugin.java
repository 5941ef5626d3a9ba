/*
 * Stand-in for Flutter's Android embedding (io.flutter.*), which no registry serves: not Flutter's
 * code. A plugin that the FlutterEngine attaches to itself.
 */
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {

    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /**
     * Flutter's binding also offers the engine, texture, platform-view and asset registries; this
     * one holds only context and messenger.
     */
    class FlutterPluginBinding {
        private final Context mApplicationContext;
        private final BinaryMessenger mBinaryMessenger;

        public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger) {
            mApplicationContext = applicationContext;
            mBinaryMessenger = binaryMessenger;
        }

        public Context getApplicationContext() {
            return mApplicationContext;
        }

        public BinaryMessenger getBinaryMessenger() {
            return mBinaryMessenger;
        }
    }
}
