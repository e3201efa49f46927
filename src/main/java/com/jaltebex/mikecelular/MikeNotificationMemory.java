/*
 * Holds the last spoken notification text and up to five distinct recent ones, newest first, in
 * static state shared across the process. setLast feeds both, recentJoined renders the list
 * numbered from 1 and separated by ". ", and clear empties both.
 */
package com.jaltebex.mikecelular;

import java.util.ArrayDeque;

public final class MikeNotificationMemory {
    private static volatile String lastSpoken = "";
    private static final ArrayDeque<String> recent =
            new ArrayDeque<>();

    private MikeNotificationMemory() {}

    /**
     * A repeated text moves to the front instead of being duplicated. Empty text resets the last
     * value but leaves the recent list unchanged.
     */
    public static synchronized void setLast(String text) {
        String clean = text == null ? "" : text.trim();
        lastSpoken = clean;
        if (clean.isEmpty()) return;
        recent.remove(clean);
        recent.addFirst(clean);
        while (recent.size() > 5) recent.removeLast();
    }

    public static String last() {
        return lastSpoken;
    }

    public static synchronized String recentJoined() {
        if (recent.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        int index = 1;
        for (String item : recent) {
            if (out.length() > 0) out.append(". ");
            out.append(index++).append(": ").append(item);
        }
        return out.toString();
    }

    public static synchronized void clear() {
        lastSpoken = "";
        recent.clear();
    }
}
