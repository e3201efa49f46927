/*
 * Keeps a comma-separated allow list in preferences of the messaging apps whose notifications may
 * be read; PACKAGES and LABELS are parallel arrays matched by index. checked and save convert
 * between that list and a boolean array aligned with PACKAGES.
 */
package com.jaltebex.mikecelular;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public final class MikeNotificationSources {
    public static final String PREF = "trusted_notification_sources";
    public static final String[] PACKAGES = {
            "com.whatsapp",
            "com.whatsapp.w4b",
            "org.telegram.messenger",
            "com.google.android.apps.messaging",
            "com.android.mms"
    };
    public static final String[] LABELS = {
            "WhatsApp", "WhatsApp Business", "Telegram",
            "Google Mensagens", "SMS do sistema"
    };

    private MikeNotificationSources() {}

    public static boolean isAllowed(SharedPreferences prefs,
                                    String packageName) {
        // With nothing stored, all five built-in packages are allowed. Once a list has been saved,
        // only the listed packages are allowed, and an empty saved string allows none because its
        // single entry is blank.
        String stored = prefs.getString(PREF, null);
        if (stored == null) {
            for (String allowed : PACKAGES) {
                if (allowed.equals(packageName)) return true;
            }
            return false;
        }
        for (String allowed : stored.split(",")) {
            if (allowed.trim().equals(packageName)) return true;
        }
        return false;
    }

    public static boolean[] checked(SharedPreferences prefs) {
        boolean[] result = new boolean[PACKAGES.length];
        for (int index = 0; index < PACKAGES.length; index++) {
            result[index] = isAllowed(prefs, PACKAGES[index]);
        }
        return result;
    }

    public static void save(SharedPreferences prefs,
                            boolean[] checked) {
        // Stops at the shorter of the two arrays. HashSet makes the stored order arbitrary, which
        // isAllowed does not depend on.
        Set<String> selected = new HashSet<>();
        for (int index = 0;
             index < PACKAGES.length && index < checked.length;
             index++) {
            if (checked[index]) selected.add(PACKAGES[index]);
        }
        prefs.edit()
                .putString(PREF, TextUtils.join(",", selected))
                .apply();
    }
}
