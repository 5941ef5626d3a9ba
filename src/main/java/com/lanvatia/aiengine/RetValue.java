/*
 * Returned by every evaluation call instead of an exception. ok() gives errId 0 with a null error,
 * and err() carries a code, a message and, if given, the exception behind it.
 */
package com.lanvatia.aiengine;

/**
 * The outcome of an Engine call: errId 0 is success, else errId and error tell what failed.
 */
public class RetValue {

    public final int errId;
    public final String error;
    /**
     * Not exposed through any getter; toString appends it only when it is present.
     */
    private final Throwable cause;

    private RetValue(int errId, String error, Throwable cause) {
        this.errId = errId;
        this.error = error;
        this.cause = cause;
    }

    public static RetValue ok() {
        return new RetValue(0, null, null);
    }

    public static RetValue err(int errId, String error) {
        return new RetValue(errId, error, null);
    }

    public static RetValue err(int errId, String error, Throwable cause) {
        return new RetValue(errId, error, cause);
    }

    @Override
    public String toString() {
        return "{errId: " + errId + ", error: " + error
                + ((cause != null) ? ", cause: " + cause : "") + "}";
    }
}
