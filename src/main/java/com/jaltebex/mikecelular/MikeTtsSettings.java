/*
 * Stores the text-to-speech speed as a whole percent, clamped to 50–100 on both read and write,
 * with 80 as the default; rate turns it into a multiplier, so 80 gives 0.8f.
 */
package com.jaltebex.mikecelular;

import android.content.SharedPreferences;

public final class MikeTtsSettings {
    private static final String KEY_RATE_PERCENT = "tts_rate_percent";

    private MikeTtsSettings() {}

    public static int percent(SharedPreferences prefs) {
        int value = prefs == null ? 80 : prefs.getInt(KEY_RATE_PERCENT, 80);
        return Math.max(50, Math.min(100, value));
    }

    public static float rate(SharedPreferences prefs) { return percent(prefs) / 100f; }

    public static void savePercent(SharedPreferences prefs, int value) {
        if (prefs != null) prefs.edit().putInt(KEY_RATE_PERCENT, Math.max(50, Math.min(100, value))).apply();
    }
}
