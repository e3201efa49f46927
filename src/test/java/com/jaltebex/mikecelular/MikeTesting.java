/*
 * Drives the app under Robolectric for the tests. It opens MainActivity with a command, pumps the
 * main looper until text shows on the screen, reads and clicks views by their exact text, and
 * shapes the emulated device's network and installed apps. It also writes a tiny
 * llama-architecture GGUF model with the nested Gguf builder, then describes that file as a
 * catalogue entry whose size and SHA-256 come from the written bytes. The screen helpers share no
 * state: each walks the decor view afresh. click and press idle the main looper after acting, so
 * posted work has run before the caller asserts.
 */
package com.jaltebex.mikecelular;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: the screen, the emulated device, and a tiny GGUF model. */
final class MikeTesting {
    private MikeTesting() {}

    /**
     * Every helper reaches the device through this application context, so preferences, system
     * services and the package manager are the same ones the app under test sees.
     */
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * setup() runs create, start, postCreate, resume and visible in order, so the activity is on
     * screen when it is returned; work it started on other threads may still be running, which is
     * what waitFor is for.
     */
    static MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * The text travels as the "mike_command" string extra, the same extra the resident voice and
     * assistant session tests expect on the intents those components start.
     */
    static MainActivity open(String command) {
        return open(new Intent(context(), MainActivity.class).putExtra("mike_command", command));
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void waitFor(BooleanSupplier condition) {
        // The limit is thirty seconds of wall-clock time, checked between rounds, so a condition
        // that never holds ends the test through fail instead of hanging it.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            // Idling first runs everything queued on the main looper, including results posted
            // back from background threads, before the condition is checked; without it the screen
            // would never update.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                // Sleeping the test thread 20 ms between rounds gives background threads time to
                // progress; an interrupt during the sleep becomes an AssertionError, so the test
                // fails instead of looping on.
                Thread.sleep(20);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
        fail("condição não atingida a tempo");
    }

    /**
     * This matches a substring of the joined screen text, so part of a longer line also counts, as
     * does text spanning two views joined by a newline.
     */
    static void waitForText(MainActivity activity, String text) {
        waitFor(() -> screen(activity).contains(text));
    }

    /** All text on the screen, one view a line. */
    static String screen(MainActivity activity) {
        // Lines come in depth-first order, parent before children and children in index order, so
        // an assertion on joined text depends on the layout order of the views.
        List<String> lines = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lines);
        return String.join("\n", lines);
    }

    static void click(MainActivity activity, String label) {
        // The label must equal a view's entire text; find returns the first match in depth-first
        // order, so when two views show the same label the earlier one is clicked.
        TextView view = find(activity.getWindow().getDecorView(), label);
        if (view == null) fail("sem " + label + " na tela");
        // performClick runs the listener synchronously; the idle after it lets anything the
        // listener posted to the main looper, such as a dialog or a screen change, happen before
        // the caller checks.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The dialog must be an AlertDialog, and button is one of the DialogInterface button constants
     * that getButton takes; a dialog without that button yields null and a NullPointerException.
     */
    static void press(android.app.Dialog dialog, int button) {
        ((android.app.AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TextView find(View view, String text) {
        // contentEquals compares characters, so styled text still matches on its plain characters;
        // the view itself is checked before its children.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        // A leaf that is not a TextView ends the search on this branch with null.
        if (!(view instanceof ViewGroup)) return null;
        for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            TextView found = find(((ViewGroup) view).getChildAt(index), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void collect(View view, List<String> lines) {
        // Empty text views are skipped, so blank placeholders add no empty lines to the screen
        // text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collect(((ViewGroup) view).getChildAt(index), lines);
            }
        }
    }

    /** Network reported connected and validated, or with no capabilities at all. */
    static void network(boolean online) {
        // The fake capabilities are attached to whatever the shadow reports as the active network,
        // so code reading the capabilities of the active network sees this value.
        ConnectivityManager manager = context().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Offline is modelled as a capabilities object with nothing set, not as a missing network,
        // so a check for INTERNET and VALIDATED finds neither.
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /**
     * Registers an app that handles the action (and data scheme, and further categories) in the
     * package manager.
     */
    static void handles(String action, String scheme, String... categories) throws Exception {
        // The handler's class name is built from the action, so each action gets its own component
        // in one fixed package; calling again with the same action reuses that component.
        ComponentName handler = new ComponentName("com.example.handler", "com.example.handler." + action);
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(action);
        // Implicit activity intents resolve only to filters that carry CATEGORY_DEFAULT, so
        // without it the registered handler would not be found when the app resolves or starts the
        // intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String category : categories) filter.addCategory(category);
        // With a null scheme the filter has no data, so it matches only intents that carry no data
        // URI.
        if (scheme != null) filter.addDataScheme(scheme);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    /** Installs the package with a launcher activity, which getLaunchIntentForPackage finds. */
    static ComponentName launcher(String packageName) throws Exception {
        // The launcher activity is the package name plus ".Main"; the returned component lets
        // tests check which activity a launch intent points to.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(main, filter);
        return main;
    }

    static String sha256(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        // The whole file is read into memory, which suits the small test model; each byte becomes
        // two uppercase hex digits, so the result always has 64 characters.
        for (byte item : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
            // Locale.ROOT keeps the hex digits in ASCII whatever the default locale is.
            hex.append(String.format(Locale.ROOT, "%02X", item));
        }
        return hex.toString();
    }

    /**
     * A catalogue entry for the tiny GGUF, fetched from the given address. Its size and sha256
     * are those of the file.
     */
    static LocalModelCatalog.Model model(File gguf, String url) throws Exception {
        // Size and hash are read from the written file, so the entry describes exactly the bytes
        // on disk, and any copy served from url can be compared against the same length and
        // digest.
        return new LocalModelCatalog.Model("mike-tiny", "Mike Teste", "testes", LocalModelCatalog.Tier.LIGHT,
                gguf.length(), 16, url, sha256(gguf), "MIT");
    }

    /**
     * Writes a tiny llama GGUF (v3): one block, embedding 32, 4 heads, feed-forward 64, random
     * F32 weights, and a vocabulary of <unk> <s> </s> and the 256 byte tokens.
     */
    static File tinyGguf(File directory) throws IOException {
        int embedding = 32;
        int feedForward = 64;
        // There are 259 entries: three special tokens at indices 0 to 2, followed by one token for
        // each byte value.
        int vocabulary = 259;
        Gguf gguf = new Gguf();
        gguf.string("general.architecture", "llama");
        gguf.uint32("llama.context_length", 256);
        gguf.uint32("llama.embedding_length", embedding);
        gguf.uint32("llama.block_count", 1);
        gguf.uint32("llama.feed_forward_length", feedForward);
        gguf.uint32("llama.attention.head_count", 4);
        gguf.uint32("llama.attention.head_count_kv", 4);
        // The rotary dimension count equals the head size: an embedding of 32 split over 4 heads
        // gives 8. Setting head_count_kv equal to head_count gives each query head its own key and
        // value head.
        gguf.uint32("llama.rope.dimension_count", embedding / 4);
        gguf.float32("llama.attention.layer_norm_rms_epsilon", 1e-5f);
        gguf.string("tokenizer.ggml.model", "llama");
        String[] tokens = new String[vocabulary];
        // scores stays all zeros, the array default; only the token texts and types are filled in.
        float[] scores = new float[vocabulary];
        int[] types = new int[vocabulary];
        tokens[0] = "<unk>";
        tokens[1] = "<s>";
        tokens[2] = "</s>";
        // The unknown token gets type 2 and the two boundary tokens get type 3; each byte token
        // below gets type 6.
        types[0] = 2;
        types[1] = 3;
        types[2] = 3;
        for (int value = 0; value < 256; value++) {
            // Byte value v lands at index 3 + v with the text "<0xVV>" in uppercase hex; for
            // example, 65 becomes "<0x41>" at index 68.
            tokens[3 + value] = String.format(Locale.ROOT, "<0x%02X>", value);
            types[3 + value] = 6;
        }
        gguf.strings("tokenizer.ggml.tokens", tokens);
        gguf.floats("tokenizer.ggml.scores", scores);
        gguf.ints("tokenizer.ggml.token_type", types);
        // These ids point at "<s>" and "</s>" in the token array, at indices 1 and 2.
        gguf.uint32("tokenizer.ggml.bos_token_id", 1);
        gguf.uint32("tokenizer.ggml.eos_token_id", 2);
        // Each matrix is written with the embedding size first; token_embd at 32 by 259 holds 8288
        // floats, or 33152 bytes, which is already a multiple of the 32-byte alignment. All layer
        // tensors use the single prefix blk.0, since block_count is 1.
        gguf.tensor("token_embd.weight", embedding, vocabulary);
        gguf.tensor("output_norm.weight", embedding);
        gguf.tensor("output.weight", embedding, vocabulary);
        gguf.tensor("blk.0.attn_norm.weight", embedding);
        gguf.tensor("blk.0.attn_q.weight", embedding, embedding);
        gguf.tensor("blk.0.attn_k.weight", embedding, embedding);
        gguf.tensor("blk.0.attn_v.weight", embedding, embedding);
        gguf.tensor("blk.0.attn_output.weight", embedding, embedding);
        gguf.tensor("blk.0.ffn_norm.weight", embedding);
        gguf.tensor("blk.0.ffn_gate.weight", embedding, feedForward);
        gguf.tensor("blk.0.ffn_up.weight", embedding, feedForward);
        gguf.tensor("blk.0.ffn_down.weight", feedForward, embedding);
        // The file name is fixed, so a second call on the same directory overwrites the earlier
        // model.
        File file = new File(directory, "mike-tiny.gguf");
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(gguf.bytes());
        }
        return file;
    }

    /** The few GGUF v3 pieces tinyGguf needs. */
    private static final class Gguf {
        /**
         * This is GGUF's default data alignment; both the start of the data section and each
         * tensor's offset within it are rounded up to it.
         */
        private static final int ALIGNMENT = 32;
        /**
         * Key-value pairs build up here and tensor descriptions build up in tensors, because the
         * file states both counts before either list and the data start depends on their final
         * sizes. The 64 KiB and 4 KiB buffers bound what fits; writing more throws
         * BufferOverflowException.
         */
        private final ByteBuffer header = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
        private final ByteBuffer tensors = ByteBuffer.allocate(1 << 12).order(ByteOrder.LITTLE_ENDIAN);
        /**
         * Holds the element count of each tensor in the order the tensors were described; bytes()
         * writes that many floats per tensor in the same order.
         */
        private final List<Long> counts = new ArrayList<>();
        /**
         * The number of key-value pairs written, which the file header must state.
         */
        private int keys;
        /**
         * The running size of the data section, which is also the offset handed to the next
         * tensor.
         */
        private long dataBytes;

        /**
         * A GGUF string is a 64-bit little-endian byte length followed by UTF-8 bytes with no
         * terminator; the length counts bytes, so non-ASCII text is longer than its char count.
         */
        private void name(ByteBuffer buffer, String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            buffer.putLong(bytes.length).put(bytes);
        }

        /**
         * Each entry starts with its key string and a 32-bit value-type code, and the caller
         * writes the value right after, so entry writes must not interleave.
         */
        private void key(String key, int type) {
            name(header, key);
            header.putInt(type);
            keys++;
        }

        void uint32(String key, int value) {
            key(key, 4);
            header.putInt(value);
        }

        void float32(String key, float value) {
            key(key, 6);
            header.putFloat(value);
        }

        void string(String key, String value) {
            key(key, 8);
            name(header, value);
        }

        /**
         * Arrays use type code 9, followed by the element type code and a 64-bit element count.
         * Strings use element code 8 and floats use 6, the same codes as the scalar writers; ints
         * use 5.
         */
        void strings(String key, String[] values) {
            key(key, 9);
            header.putInt(8).putLong(values.length);
            for (String value : values) name(header, value);
        }

        void floats(String key, float[] values) {
            key(key, 9);
            header.putInt(6).putLong(values.length);
            for (float value : values) header.putFloat(value);
        }

        void ints(String key, int[] values) {
            key(key, 9);
            header.putInt(5).putLong(values.length);
            for (int value : values) header.putInt(value);
        }

        /**
         * Each description holds the name, the dimension count, the dimensions, type code 0 for
         * the 32-bit float data that bytes() writes, and the offset inside the data section.
         */
        void tensor(String name, long... dimensions) {
            name(tensors, name);
            tensors.putInt(dimensions.length);
            long count = 1;
            for (long dimension : dimensions) {
                tensors.putLong(dimension);
                count *= dimension;
            }
            // The offset is the current dataBytes, taken before this tensor's size is added, so
            // the first tensor sits at 0.
            tensors.putInt(0).putLong(dataBytes);
            counts.add(count);
            // Each float takes four bytes, and the total is rounded up to the alignment so the
            // next offset stays aligned; for example, 32 floats take 128 bytes, and the next
            // tensor starts 128 bytes further on.
            dataBytes += align(count * 4);
        }

        byte[] bytes() {
            // The fixed header is 24 bytes: a 4-byte magic, a 4-byte version, an 8-byte tensor
            // count and an 8-byte key count. The data section begins at the next multiple of 32
            // after all descriptions, and the gap before it stays zero-filled.
            int start = (int) align(24 + header.position() + tensors.position());
            ByteBuffer file = ByteBuffer.allocate(start + (int) dataBytes).order(ByteOrder.LITTLE_ENDIAN);
            file.put("GGUF".getBytes(StandardCharsets.US_ASCII)).putInt(3).putLong(counts.size()).putLong(keys);
            file.put(header.array(), 0, header.position()).put(tensors.array(), 0, tensors.position());
            file.position(start);
            // The fixed seed makes the weights, and so the file's hash, repeat between runs; each
            // value lies in [-0.5, 0.5).
            Random random = new Random(7);
            for (long count : counts) {
                for (long index = 0; index < count; index++) file.putFloat(random.nextFloat() - 0.5f);
                // Skipping to the next aligned position after each tensor keeps the written data
                // at exactly the offsets that tensor() recorded.
                file.position((int) align(file.position()));
            }
            return file.array();
        }

        private static long align(long value) {
            // Rounds up to a multiple of 32; for example, 33 becomes 64, 32 stays 32 and 0 stays
            // 0.
            return (value + ALIGNMENT - 1) / ALIGNMENT * ALIGNMENT;
        }
    }
}
