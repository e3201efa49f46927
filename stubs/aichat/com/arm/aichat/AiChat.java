/*
 * Stand-in for llama.cpp's Android sample library (com.arm.aichat), which no registry serves.
 * Only what LlamaCppRuntimeAdapter calls is here; the work goes to de.kherud:llama.
 */
package com.arm.aichat;

import android.content.Context;

/** Entry point, as Kotlin's object AiChat is seen from Java. */
public final class AiChat {
    public static final AiChat INSTANCE = new AiChat();

    private AiChat() {}

    /** Each call gives a fresh engine with no model loaded. */
    public InferenceEngine getInferenceEngine(Context context) {
        return new InferenceEngine();
    }
}
