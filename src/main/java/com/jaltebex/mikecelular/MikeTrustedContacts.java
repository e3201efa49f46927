/*
 * Keeps an opt-in contact allowlist in SharedPreferences: a boolean turns filtering on, and the
 * list is one free-text string split into entries on commas, semicolons or line breaks. matches
 * normalizes the contact's name and phone and each entry the same way, then accepts the contact
 * when any entry is a substring.
 */
package com.jaltebex.mikecelular;

import android.content.SharedPreferences;

import java.text.Normalizer;
import java.util.Locale;

/** Local read-only contact allowlist. It never writes to the contacts provider. */
public final class MikeTrustedContacts {
    private static final String ENABLED_KEY = "read_only_trusted_contacts";
    private static final String KEY = "trusted_contacts";
    private MikeTrustedContacts() {}

    public static boolean enabled(SharedPreferences prefs) {
        return prefs != null && prefs.getBoolean(ENABLED_KEY, false);
    }

    public static boolean matches(SharedPreferences prefs, String displayName, String phone) {
        // With filtering off, or with null prefs, every contact passes.
        if (!enabled(prefs)) return true;
        if (prefs == null) return false;
        String allowed = prefs.getString(KEY, "");
        // Name and phone are joined so that an entry can match either one: the entry "Ana" matches
        // "Ana Souza" with any phone.
        String target = normalize((displayName == null ? "" : displayName) + " " + (phone == null ? "" : phone));
        if (target.isEmpty()) return false;
        for (String raw : allowed.split("[,;\\n\\r]+")) {
            String item = normalize(raw);
            if (!item.isEmpty() && target.contains(item)) return true;
        }
        return false;
    }

    public static String get(SharedPreferences prefs) { return prefs == null ? "" : prefs.getString(KEY, ""); }

    public static void save(SharedPreferences prefs, String value) {
        if (prefs != null) prefs.edit().putString(KEY, value == null ? "" : value.trim()).apply();
    }

    public static void setEnabled(SharedPreferences prefs, boolean value) {
        if (prefs != null) prefs.edit().putBoolean(ENABLED_KEY, value).apply();
    }

    private static String normalize(String value) {
        // NFD splits accented letters so that stripping marks turns "José" into "jose"; characters
        // other than letters, digits, @+._- and space then become spaces, so "(11) 9999-0000"
        // becomes "11 9999-0000".
        String normalized = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "");
        return normalized.toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9@+._ -]", " ")
            .replaceAll("\\s+", " ")
            .trim();
    }

}
