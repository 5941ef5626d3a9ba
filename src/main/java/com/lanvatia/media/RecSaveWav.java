/*
 * Writes the audio through one RandomAccessFile. begin() truncates the file and sets aside the
 * 44-byte header, append() adds raw PCM and counts its bytes, and end() seeks back to fill in the
 * sizes. The first IOException is kept and stops any further writing.
 */
package com.lanvatia.media;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Saves PCM audio as a WAV file. The header is written with empty sizes at begin() and rewritten
 * with the sizes of the data at end().
 */
class RecSaveWav extends RecSave {

    /**
     * The standard PCM WAV header: RIFF, fmt and data chunk headers with no extra fields.
     */
    private static final int HEADER_SIZE = 44;

    private final File mFile;
    private final int mChannel;
    private final int mSampleBytes;
    private final int mSampleRate;

    private RandomAccessFile mOut = null;
    private long mDataSize = 0;
    private IOException mError = null;

    RecSaveWav(File file, int channel, int sampleBytes, int sampleRate) {
        mFile = file;
        mChannel = channel;
        mSampleBytes = sampleBytes;
        mSampleRate = sampleRate;
    }

    @Override
    void begin() {
        try {
            mOut = new RandomAccessFile(mFile, "rw");
            // An existing file is truncated, so old audio never trails the new recording.
            mOut.setLength(0);
            mOut.write(header(0));
        } catch (IOException e) {
            mError = e;
        }
    }

    @Override
    void append(byte[] buffer, int size) {
        // Skips all writing after a failed begin or append, so the first error is the one
        // reported.
        if (mOut == null || mError != null) {
            return;
        }
        try {
            mOut.write(buffer, 0, size);
            mDataSize += size;
        } catch (IOException e) {
            mError = e;
        }
    }

    @Override
    SaveError end() {
        if (mOut != null) {
            try {
                // After an error the header is not patched and keeps its old sizes, but the file
                // is still closed.
                if (mError == null) {
                    mOut.seek(0);
                    mOut.write(header(mDataSize));
                }
                mOut.close();
            } catch (IOException e) {
                // A failure while patching or closing is kept only if nothing failed earlier.
                if (mError == null) {
                    mError = e;
                }
            }
            // Cleared, so a second end() skips the file and just reports the same error again.
            mOut = null;
        }
        return (mError == null) ? null
                : new SaveError("save wav file " + mFile + " fail: " + mError.getMessage());
    }

    private byte[] header(long dataSize) {
        // Example at 1 channel, 2 bytes and 16000 Hz: blockAlign is 2, the byte rate 32000 and
        // bits 16; one second of data is 32000 bytes, giving a RIFF size of 36 + 32000 = 32036.
        int blockAlign = mChannel * mSampleBytes;
        ByteBuffer h = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // Fields follow the WAV layout: fmt chunk size 16, format 1 for PCM, then channels, rate,
        // byte rate, block align and bits per sample, all little-endian.
        h.put(new byte[] {'R', 'I', 'F', 'F'}).putInt((int) (HEADER_SIZE - 8 + dataSize))
                .put(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '})
                .putInt(16).putShort((short) 1).putShort((short) mChannel)
                .putInt(mSampleRate).putInt(mSampleRate * blockAlign)
                .putShort((short) blockAlign).putShort((short) (mSampleBytes * 8))
                .put(new byte[] {'d', 'a', 't', 'a'}).putInt((int) dataSize);
        return h.array();
    }
}
