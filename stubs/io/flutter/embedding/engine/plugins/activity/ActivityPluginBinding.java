/*
 * Stand-in for Flutter's Android embedding (io.flutter.*), which no registry serves: not Flutter's
 * code. Hands an ActivityAware plugin the activity it is attached to.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * Unlike Flutter's, offers no activity-result or permission listener hooks.
 */
public class ActivityPluginBinding {
    private final Activity mActivity;

    public ActivityPluginBinding(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }
}
