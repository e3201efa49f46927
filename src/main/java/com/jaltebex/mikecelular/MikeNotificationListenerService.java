/*
 * Receives notifications posted by other apps, pulls a title and body out of each one's extras,
 * and speaks an approved version aloud in Brazilian Portuguese. onNotificationPosted builds a
 * per-post key and filters through MikeTrustedContacts. It then hands preferences, lock state and
 * text to MikeNotificationPolicy.decide. Only a non-IGNORE decision is recorded in
 * MikeNotificationMemory and queued on the text-to-speech engine. The engine is created in
 * onCreate and also published in a static field, so stopSpeech can silence it from outside the
 * service; onDestroy clears that field before shutting the engine down. Losing the listener
 * connection turns notification reading off in the shared "mike" preferences.
 */
package com.jaltebex.mikecelular;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public final class MikeNotificationListenerService
        extends NotificationListenerService {
    /**
     * Static copy of the engine so stopSpeech can reach the running instance without a service
     * reference; volatile so other threads see the latest value, and null once the service is
     * destroyed.
     */
    private static volatile TextToSpeech activeTts;
    private TextToSpeech tts;

    public void onCreate() {
        super.onCreate();
        MikeDiagnosticsLog.info(this, "notifications",
                "listener_created", "consent_service_started");
        // The init callback runs asynchronously, and language and speech rate are applied only
        // when the engine reports SUCCESS.
        activeTts = tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                tts.setLanguage(new Locale("pt", "BR"));
                tts.setSpeechRate(MikeTtsSettings.rate(
                        getSharedPreferences("mike", MODE_PRIVATE)));
            }
        });
    }

    public static void stopSpeech() {
        TextToSpeech current = activeTts;
        if (current != null) current.stop();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Notifications posted by this app itself are dropped, so its own alerts are not read
        // back.
        if (sbn == null || getPackageName().equals(sbn.getPackageName()))
            return;
        SharedPreferences prefs = getSharedPreferences("mike",
                MODE_PRIVATE);
        // Example: package com.whatsapp, id 7 and post time 1000 give "com.whatsapp/7/1000"; the
        // policy compares this with the last key read to skip a repeat of the same post.
        String key = sbn.getPackageName() + "/" + sbn.getId() + "/"
                + sbn.getPostTime();
        Bundle extras = sbn.getNotification().extras;
        String title = value(extras, "android.title");
        String text = notificationText(extras);
        // Reading continues only when MikeTrustedContacts.matches accepts the identity built from
        // title and body; otherwise the notification is logged and dropped before any policy
        // check.
        if (!MikeTrustedContacts.matches(prefs,
                trustedIdentity(title, text), "")) {
            MikeDiagnosticsLog.info(this, "notifications",
                    "ignored_trusted_contact",
                    "package=" + sbn.getPackageName());
            return;
        }
        KeyguardManager keyguard =
                (KeyguardManager) getSystemService(
                        Context.KEYGUARD_SERVICE);
        // A missing KeyguardManager is treated as unlocked.
        boolean locked = keyguard != null && keyguard.isKeyguardLocked();
        // The pause is active only while the stored notification_pause_until time lies in the
        // future, so the default 0 never pauses; every reading toggle defaults to false when
        // unset.
        MikeNotificationPolicy.Decision decision =
                MikeNotificationPolicy.decide(getPackageName(),
                        sbn.getPackageName(),
                        prefs.getBoolean("read_notifications_enabled",
                                false),
                        MikeNotificationSources.isAllowed(prefs,
                                sbn.getPackageName()),
                        prefs.getLong("notification_pause_until", 0)
                                > System.currentTimeMillis(),
                        sbn.isOngoing(), locked,
                        prefs.getBoolean("read_notifications_on_lock",
                                false),
                        prefs.getBoolean("read_sensitive_notifications",
                                false),
                        prefs.getString("last_read_notification_key", ""),
                        key, title, text);
        if (decision.kind ==
                MikeNotificationPolicy.Kind.IGNORE) {
            MikeDiagnosticsLog.info(this, "notifications",
                    "ignored_policy", "package=" + sbn.getPackageName());
            return;
        }
        MikeDiagnosticsLog.info(this, "notifications",
                "accepted", "package=" + sbn.getPackageName()
                        + ",locked=" + locked
                        + ",kind=" + decision.kind);
        // The key is saved before speaking, so a repost carrying the same key is ignored next
        // time; only the most recent key is kept.
        prefs.edit().putString("last_read_notification_key", key).apply();
        MikeNotificationMemory.setLast(decision.spoken);
        speak(decision.spoken);
    }

    @Override
    public void onListenerDisconnected() {
        // Reading is switched off on disconnect, so after reconnecting nothing is spoken until
        // read_notifications_enabled is set true again; remembered text and any speech in progress
        // are cleared as well.
        MikeDiagnosticsLog.warn(this, "notifications",
                "listener_disconnected", "state_cleared");
        getSharedPreferences("mike", MODE_PRIVATE)
                .edit()
                .putBoolean("read_notifications_enabled", false)
                .apply();
        MikeNotificationMemory.clear();
        stopSpeech();
        super.onListenerDisconnected();
    }

    /**
     * Returns the trimmed string for the key, or "" when the bundle or value is absent, so callers
     * never receive null.
     */
    private String value(Bundle extras, String key) {
        if (extras == null)
            return "";
        CharSequence value = extras.getCharSequence(key);
        return value == null ? "" : value.toString().trim();
    }

    /**
     * Tries the sources in order and returns the first non-empty one: text, bigText, textLines
     * joined with ". ", then message bundles. Example: lines "Oi" and "Tudo bem?" give "Oi. Tudo
     * bem?".
     */
    private String notificationText(Bundle extras) {
        if (extras == null) return "";
        String standard = value(extras, "android.text");
        if (!standard.isEmpty()) return standard;
        String big = value(extras, "android.bigText");
        if (!big.isEmpty()) return big;
        CharSequence[] lines =
                extras.getCharSequenceArray("android.textLines");
        if (lines != null && lines.length > 0) {
            StringBuilder joined = new StringBuilder();
            for (CharSequence line : lines) {
                if (line != null && line.length() > 0) {
                    if (joined.length() > 0) joined.append(". ");
                    joined.append(line);
                }
            }
            if (joined.length() > 0) return joined.toString().trim();
        }
        Parcelable[] messages =
                extras.getParcelableArray("android.messages");
        if (messages != null && messages.length > 0) {
            StringBuilder joined = new StringBuilder();
            for (Parcelable parcelable : messages) {
                // Entries that are not Bundles, or that have neither a text nor a bigText body,
                // are skipped; a sender prefix is added when present, giving for example "Ana:
                // Oi".
                if (!(parcelable instanceof Bundle)) continue;
                Bundle message = (Bundle) parcelable;
                String sender = value(message, "sender");
                String body = value(message, "text");
                if (body.isEmpty()) {
                    body = value(message, "android.bigText");
                }
                if (body.isEmpty()) continue;
                if (joined.length() > 0) joined.append(". ");
                if (!sender.isEmpty()) {
                    joined.append(sender).append(": ");
                }
                joined.append(body);
            }
            if (joined.length() > 0) return joined.toString().trim();
        }
        return "";
    }

    /**
     * The identity is the title plus the part of the body before the first colon, when that colon
     * sits at index 1 to 80. Example: title "Grupo" and body "Ana: oi" give "Grupo Ana". A colon
     * at index 0 or past 80 leaves just the title.
     */
    private String trustedIdentity(String title, String text) {
        String safeTitle = title == null ? "" : title;
        String body = text == null ? "" : text;
        int separator = body.indexOf(':');
        if (separator > 0 && separator <= 80) {
            return safeTitle + " " + body.substring(0, separator);
        }
        return safeTitle;
    }

    /**
     * The rate is re-read from preferences on every call, so a changed setting applies to the next
     * notification. QUEUE_ADD appends after speech already queued instead of interrupting it.
     */
    private void speak(String text) {
        if (tts != null)
            tts.setSpeechRate(MikeTtsSettings.rate(
                    getSharedPreferences("mike", MODE_PRIVATE)));
        if (tts != null)
            tts.speak(text, TextToSpeech.QUEUE_ADD,
                    null, "mike-notification");
    }

    @Override
    public void onDestroy() {
        // The static reference is cleared first, so stopSpeech does not reach an engine that is
        // being shut down.
        activeTts = null;
        MikeNotificationMemory.clear();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }
}
