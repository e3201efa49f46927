/*
 * Resolves free-text routine names to one of three fixed routine ids and returns each routine's
 * display label and hard-coded step list. Each Step holds an action id, an optional package and an
 * optional volume level, and arguments() packs the set ones into a Bundle. Names that match no
 * routine come back from normalize lowercased and trimmed, get the label "Rotina desconhecida" and
 * have no steps.
 */
package com.jaltebex.mikecelular;

import android.os.Bundle;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Static routine catalogue; callers can choose an id but cannot define actions. */
public final class MikeRoutineRegistry {
    /**
     * An empty packageName means no package and a negative volume means no level; the private
     * constructor limits steps to the three factories.
     */
    public static final class Step {
        public final String actionId;
        public final String packageName;
        public final int volume;

        private Step(String actionId, String packageName, int volume) {
            this.actionId = actionId;
            this.packageName = packageName;
            this.volume = volume;
        }

        static Step openApp(String packageName) {
            return new Step("android.app.open", packageName, -1);
        }

        static Step volume(int level) {
            return new Step("android.volume.set", "", level);
        }

        static Step openMedia() {
            return new Step("android.media.open", "", -1);
        }

        /**
         * Example: volume(5) yields a bundle with only level 5, openApp gives only package, and
         * openMedia gives an empty bundle.
         */
        Bundle arguments() {
            Bundle args = new Bundle();
            if (!packageName.isEmpty()) args.putString("package", packageName);
            if (volume >= 0) args.putInt("level", volume);
            return args;
        }
    }

    private MikeRoutineRegistry() {}

    /** Maps routine phrases to canonical local routine identifiers. */
    public static String normalize(String value) {
        // Checks run in order and the first match wins, so "casa de manhã" maps to morning; null
        // becomes an empty string.
        String lower = value == null ? "" : value.toLowerCase(Locale.ROOT).trim();
        if (lower.contains("manhã") || lower.contains("manha") || lower.contains("bom dia")) return "morning";
        if (lower.contains("foco") || lower.contains("concentração") || lower.contains("concentracao")) return "focus";
        if (lower.contains("casa") || lower.contains("home")) return "home";
        return lower;
    }

    public static String label(String routineId) {
        // Normalizing again lets both phrases and ids work, so "bom dia" and "morning" both give
        // "Bom dia".
        String id = normalize(routineId);
        if ("morning".equals(id)) return "Bom dia";
        if ("focus".equals(id)) return "Foco";
        if ("home".equals(id)) return "Casa conectada";
        return "Rotina desconhecida";
    }

    /** Returns the fixed steps of a routine; unknown routines have none. */
    public static List<Step> steps(String routineId) {
        // The returned lists cannot grow: Arrays.asList is fixed-size and the Collections lists
        // are immutable.
        String id = normalize(routineId);
        if ("morning".equals(id)) {
            return Arrays.asList(
                    Step.openApp("com.google.android.calendar"),
                    Step.volume(5));
        }
        if ("focus".equals(id)) {
            return Arrays.asList(Step.volume(3), Step.openMedia());
        }
        if ("home".equals(id)) {
            return Collections.singletonList(
                    Step.openApp("com.google.android.apps.chromecast.app"));
        }
        return Collections.emptyList();
    }
}
