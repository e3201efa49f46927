/*
 * Implements LocalInferenceRuntime on top of the AiChat llama.cpp engine. load and generate both
 * hand their work to one background thread and report through CompletableFutures. Only one
 * generation may hold the active slot, which is the activeRequestId and activeFuture pair claimed
 * under the object lock and released by clearRequest. Kotlin suspend calls are driven from Java by
 * passing a UnitContinuation, which routes success or failure into the matching future. cancel and
 * unload tear down the engine and null it, so load must run again before the next generate.
 */
package com.jaltebex.mikecelular;

import android.content.Context;

import com.arm.aichat.AiChat;
import com.arm.aichat.InferenceEngine;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.FlowCollector;

public final class LlamaCppRuntimeAdapter implements LocalInferenceRuntime {
    private final Context context;
    /**
     * Load and generation tasks run one at a time in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final LocalRuntimeCapability.Result capability;
    /**
     * Volatile because load sets it on the worker thread, while cancel and unload clear it from
     * caller threads.
     */
    private volatile InferenceEngine engine;
    private volatile CompletableFuture<GenerationResult> activeFuture;
    private volatile String activeRequestId;
    /**
     * Read on every emitted token. Setting it makes the collector throw and end the flow.
     */
    private volatile boolean cancellationRequested;

    public LlamaCppRuntimeAdapter(Context context) {
        this.context = context.getApplicationContext();
        // Detected once. Every load is refused with capability.reason when the runtime is not
        // eligible.
        this.capability = LocalRuntimeCapability.detect(this.context);
        MikeDiagnosticsLog.info(this.context, "local_runtime", "created",
                "eligible=" + capability.runtimeEligible + ",reason=" + capability.reason);
    }

    @Override
    public RuntimeCapabilities capabilities() {
        // Constant values, reported even when the capability check marks the runtime ineligible.
        return new RuntimeCapabilities("llama.cpp/CPU", true, true);
    }

    @Override
    public CompletableFuture<LoadResult> load(ModelDescriptor descriptor) {
        CompletableFuture<LoadResult> future = new CompletableFuture<>();
        executor.execute(() -> {
            if (!capability.runtimeEligible) {
                MikeDiagnosticsLog.warn(context, "local_runtime", "load_blocked",
                        "reason=" + capability.reason);
                future.complete(new LoadResult(false, capability.reason));
                return;
            }
            // descriptor.id is treated as a file path. The file length must equal estimatedBytes
            // exactly, so a partly downloaded file is rejected before any hashing.
            File model = new File(descriptor.id);
            if (!model.isFile() || model.length() != descriptor.estimatedBytes) {
                MikeDiagnosticsLog.warn(context, "local_runtime", "load_rejected",
                        "reason=size_or_file,bytes=" + (model.isFile() ? model.length() : 0));
                future.complete(new LoadResult(false, "modelo GGUF ausente ou incompleto"));
                return;
            }
            // The hash check is skipped when no digest is given. sha256 returns an empty string on
            // a read error, which never matches a non-blank expected digest, so an unreadable file
            // is blocked. The comparison ignores case.
            if (descriptor.sha256 != null && !descriptor.sha256.trim().isEmpty() &&
                    !descriptor.sha256.equalsIgnoreCase(sha256(model))) {
                MikeDiagnosticsLog.warn(context, "local_runtime", "load_rejected",
                        "reason=sha_mismatch");
                future.complete(new LoadResult(false, "SHA-256 do modelo não confere; carga bloqueada"));
                return;
            }
            try {
                MikeDiagnosticsLog.info(context, "local_runtime", "load_started",
                        "bytes=" + model.length());
                // The engine is stored before loadModel reports, and the failure paths below leave
                // it in place.
                engine = AiChat.INSTANCE.getInferenceEngine(context);
                // loadModel is a suspend function. It reports through this continuation, either
                // inline or later from the engine's own thread.
                engine.loadModel(model.getAbsolutePath(), new UnitContinuation(() -> {
                    MikeDiagnosticsLog.info(context, "local_runtime", "load_success",
                            "bytes=" + model.length());
                    future.complete(new LoadResult(true, null));
                }, error -> {
                    MikeDiagnosticsLog.warn(context, "local_runtime", "load_failed",
                            "error=" + error);
                    future.complete(new LoadResult(false, error));
                }));
            } catch (Throwable error) {
                // Catches errors thrown synchronously by engine creation or the native call, as
                // opposed to failures delivered through the continuation.
                MikeDiagnosticsLog.error(context, "local_runtime", "load_exception",
                        "native_engine_error", error);
                future.complete(new LoadResult(false, safeMessage(error)));
            }
        });
        return future;
    }

    @Override
    public CompletableFuture<GenerationResult> generate(GenerationRequest request, Consumer<String> onToken) {
        CompletableFuture<GenerationResult> future = new CompletableFuture<>();
        // Rejected before claiming the slot, so a malformed request never blocks another one.
        if (request == null || request.requestId == null || request.requestId.trim().isEmpty()) {
            future.complete(new GenerationResult(false, "requestId ausente", 0, 0));
            return future;
        }
        // Check-and-claim under the lock, so two callers cannot both take the slot. A second
        // request fails at once instead of queuing.
        synchronized (this) {
            if (activeFuture != null && !activeFuture.isDone()) {
                future.complete(new GenerationResult(false, "outra geração local já está em andamento", 0, 0));
                return future;
            }
            activeRequestId = request.requestId;
            activeFuture = future;
            // Resets a flag left set by an earlier cancel or unload.
            cancellationRequested = false;
        }
        executor.execute(() -> {
            InferenceEngine current = engine;
            // The engine is null before any load, and after cancel or unload.
            if (current == null) {
                MikeDiagnosticsLog.warn(context, "local_runtime", "generate_blocked",
                        "reason=engine_not_loaded");
                future.complete(new GenerationResult(false, "runtime/modelo não carregado", 0, 0));
                clearRequest(request.requestId);
                return;
            }
            long started = System.currentTimeMillis();
            MikeDiagnosticsLog.info(context, "local_runtime", "generate_started",
                    "request_chars=" + (request.prompt == null ? 0 : request.prompt.length()) +
                            ",max_tokens=" + request.maxTokens);
            Object collected = null;
            try {
                // collect returns COROUTINE_SUSPENDED when it will finish later through the
                // continuation. Otherwise it has completed inline, and the continuation may not be
                // the one that releases the slot.
                collected = current.sendUserPrompt(request.prompt, request.maxTokens).collect(new FlowCollector<String>() {
                    private long firstToken;

                    @Override
                    public Object emit(String value, Continuation<? super Unit> continuation) {
                        // Also stops if the slot now names a different request. Throwing out of
                        // emit is what aborts the native flow.
                        if (cancellationRequested || !request.requestId.equals(activeRequestId)) {
                            throw new CancellationException("geração cancelada");
                        }
                        if (firstToken == 0) firstToken = System.currentTimeMillis();
                        if (onToken != null) onToken.accept(value);
                        return Unit.INSTANCE;
                    }
                }, new UnitContinuation(() -> {
                    // Total elapsed time, at least 1 ms, is passed in the firstTokenMs position,
                    // and tokensPerSecond is 0.
                    long duration = Math.max(1, System.currentTimeMillis() - started);
                    future.complete(new GenerationResult(true, null, duration, 0));
                    clearRequest(request.requestId);
                }, error -> {
                    MikeDiagnosticsLog.warn(context, "local_runtime", "generate_failed",
                            "error=" + error);
                    future.complete(new GenerationResult(false, error, 0, 0));
                    clearRequest(request.requestId);
                }));
            } catch (Throwable error) {
                MikeDiagnosticsLog.error(context, "local_runtime", "generate_exception",
                        "native_generation_error", error);
                // If cancel already completed the future, this complete call has no effect and the
                // caller keeps the "cancelada" result.
                future.complete(new GenerationResult(false,
                        cancellationRequested ? "cancelada" : safeMessage(error), 0, 0));
            } finally {
                // Clears the slot only if it still belongs to this request. A suspended collect
                // clears it from its continuation, once the flow ends.
                if (collected != IntrinsicsKt.getCOROUTINE_SUSPENDED()) clearRequest(request.requestId);
            }
        });
        return future;
    }

    @Override
    public void cancel(String requestId) {
        // Ignores stale or foreign ids, so cancelling a finished request cannot affect a newer
        // one.
        if (requestId == null || !requestId.equals(activeRequestId)) return;
        cancellationRequested = true;
        MikeDiagnosticsLog.info(context, "local_runtime", "cancel_requested", "request_id_present=true");
        CompletableFuture<GenerationResult> future = activeFuture;
        InferenceEngine current = engine;
        if (current != null) {
            try {
                // cleanUp destroys the engine. After a cancel, the model must be loaded again.
                current.cleanUp();
            } catch (Throwable ignored) {
            }
            engine = null;
        }
        // The caller's future is completed right away, and later completions from the worker are
        // ignored. The slot is not cleared here, but a done activeFuture lets the next generate
        // claim it.
        if (future != null) future.complete(new GenerationResult(false, "cancelada", 0, 0));
    }

    @Override
    public void unload() {
        // An in-flight collector sees this flag and aborts, but unload itself does not complete
        // the active future.
        cancellationRequested = true;
        InferenceEngine current = engine;
        engine = null;
        if (current != null) {
            try {
                current.cleanUp();
            } catch (Throwable ignored) {
            }
        }
    }

    public void close() {
        unload();
        // shutdownNow interrupts the worker and rejects further tasks. The adapter cannot be used
        // after close.
        executor.shutdownNow();
    }

    /**
     * Clears only when the id still owns the slot. This keeps a late completion of an old request
     * from freeing a newer request's slot.
     */
    private synchronized void clearRequest(String requestId) {
        if (requestId != null && requestId.equals(activeRequestId)) {
            activeRequestId = null;
            activeFuture = null;
        }
    }

    /**
     * Kotlin passes the outcome as a Result boxed in an Object. throwOnFailure rethrows a failure,
     * and an exception from the success callback also goes to the failure callback.
     */
    private static final class UnitContinuation implements Continuation<Unit> {
        private final Runnable success;
        private final Consumer<String> failure;

        UnitContinuation(Runnable success, Consumer<String> failure) {
            this.success = success;
            this.failure = failure;
        }

        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object value) {
            try {
                ResultKt.throwOnFailure(value);
                success.run();
            } catch (Throwable error) {
                failure.accept(safeMessage(error));
            }
        }
    }

    /**
     * Falls back to the exception's simple class name when there is no message, so error text is
     * never null.
     */
    private static String safeMessage(Throwable error) {
        String text = error.getMessage();
        return text == null ? error.getClass().getSimpleName() : text;
    }

    /**
     * Streams the file in 64 KB chunks and returns 64 uppercase hex characters. Any I/O or digest
     * error yields an empty string.
     */
    private static String sha256(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder(64);
            for (byte item : digest.digest()) hex.append(String.format(Locale.ROOT, "%02X", item));
            return hex.toString();
        } catch (Exception ignored) {
            return "";
        }
    }
}
