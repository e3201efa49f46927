/*
 * Keeps up to 20 notes, newest first, in one preference string. Each note is trimmed and
 * Base64-encoded on its own line, so notes that contain newlines survive intact. add prepends the
 * note, drops the oldest past 20 and saves asynchronously; read decodes each line and skips any
 * that fail. All methods synchronize on the instance.
 */
package com.jaltebex.mikecelular;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MikeNotesStore {
    private static final String PREFS = "mike_notes";
    private static final String KEY = "items";
    private final SharedPreferences prefs;

    public MikeNotesStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized void add(String text) {
        String trimmed = text == null ? "" : text.trim();
        if (trimmed.isEmpty()) return;
        ArrayList<String> items = new ArrayList<>(read());
        items.add(0, trimmed);
        while (items.size() > 20) items.remove(items.size() - 1);
        StringBuilder serialized = new StringBuilder();
        for (String item : items) {
            if (serialized.length() > 0) serialized.append('\n');
            // NO_WRAP output contains no line breaks, so '\n' safely separates the entries.
            serialized.append(Base64.encodeToString(item.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
        prefs.edit().putString(KEY, serialized.toString()).apply();
    }

    public synchronized List<String> read() {
        String raw = prefs.getString(KEY, "");
        // An empty string means nothing is stored yet.
        if (raw.isEmpty()) return Collections.emptyList();
        ArrayList<String> out = new ArrayList<>();
        for (String encoded : raw.split("\\n")) {
            try {
                out.add(new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    public synchronized void clear() {
        prefs.edit().remove(KEY).apply();
    }
}
