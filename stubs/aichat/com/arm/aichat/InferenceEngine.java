/*
 * Stand-in for llama.cpp's Android sample library (com.arm.aichat), which no registry serves.
 * It loads and runs GGUF models through de.kherud:llama. Its suspend functions always resume the
 * continuation they are given and return COROUTINE_SUSPENDED, as Kotlin callers from Java expect;
 * a flow is collected on a thread of its own, as the library's dispatcher does.
 */
package com.arm.aichat;

import de.kherud.llama.InferenceParameters;
import de.kherud.llama.LlamaIterator;
import de.kherud.llama.LlamaModel;
import de.kherud.llama.ModelParameters;

import java.util.concurrent.CancellationException;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class InferenceEngine {
    private final Object lock = new Object();
    private LlamaModel model;
    private boolean generating;
    private boolean closed;

    InferenceEngine() {}

    /** Suspend function loadModel(path): resumes with Unit once the model is ready. */
    public Object loadModel(String path, Continuation<? super Unit> continuation) {
        try {
            LlamaModel loaded = new LlamaModel(new ModelParameters().setModel(path));
            synchronized (lock) {
                if (closed) {
                    loaded.close();
                    throw new IllegalStateException("motor encerrado");
                }
                model = loaded;
            }
            continuation.resumeWith(Unit.INSTANCE);
        } catch (Throwable error) {
            continuation.resumeWith(ResultKt.createFailure(error));
        }
        return IntrinsicsKt.getCOROUTINE_SUSPENDED();
    }

    /** A cold flow: collecting it generates up to maxTokens pieces of text, emitted in order. */
    public Flow<String> sendUserPrompt(String prompt, int maxTokens) {
        return (collector, continuation) -> {
            new Thread(() -> collect(prompt, maxTokens, collector, continuation), "llama-generate").start();
            return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        };
    }

    private void collect(String prompt, int maxTokens, FlowCollector<? super String> collector,
                         Continuation<? super Unit> continuation) {
        LlamaIterator tokens = null;
        try {
            synchronized (lock) {
                if (model == null || closed) throw new IllegalStateException("modelo não carregado");
                generating = true;
                tokens = model.generate(new InferenceParameters(prompt).setNPredict(maxTokens)).iterator();
            }
            while (tokens.hasNext()) {
                synchronized (lock) {
                    if (closed) throw new CancellationException("geração cancelada");
                }
                collector.emit(tokens.next().text, continuation);
            }
            continuation.resumeWith(Unit.INSTANCE);
        } catch (Throwable error) {
            if (tokens != null) tokens.cancel();
            continuation.resumeWith(ResultKt.createFailure(error));
        } finally {
            synchronized (lock) {
                generating = false;
                if (closed) release();
            }
        }
    }

    /** Frees the model; while a generation runs, the generating thread frees it when it stops. */
    public void cleanUp() {
        synchronized (lock) {
            closed = true;
            if (!generating) release();
        }
    }

    private void release() {
        if (model != null) model.close();
        model = null;
    }
}
