/*
 * Stand-in for Flutter's Android embedding (io.flutter.*), which no registry serves: not Flutter's
 * code. The plugins of one FlutterEngine: each is attached to the engine when added, and the
 * ActivityAware ones to the engine's activity.
 */
package io.flutter.embedding.engine.plugins;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
    private final FlutterPlugin.FlutterPluginBinding mBinding;
    private final List<FlutterPlugin> mPlugins = new ArrayList<>();

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
        mBinding = binding;
    }

    public void add(FlutterPlugin plugin) {
        // Unlike Flutter's registry, a duplicate plugin is added again, and one added after
        // attachToActivity never gets the activity.
        mPlugins.add(plugin);
        plugin.onAttachedToEngine(mBinding);
    }

    public void attachToActivity(Activity activity) {
        ActivityPluginBinding binding = new ActivityPluginBinding(activity);
        for (FlutterPlugin plugin : mPlugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(binding);
            }
        }
    }

    public void detachFromActivity() {
        for (FlutterPlugin plugin : mPlugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
    }
}
