/*
 * Carries only a message about the recorder failure, with no cause or error code.
 */
package com.lanvatia.media;

/**
 * A failure of the recorder: bad parameters, a busy or failing device, or the saved file.
 */
public class RecorderException extends Exception {

    public RecorderException(String message) {
        super(message);
    }
}
