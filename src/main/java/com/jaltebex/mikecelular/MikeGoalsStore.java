/*
 * Stores up to 20 goals as newline-joined lines in a single preference string. Each goal is
 * cleaned to one trimmed line of at most 200 characters. list splits the string and cleans each
 * line again, dropping blanks. add builds on list's result and saves with commit, so it returns
 * whether the write succeeded.
 */
package com.jaltebex.mikecelular;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Armazena metas locais em uma única preferência, uma meta por linha. */
public final class MikeGoalsStore {
    private static final String KEY = "local_goals_v1";
    private static final int MAX_GOALS = 20;
    private static final int MAX_LENGTH = 200;

    private MikeGoalsStore() {
    }

    public static List<String> list(SharedPreferences prefs) {
        if (prefs == null) {
            return Collections.emptyList();
        }
        String raw = prefs.getString(KEY, "");
        if (raw == null || raw.trim().isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<String> values = new ArrayList<>();
        // clean removes line breaks from every goal, so each stored line is exactly one goal.
        for (String part : raw.split("\\n")) {
            String cleaned = clean(part);
            if (!cleaned.isEmpty()) {
                values.add(cleaned);
            }
        }
        return Collections.unmodifiableList(values);
    }

    public static boolean add(SharedPreferences prefs, String value) {
        if (prefs == null) {
            return false;
        }
        String cleaned = clean(value);
        // A blank value, or a list already holding 20 goals, returns false without writing
        // anything.
        if (cleaned.isEmpty() || list(prefs).size() >= MAX_GOALS) {
            return false;
        }
        ArrayList<String> values = new ArrayList<>(list(prefs));
        values.add(cleaned);
        return prefs.edit().putString(KEY, String.join("\n", values)).commit();
    }

    private static String clean(String value) {
        if (value == null) {
            return "";
        }
        String cleaned = value.replace('\n', ' ').replace('\r', ' ').trim();
        // The cut comes after trimming: a 250-character goal keeps its first 200 characters.
        return cleaned.substring(0, Math.min(MAX_LENGTH, cleaned.length()));
    }
}
