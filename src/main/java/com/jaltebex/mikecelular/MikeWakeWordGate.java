/*
 * Finds the earliest wake-word spelling that stands as a whole word and returns the trimmed text
 * after it, or null when there is none.
 */
package com.jaltebex.mikecelular;

import java.util.Locale;

/** Extracts the command that follows the earliest whole-word wake word. */
public final class MikeWakeWordGate {
    private MikeWakeWordGate() {}

    public static String commandAfterWakeWord(String text) {
        if (text == null) return null;
        String lower = text.toLowerCase(Locale.ROOT);
        String[] wakes = {"mike", "maike", "maique"};
        int bestStart = -1;
        int bestEnd = -1;
        for (String wake : wakes) {
            int index = lower.indexOf(wake);
            while (index >= 0) {
                int end = index + wake.length();
                // Only letters and digits count as word characters, so "mike," matches but "mikey"
                // and "amike" do not.
                boolean startsWord = index == 0 || !Character.isLetterOrDigit(lower.charAt(index - 1));
                boolean endsWord = end >= lower.length() || !Character.isLetterOrDigit(lower.charAt(end));
                if (startsWord && endsWord && (bestStart < 0 || index < bestStart)) {
                    bestStart = index;
                    bestEnd = end;
                }
                // The search resumes past each hit so that every occurrence is checked, and the
                // earliest position across all spellings wins.
                index = lower.indexOf(wake, index + wake.length());
            }
        }
        if (bestStart < 0) return null;
        // Leading punctuation and spaces after the wake word are skipped: "Mike, que horas" yields
        // "que horas", and a bare "Mike" yields "".
        int command = Math.min(text.length(), bestEnd);
        while (command < text.length() && !Character.isLetterOrDigit(text.charAt(command))) command++;
        return text.substring(command).trim();
    }

}
