/*
 * Stand-in for Flutter's Android embedding (io.flutter.*), which no registry serves: not Flutter's
 * code. A plugin that is told when the engine's activity comes and goes.
 */
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {

    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
