/*
 * Lets whoever calls CommonSdk.aiengine_start decide where each converted message goes; EvalByFeed
 * moves it to the work executor.
 */
package com.lanvatia.aiengine.inner;

import com.lanvatia.aiengine.EvalResult;

/**
 * Hears each result of the evaluation that aiengine_start began, on the native engine's thread.
 */
public interface CommonSdkCallback {
    void onResult(EvalResult result);
}
