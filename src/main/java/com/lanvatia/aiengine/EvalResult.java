/*
 * Holds one evaluation message in mutable fields with plain getters and setters.
 * CommonSdk.toEvalResult and EvalByFeed fill it in, and listeners read it. A new instance is
 * UNKNOWN and not last, with null token, text and recording path.
 */
package com.lanvatia.aiengine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of an evaluation: its tokenId, type, whether it is the last one, its JSON text, and
 * the path of the saved recording when there is one.
 */
public class EvalResult {

    public enum Type {
        /**
         * UNKNOWN is the default, kept by a native message that has no known key;
         * Eval.FireEvalResult sends it to onOther.
         */
        RESULT, ERROR, BIN, VAD, SOUND_INTENSITY, UNKNOWN
    }

    private String mTokenId = null;
    private Type mType = Type.UNKNOWN;
    private boolean mIsLast = false;
    private String mText = null;
    private String mRecFilePath = null;

    public String tokenId() {
        return mTokenId;
    }

    public Type type() {
        return mType;
    }

    public boolean isLast() {
        return mIsLast;
    }

    public String text() {
        return mText;
    }

    public String recFilePath() {
        return mRecFilePath;
    }

    public void setTokenId(String tokenId) {
        mTokenId = tokenId;
    }

    public void setType(Type type) {
        mType = type;
    }

    public void setIsLast(boolean isLast) {
        mIsLast = isLast;
    }

    public void setText(String text) {
        mText = text;
    }

    /** The text becomes {"errId": errId, "error": error, "tokenId": tokenId}. */
    public void setTextAsError(int errId, String error) {
        // Uses the current mTokenId, so setTokenId must come first. org.json drops a key whose
        // value is null, so a null token or error leaves that key out.
        try {
            mText = new JSONObject().put("errId", errId).put("error", error)
                    .put("tokenId", mTokenId).toString();
        } catch (JSONException e) {
            mText = null;
        }
    }

    public void setRecFilePath(String recFilePath) {
        mRecFilePath = recFilePath;
    }

    @Override
    public String toString() {
        return "EvalResult{tokenId=" + mTokenId + ", type=" + mType + ", isLast=" + mIsLast
                + ", recFilePath=" + mRecFilePath + ", text=" + mText + "}";
    }
}
