/*
 * Gets one evaluation's messages, one method for each EvalResult type, always from the single
 * callback thread.
 */
package com.lanvatia.aiengine;

/**
 * Hears the messages of one evaluation, each by its type, on the SDK's callback thread.
 */
public interface EvalResultListener {
    void onEvalResult(String tokenId, EvalResult evalResult);

    void onBinResult(String tokenId, EvalResult evalResult);

    void onError(String tokenId, EvalResult evalResult);

    void onVad(String tokenId, EvalResult evalResult);

    /**
     * Gets UNKNOWN results, the ones that match no other method.
     */
    void onOther(String tokenId, EvalResult evalResult);

    void onSoundIntensity(String tokenId, EvalResult evalResult);
}
