/*
 * Defines the contract for a speech-to-text engine that turns raw PCM bytes into text
 * asynchronously. It reports its features through SpeechCapabilities, streams partial text to a
 * callback, and finishes with a SpeechResult that includes timings. Requests can be cancelled by
 * id, and release frees the engine.
 */
package com.jaltebex.mikecelular;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** Audio-to-text runtime. */
public interface LocalSpeechRuntime {
    /**
     * Nested classes in an interface are implicitly static, so they can be created without a
     * runtime instance.
     */
    public final class SpeechCapabilities {
        public final String engine;
        public final String backend;
        public final boolean offline;
        public final boolean vad;
        public final boolean wakeWord;
        public SpeechCapabilities(String engine, String backend, boolean offline, boolean vad, boolean wakeWord) {
            this.engine = engine; this.backend = backend; this.offline = offline; this.vad = vad; this.wakeWord = wakeWord;
        }
    }

    public final class SpeechResult {
        public final boolean ok;
        public final String text;
        public final String error;
        /**
         * Time until the first partial text arrived, next to the total durationMs of the
         * transcription.
         */
        public final long firstPartialMs;
        public final long durationMs;
        public SpeechResult(boolean ok, String text, String error, long firstPartialMs, long durationMs) {
            this.ok = ok; this.text = text; this.error = error; this.firstPartialMs = firstPartialMs; this.durationMs = durationMs;
        }
    }

    SpeechCapabilities capabilities();
    /**
     * onPartial receives intermediate text before the future completes with the final
     * SpeechResult.
     */
    CompletableFuture<SpeechResult> transcribe(byte[] pcm, String languageCode, Consumer<String> onPartial);
    void cancel(String requestId);
    void release();
}
