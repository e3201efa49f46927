/*
 * Caches fetched answers with their https source as a JSON array in a private preferences file,
 * holding at most 80 entries. save skips entries without an answer or an https URL, removes any
 * entry with the same query (ignoring case), appends the new one and drops the oldest. findRelated
 * scores stored queries by shared normalized terms and returns the best one only when the overlap
 * is large enough. The public methods synchronize on the instance, so separate instances do not
 * share a lock.
 */
package com.jaltebex.mikecelular;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Cache persistente local de respostas já buscadas e suas fontes https. */
public final class MikeKnowledgeStore {
    private static final String PREFS = "mike_knowledge_cache";
    private static final String KEY = "entries";
    private static final int MAX_ENTRIES = 80;
    /**
     * These words are compared after accents are stripped and case is lowered, which is why they
     * are stored unaccented and in lowercase.
     */
    private static final Set<String> STOP = new HashSet<>(Arrays.asList("para", "como", "qual", "quais",
            "quando", "onde", "isso", "essa", "este", "esta", "sobre", "mais", "muito", "pode",
            "posso", "mike", "voce"));
    private final SharedPreferences prefs;

    /**
     * The constructor maps null to "" and truncates each field, so stored JSON never holds nulls
     * or overlong text.
     */
    public static final class Entry {
        public final String query;
        public final String answer;
        public final String sourceTitle;
        public final String sourceUrl;
        public final String savedAt;

        public Entry(String query, String answer, String sourceTitle, String sourceUrl, String savedAt) {
            this.query = limit(query, 240);
            this.answer = limit(answer, 4000);
            this.sourceTitle = limit(sourceTitle, 240);
            this.sourceUrl = limit(sourceUrl, 1000);
            this.savedAt = limit(savedAt, 80);
        }

        JSONObject toJson() throws Exception {
            JSONObject json = new JSONObject();
            json.put("query", query);
            json.put("answer", answer);
            json.put("sourceTitle", sourceTitle);
            json.put("sourceUrl", sourceUrl);
            json.put("savedAt", savedAt);
            return json;
        }

        /**
         * optString yields "" for missing keys, and the constructor applies the length limits
         * again.
         */
        static Entry from(JSONObject json) {
            return new Entry(json.optString("query"), json.optString("answer"),
                    json.optString("sourceTitle"), json.optString("sourceUrl"),
                    json.optString("savedAt"));
        }

        public String footer() {
            return "Fonte: " + sourceTitle + " — " + sourceUrl + " (consultada " + savedAt + ")";
        }

        private static String limit(String value, int max) {
            if (value == null) {
                return "";
            }
            return value.length() <= max ? value : value.substring(0, max);
        }
    }

    public MikeKnowledgeStore(Context context) {
        // The application context is kept so that the store does not hold on to a shorter-lived
        // context.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized void save(Entry entry) {
        if (entry == null || entry.answer.trim().isEmpty() || !isWebUrl(entry.sourceUrl)) {
            return;
        }
        JSONArray existing = read();
        JSONArray fresh = new JSONArray();
        try {
            for (int index = 0; index < existing.length(); index++) {
                JSONObject current = existing.optJSONObject(index);
                // Dropping an older entry with the same query moves the newest version to the end,
                // where trimming removes it last.
                if (current == null || !entry.query.equalsIgnoreCase(current.optString("query"))) {
                    fresh.put(current);
                }
            }
            fresh.put(entry.toJson());
            // Keeps only the last 80; for example, 81 entries give first=1, which drops index 0,
            // the oldest.
            int first = Math.max(0, fresh.length() - MAX_ENTRIES);
            JSONArray bounded = new JSONArray();
            for (int index = first; index < fresh.length(); index++) {
                bounded.put(fresh.get(index));
            }
            // apply writes asynchronously; any JSON error above leaves the stored array unchanged.
            prefs.edit().putString(KEY, bounded.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Example: "Como funciona fotossíntese das plantas" gives {funciona, fotossintese, planta}. A
     * stored "fotossíntese nas plantas" shares two of those terms and qualifies.
     */
    public synchronized Entry findRelated(String query) {
        Set<String> queryTerms = terms(query);
        if (queryTerms.isEmpty()) {
            return null;
        }
        JSONArray entries = read();
        Entry best = null;
        int bestScore = 0;
        for (int index = 0; index < entries.length(); index++) {
            JSONObject json = entries.optJSONObject(index);
            if (json == null) {
                continue;
            }
            int score = 0;
            Set<String> candidateTerms = terms(json.optString("query"));
            for (String term : queryTerms) {
                if (candidateTerms.contains(term)) {
                    score++;
                }
            }
            // Strictly greater, so on a tie the earlier (older) entry wins.
            if (score > bestScore) {
                bestScore = score;
                best = Entry.from(json);
            }
        }
        // At least two shared terms are required, or one when the query has only one term;
        // otherwise null.
        return bestScore >= 2 || (bestScore == 1 && queryTerms.size() == 1) ? best : null;
    }

    public synchronized void clear() {
        prefs.edit().remove(KEY).apply();
    }

    private JSONArray read() {
        try {
            // Corrupt JSON is treated as empty, so the next save overwrites it.
            return new JSONArray(prefs.getString(KEY, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    private static Set<String> terms(String value) {
        if (value == null) {
            return Collections.emptySet();
        }
        Set<String> result = new HashSet<>();
        // Splits on runs of characters that are neither letters nor digits; a leading separator
        // yields an empty token, which the length check drops.
        for (String token : value.split("[^\\p{L}\\p{Nd}]+")) {
            String normalized = Normalizer.normalize(token, Normalizer.Form.NFD)
                    .replaceAll("\\p{M}+", "")
                    .toLowerCase(Locale.ROOT);
            // Strips a plural "s" only from words longer than five characters: "plantas" becomes
            // "planta", while "mais" keeps its "s". Stop words are checked after this step.
            if (normalized.length() > 5 && normalized.endsWith("s")) {
                normalized = normalized.substring(0, normalized.length() - 1);
            }
            if (normalized.length() >= 4 && !STOP.contains(normalized)) {
                result.add(normalized);
            }
        }
        return result;
    }

    private static boolean isWebUrl(String url) {
        return url != null && url.startsWith("https://");
    }
}
