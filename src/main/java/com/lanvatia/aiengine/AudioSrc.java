/*
 * Picks where an evaluation's audio comes from: the SDK's own recorder, set up by a RecordParam,
 * or audio the app pushes in itself.
 */
package com.lanvatia.aiengine;

import com.lanvatia.media.RecordParam;

/**
 * Where an evaluation takes its audio from.
 */
public abstract class AudioSrc {

    /** The SDK's recorder, with these parameters. */
    public static class InnerRecorder extends AudioSrc {
        /**
         * Each InnerRecorder gets its own default RecordParam, changed through its public fields.
         */
        public final RecordParam recordParam = new RecordParam();
    }

    /** The app, through Engine.feed(). */
    public static class OuterFeed extends AudioSrc {
    }
}
