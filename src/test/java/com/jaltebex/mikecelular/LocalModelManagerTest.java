/*
 * Tests how LocalModelManager downloads, resumes, hash-checks and imports a model from a local
 * HttpServer serving a tiny GGUF file, and also checks the model screen of MainActivity. The
 * server records every Range header. When honourRange is set it answers from the requested offset
 * with 206; otherwise it sends the whole body with 200. Before calling download or importModel,
 * each test can swap served for a corrupted copy or plant a .part file beside the model with
 * partial().
 */
package com.jaltebex.mikecelular;

import static com.jaltebex.mikecelular.MikeTesting.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocalModelManagerTest {
    /**
     * Holds every request's Range header in arrival order; a request without one is stored as the
     * string "null".
     */
    private final List<String> ranges = new ArrayList<>();
    private byte[] gguf;
    private byte[] served;
    private boolean honourRange;
    private HttpServer server;
    private LocalModelManager manager;

    @Before
    public void setUp() throws Exception {
        File file = MikeTesting.tinyGguf(context().getCacheDir());
        gguf = Files.readAllBytes(file.toPath());
        served = gguf;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mike-tiny.gguf", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Strips the non-digits, so "bytes=1000-" gives from = 1000. Without honourRange or
            // without a header, from stays 0 and the full body is sent.
            int from = range != null && honourRange ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, served.length - from);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(served, from, served.length - from);
            }
        });
        server.start();
        // Points the manager at the loopback server on its ephemeral port and at the tiny file's
        // descriptor. The served bytes therefore match the model unless a test corrupts them.
        manager = new LocalModelManager(context(), MikeTesting.model(file,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/mike-tiny.gguf"));
    }

    @After
    public void tearDown() {
        manager.close();
        server.stop(0);
    }

    private LocalModelManager.Result download(List<Long> progress) throws Exception {
        // Records only the done count from each progress report and waits up to 30 s for the
        // result.
        return manager.download((done, total) -> progress.add(done)).get(30, TimeUnit.SECONDS);
    }

    private void partial(byte[] bytes) throws Exception {
        // Writes the given bytes as the ".part" file next to the model file, which is the file a
        // resumed download continues from.
        File part = new File(manager.modelFile().getPath() + ".part");
        part.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(part)) {
            output.write(bytes);
        }
    }

    @Test
    public void downloadsAndVerifiesTheModel() throws Exception {
        List<Long> progress = new ArrayList<>();
        LocalModelManager.Result result = download(progress);
        assertTrue(result.error, result.ok);
        assertEquals(manager.modelFile(), result.file);
        assertEquals(Long.valueOf(gguf.length), progress.get(progress.size() - 1));
        assertTrue(manager.isVerified());
    }

    @Test
    public void resumesWithRangeOrRestartsWhenTheServerIgnoresIt() throws Exception {
        honourRange = true;
        partial(Arrays.copyOf(gguf, 1000));
        assertTrue(download(new ArrayList<>()).ok);
        // With the first 1000 real bytes on disk, the request asks for bytes=1000- and the 206
        // tail completes a verified model.
        assertEquals("bytes=1000-", ranges.get(0));
        assertTrue(manager.isVerified());

        honourRange = false;
        manager.modelFile().delete();
        // Here the .part holds 1000 zero bytes and the server ignores Range, sending a full 200
        // body. A verified model shows the manager restarted instead of appending to the zeros.
        partial(new byte[1000]);
        assertTrue(download(new ArrayList<>()).ok);
        assertTrue(manager.isVerified());
    }

    @Test
    public void aBodyWithTheWrongHashLeavesNoModel() throws Exception {
        served = gguf.clone();
        // Flipping the lowest bit of the last byte keeps the size but changes the hash. The
        // download must then leave neither the model nor the .part file.
        served[served.length - 1] ^= 1;
        LocalModelManager.Result result = download(new ArrayList<>());
        assertEquals("hash/tamanho do modelo não confere", result.error);
        assertFalse(manager.modelFile().exists());
        assertFalse(new File(manager.modelFile().getPath() + ".part").exists());
    }

    @Test
    public void importsOnlyAMatchingFile() throws Exception {
        Uri wrong = Uri.parse("content://downloads/errado.gguf");
        // 100 zero bytes can't match the model, and the failed import must leave no .part behind.
        shadowOf(context().getContentResolver()).registerInputStream(wrong, new ByteArrayInputStream(new byte[100]));
        assertEquals("hash/tamanho do modelo não confere", manager.importModel(wrong, null).get(30, TimeUnit.SECONDS).error);
        assertFalse(new File(manager.modelFile().getPath() + ".part").exists());
        Uri right = Uri.parse("content://downloads/mike-tiny.gguf");
        shadowOf(context().getContentResolver()).registerInputStream(right, new ByteArrayInputStream(gguf));
        assertTrue(manager.importModel(right, null).get(30, TimeUnit.SECONDS).ok);
        assertTrue(manager.isVerified());
    }

    @Test
    public void screenListsTheCatalogueMarksTheRecommendedAndVerifies() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Sets 8 GiB total and 6 GiB available, which the advisor reads through the
        // ActivityManager shadow.
        memory.totalMem = 8L << 30;
        memory.availMem = 6L << 30;
        shadowOf(context().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        MainActivity activity = MikeTesting.open(new Intent(context(), MainActivity.class));
        LocalModelCatalog.Model recommended = LocalModelCatalog.recommended(DeviceCapabilityAdvisor.inspect(activity));
        String text = MikeTesting.screen(activity);
        for (LocalModelCatalog.Model model : LocalModelCatalog.all()) {
            // Each catalogue line must read "label — size — role — license". The recommended model
            // is followed by " (recomendado)" and every other model by text starting " (não".
            assertTrue(text.contains(model.label + " — " + model.displaySize() + " — " + model.role + " — "
                    + model.license + (model == recommended ? " (recomendado)" : " (não")));
        }
        MikeTesting.click(activity, "Verificar");
        // No model file exists, so verifying must end in the not-verified message.
        MikeTesting.waitForText(activity, "Modelo não verificado");
    }
}
