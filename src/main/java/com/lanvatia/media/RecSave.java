/*
 * Gives a recording one place to write its audio chunks to; RecSaveWav fills it in, and SaveError
 * carries only a readable message.
 */
package com.lanvatia.media;

/**
 * Saves the recorded audio: begin() once, append() for each chunk, end() once. Failures are kept
 * until end() reports them, since the recording goes on regardless.
 */
abstract class RecSave {

    static class SaveError {
        final String msg;

        SaveError(String msg) {
            this.msg = msg;
        }
    }

    abstract void begin();

    abstract void append(byte[] buffer, int size);

    /**
     * @return null when the whole file was written, else what went wrong
     */
    abstract SaveError end();
}
