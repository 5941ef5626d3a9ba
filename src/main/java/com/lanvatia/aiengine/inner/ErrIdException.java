/*
 * Carries the error id and text of a failure, so callers can build a RetValue or an ERROR result
 * from it.
 */
package com.lanvatia.aiengine.inner;

/**
 * A failure with the error id and message that the app is given.
 */
public class ErrIdException extends Exception {

    public final int errId;
    public final String error;

    public ErrIdException(int errId, String error, Throwable cause) {
        // getMessage() joins the two: errId 900006 with "x" gives "900006: x".
        super(errId + ": " + error, cause);
        this.errId = errId;
        this.error = error;
    }

    public static ErrIdException e(int errId, String error) {
        return new ErrIdException(errId, error, null);
    }
}
