/*
 * Decides whether and how a notification is spoken, returning a kind plus the exact Portuguese
 * sentence to say. Checks run in a fixed order: hard filters, lock screen, empty content,
 * sensitivity, then message assembly. Because of this order, an earlier rule always wins over a
 * later one.
 */
package com.jaltebex.mikecelular;

import java.util.Locale;

public final class MikeNotificationPolicy {
    public enum Kind { IGNORE, GENERIC_LOCK, SENSITIVE, SPEAK }

    /**
     * spoken is empty only for IGNORE; the other kinds carry the sentence that the listener passes
     * to speech.
     */
    public static final class Decision {
        public final Kind kind;
        public final String spoken;
        private Decision(Kind kind, String spoken) {
            this.kind = kind;
            this.spoken = spoken;
        }
        public static Decision ignore() {
            return new Decision(Kind.IGNORE, "");
        }
        public static Decision genericLock() {
            return new Decision(Kind.GENERIC_LOCK,
                    "Você recebeu uma nova notificação.");
        }
        public static Decision sensitive() {
            return new Decision(Kind.SENSITIVE,
                    "Você recebeu uma notificação sensível. "
                            + "Abra a Mike para decidir se deseja ouvi-la.");
        }
        public static Decision speak(String text) {
            return new Decision(Kind.SPEAK, text);
        }
    }

    private MikeNotificationPolicy() {}

    public static Decision decide(String ownPackage,
                                  String sourcePackage,
                                  boolean enabled,
                                  boolean sourceAllowed,
                                  boolean paused,
                                  boolean ongoing,
                                  boolean locked,
                                  boolean readOnLock,
                                  boolean readSensitive,
                                  String lastReadKey,
                                  String key,
                                  String title,
                                  String text) {
        // Any one of these ignores the notification: a missing or own source, reading disabled, a
        // source that is not allowed, an active pause, an ongoing notification, a missing key, or
        // the same key as the last one read.
        if (sourcePackage == null || sourcePackage.isEmpty()
                || sourcePackage.equals(ownPackage)
                || !enabled || !sourceAllowed
                || paused || ongoing
                || key == null || key.equals(lastReadKey)) {
            return Decision.ignore();
        }
        // Locked without permission to read on lock yields the generic sentence before the content
        // is examined, so even empty or sensitive notifications get it.
        if (locked && !readOnLock) return Decision.genericLock();
        String safeTitle = trim(title);
        String safeText = trim(text);
        if (safeTitle.isEmpty() && safeText.isEmpty()) {
            return Decision.ignore();
        }
        // Sensitivity is judged on title and text together; readSensitive lets such content be
        // spoken in full.
        if (looksSensitive(safeTitle + " " + safeText) && !readSensitive) {
            return Decision.sensitive();
        }
        // Example: title "Ana" and text "Oi" give "Nova mensagem. Ana. Oi". A joined message over
        // 320 characters is cut to 320 and gets an ellipsis before the prefix is added.
        String message = safeTitle.isEmpty() ? safeText
                : (safeText.isEmpty() ? safeTitle
                : safeTitle + ". " + safeText);
        if (message.length() > 320) {
            message = message.substring(0, 320) + "…";
        }
        return Decision.speak("Nova mensagem. " + message);
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Uses a lower-cased substring match, so longer words containing a keyword, such as "tokens",
     * also count.
     */
    public static boolean looksSensitive(String raw) {
        String value = trim(raw).toLowerCase(Locale.ROOT);
        return value.contains("senha")
                || value.contains("password")
                || value.contains("código")
                || value.contains("codigo")
                || value.contains("otp")
                || value.contains("token")
                || value.contains("pix")
                || value.contains("banco")
                || value.contains("pagamento");
    }
}
