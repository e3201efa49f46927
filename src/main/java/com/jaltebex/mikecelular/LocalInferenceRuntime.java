/*
 * Declares the contract for an on-device text generation backend. A caller queries capabilities,
 * loads a model asynchronously, and then streams tokens for a request identified by requestId.
 * That request can be cancelled by the same id, and the model can be unloaded. The nested classes
 * are immutable value holders for the arguments and results.
 */
package com.jaltebex.mikecelular;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public interface LocalInferenceRuntime {
    final class RuntimeCapabilities {
        public final String backend;
        public final boolean streaming;
        public final boolean cpuFallback;

        public RuntimeCapabilities(String backend, boolean streaming, boolean cpuFallback) {
            this.backend = backend;
            this.streaming = streaming;
            this.cpuFallback = cpuFallback;
        }
    }

    /**
     * LlamaCppRuntimeAdapter reads id as a file path, estimatedBytes as the exact expected file
     * length, and sha256 as an optional hex digest that is skipped when blank.
     */
    final class ModelDescriptor {
        public final String id;
        public final String format;
        public final String sha256;
        public final long estimatedBytes;
        public final long estimatedMemoryBytes;

        public ModelDescriptor(String id, String format, String sha256,
                               long estimatedBytes, long estimatedMemoryBytes) {
            this.id = id;
            this.format = format;
            this.sha256 = sha256;
            this.estimatedBytes = estimatedBytes;
            this.estimatedMemoryBytes = estimatedMemoryBytes;
        }
    }

    /**
     * requestId must be non-blank for the adapter. It is the key that cancel matches against.
     */
    final class GenerationRequest {
        public final String requestId;
        public final String prompt;
        public final int maxTokens;

        public GenerationRequest(String requestId, String prompt, int maxTokens) {
            this.requestId = requestId;
            this.prompt = prompt;
            this.maxTokens = maxTokens;
        }
    }

    /**
     * On failure, ok is false, error holds a message, and both numeric fields are 0.
     */
    final class GenerationResult {
        public final boolean ok;
        public final String error;
        public final long firstTokenMs;
        public final long tokensPerSecond;

        public GenerationResult(boolean ok, String error, long firstTokenMs, long tokensPerSecond) {
            this.ok = ok;
            this.error = error;
            this.firstTokenMs = firstTokenMs;
            this.tokensPerSecond = tokensPerSecond;
        }
    }

    final class LoadResult {
        public final boolean ok;
        public final String error;

        public LoadResult(boolean ok, String error) {
            this.ok = ok;
            this.error = error;
        }
    }

    RuntimeCapabilities capabilities();
    CompletableFuture<LoadResult> load(ModelDescriptor descriptor);
    /**
     * onToken receives each token as it is produced, on the runtime's worker thread. The adapter
     * accepts a null onToken.
     */
    CompletableFuture<GenerationResult> generate(GenerationRequest request, Consumer<String> onToken);
    /**
     * Only the request currently generating is affected. Other ids are ignored by the adapter.
     */
    void cancel(String requestId);
    void unload();
}
