/*
 * Carries the recorder's settings as public mutable fields, which the copy constructor copies one
 * by one and clone() copies shallowly. filterParams() throws on values the recorder cannot handle,
 * before recording begins.
 */
package com.lanvatia.media;

import java.io.File;

/**
 * What the recorder captures and where it saves it. The defaults record mono 16-bit audio at
 * 16 kHz in frames of 40 ms, with no time limit and no saved file.
 */
public class RecordParam implements Cloneable {

    /**
     * Together these give the byte rate, 1 × 2 × 16000 = 32000 bytes a second, so frameSize 1280
     * covers 40 ms.
     */
    public int channel = 1;
    public int sampleBytes = 2;
    public int sampleRate = 16000;
    /**
     * Bytes per frame handed to the listener: 1280 bytes are 40 ms at the defaults.
     */
    public int frameSize = 1280;
    /**
     * Milliseconds of audio after which the recorder stops by itself; 0 means no limit.
     */
    public int duration = 0;
    /**
     * Only the string is held here; filterParams does not check it.
     */
    public String saveAudioType = "wav";
    /**
     * The recording is saved here when set.
     */
    public File saveFile = null;

    public RecordParam() {
    }

    public RecordParam(RecordParam other) {
        channel = other.channel;
        sampleBytes = other.sampleBytes;
        sampleRate = other.sampleRate;
        frameSize = other.frameSize;
        duration = other.duration;
        saveAudioType = other.saveAudioType;
        // saveFile is copied by reference, which is enough because File objects are immutable.
        saveFile = other.saveFile;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies every field, as the copy constructor does, but it returns Object, so
        // callers must cast.
        return super.clone();
    }

    /**
     * The recorder captures mono PCM of 8 or 16 bits only, and divides by the rate.
     */
    public void filterParams() throws RecorderException {
        // Checks run in order and throw at the first failure, leaving the fields unchanged;
        // sampleBytes 3, for example, fails with "unsupported sampleBytes: 3". A duration of 0
        // passes and means no limit.
        if (channel != 1) {
            throw new RecorderException("unsupported channel: " + channel);
        }
        if (sampleBytes != 1 && sampleBytes != 2) {
            throw new RecorderException("unsupported sampleBytes: " + sampleBytes);
        }
        if (sampleRate <= 0) {
            throw new RecorderException("unsupported sampleRate: " + sampleRate);
        }
        if (frameSize <= 0) {
            throw new RecorderException("invalid frameSize: " + frameSize);
        }
        if (duration < 0) {
            throw new RecorderException("invalid duration: " + duration);
        }
    }

    public File getSaveFile() {
        return saveFile;
    }

    @Override
    public String toString() {
        return "RecordParam{channel=" + channel + ", sampleBytes=" + sampleBytes
                + ", sampleRate=" + sampleRate + ", frameSize=" + frameSize
                + ", duration=" + duration + ", saveAudioType=" + saveAudioType
                + ", saveFile=" + saveFile + "}";
    }
}
