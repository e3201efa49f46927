/*
 * Loads a tiny GGUF model through LlamaCppRuntimeAdapter under Robolectric and checks three gates:
 * a SHA-256 match, an arm64-v8a ABI and one generation at a time. Each test sets the ABI, loads
 * through the helper and then calls generate or cancel on the same adapter. The returned futures
 * are waited on with timeouts, so a hang fails the test instead of stalling it.
 */
package com.jaltebex.mikecelular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltebex.mikecelular.LocalInferenceRuntime.GenerationRequest;
import com.jaltebex.mikecelular.LocalInferenceRuntime.GenerationResult;
import com.jaltebex.mikecelular.LocalInferenceRuntime.LoadResult;
import com.jaltebex.mikecelular.LocalInferenceRuntime.ModelDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LlamaCppRuntimeAdapterTest {
    private File gguf;
    private LlamaCppRuntimeAdapter adapter;

    @Before
    public void setUp() throws Exception {
        gguf = MikeTesting.tinyGguf(MikeTesting.context().getFilesDir());
    }

    @After
    public void tearDown() {
        if (adapter != null) adapter.close();
    }

    /**
     * Builds a fresh adapter on each call and keeps it in the field for tearDown. The descriptor
     * uses the file's real path and length, so only the hash passed in changes between tests.
     */
    private LoadResult load(String sha256) throws Exception {
        adapter = new LlamaCppRuntimeAdapter(MikeTesting.context());
        return adapter.load(new ModelDescriptor(gguf.getAbsolutePath(), "gguf", sha256, gguf.length(), 0))
                .get(60, TimeUnit.SECONDS);
    }

    @Test
    public void loadsTheVerifiedModelAndStreamsTokens() throws Exception {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        assertTrue(load(MikeTesting.sha256(gguf)).ok);
        List<String> tokens = new ArrayList<>();
        GenerationResult result = adapter.generate(new GenerationRequest("r1", "Oi, Mike", 8), tokens::add)
                .get(60, TimeUnit.SECONDS);
        assertTrue(result.error, result.ok);
        assertFalse(tokens.isEmpty());
    }

    @Test
    public void refusesAWrongHashAndANonArmDevice() throws Exception {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        // The first two hex digits of the real hash are replaced by 00, and the refusal must name
        // the hash mismatch.
        assertEquals("SHA-256 do modelo não confere; carga bloqueada", load("00" + MikeTesting.sha256(gguf).substring(2)).error);
        ShadowBuild.setSupportedAbis(new String[] {"armeabi-v7a"});
        LoadResult refused = load(MikeTesting.sha256(gguf));
        assertFalse(refused.ok);
        // On a 32-bit ARM ABI the load fails with the reason the capability check gives for that
        // device.
        assertEquals(LocalRuntimeCapability.detect(MikeTesting.context()).reason, refused.error);
    }

    @Test
    public void allowsOneGenerationAtATimeAndCancelsIt() throws Exception {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        assertTrue(load(MikeTesting.sha256(gguf)).ok);
        // r1 is given 200 where the other requests use 8, so it is still running when r2 is asked
        // for. r2 then completes at once with the busy error.
        CompletableFuture<GenerationResult> running = adapter.generate(new GenerationRequest("r1", "Oi", 200), null);
        assertEquals("outra geração local já está em andamento",
                adapter.generate(new GenerationRequest("r2", "Oi", 8), null).get(5, TimeUnit.SECONDS).error);
        // Cancelling by request id ends r1's future with the error "cancelada" instead of a
        // result.
        adapter.cancel("r1");
        assertEquals("cancelada", running.get(5, TimeUnit.SECONDS).error);
    }
}
