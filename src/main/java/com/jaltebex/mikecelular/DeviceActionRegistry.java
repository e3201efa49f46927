/*
 * Maps device action identifiers to a risk level and records which of those actions need the
 * device to be unlocked. Both tables are filled once in the constructor and are only read after
 * that. Callers look up an action with isKnown, riskOf and requiresUnlocked, which answer
 * independently of each other. An unregistered action is unknown, has a null risk and does not
 * require unlocking.
 */
package com.jaltebex.mikecelular;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class DeviceActionRegistry {
    /**
     * LinkedHashMap keeps registration order, so snapshot() iterates in the same order the
     * constructor registers actions.
     */
    private final Map<String, AssistAction.Risk> risks = new LinkedHashMap<>();
    /**
     * Kept apart from the risk table. Every name added below is also registered in risks. Status
     * queries, notification controls, volume.set, flashlight.toggle and media.control are left
     * out, so requiresUnlocked answers false for them.
     */
    private final Set<String> unlockRequired = new HashSet<>();

    public DeviceActionRegistry() {
        risk("android.app.open", AssistAction.Risk.N0);
        risk("android.device.status", AssistAction.Risk.N0);
        risk("android.battery.status", AssistAction.Risk.N0);
        risk("android.storage.status", AssistAction.Risk.N0);
        risk("android.notifications.settings", AssistAction.Risk.N0);
        risk("android.notifications.pause", AssistAction.Risk.N0);
        risk("android.notifications.resume", AssistAction.Risk.N0);
        risk("android.notifications.stop", AssistAction.Risk.N0);
        risk("android.notifications.speech.stop", AssistAction.Risk.N0);
        risk("android.notifications.read_last", AssistAction.Risk.N0);
        risk("android.notifications.read_recent", AssistAction.Risk.N0);
        risk("android.note.create", AssistAction.Risk.N0);
        risk("android.goal.create", AssistAction.Risk.N0);
        risk("android.reminder.create", AssistAction.Risk.N1);
        risk("android.timer.create", AssistAction.Risk.N1);
        risk("android.alarm.create", AssistAction.Risk.N1);
        risk("android.calendar.event.create", AssistAction.Risk.N1);
        risk("android.camera.open", AssistAction.Risk.N1);
        risk("android.contacts.open", AssistAction.Risk.N0);
        risk("android.volume.settings", AssistAction.Risk.N0);
        risk("android.wifi.settings", AssistAction.Risk.N0);
        risk("android.bluetooth.settings", AssistAction.Risk.N0);
        risk("android.display.settings", AssistAction.Risk.N0);
        risk("android.accessibility.settings", AssistAction.Risk.N0);
        risk("android.volume.set", AssistAction.Risk.N1);
        risk("android.web.search", AssistAction.Risk.N1);
        risk("android.flashlight.toggle", AssistAction.Risk.N1);
        risk("android.media.open", AssistAction.Risk.N0);
        risk("android.home.open", AssistAction.Risk.N0);
        risk("android.map.open", AssistAction.Risk.N1);
        risk("android.media.control", AssistAction.Risk.N1);
        risk("android.routine.run", AssistAction.Risk.N1);
        risk("android.call.prepare", AssistAction.Risk.N2);
        risk("android.message.prepare", AssistAction.Risk.N2);
        risk("android.security.change", AssistAction.Risk.N3);
        Collections.addAll(unlockRequired,
                "android.app.open", "android.notifications.settings",
                "android.note.create", "android.reminder.create", "android.timer.create",
                "android.alarm.create", "android.calendar.event.create",
                "android.goal.create", "android.camera.open",
                "android.contacts.open", "android.volume.settings",
                "android.wifi.settings", "android.bluetooth.settings",
                "android.display.settings", "android.accessibility.settings",
                "android.web.search", "android.media.open", "android.map.open",
                "android.home.open", "android.routine.run", "android.call.prepare",
                "android.message.prepare", "android.security.change");
    }

    /**
     * Uses put, so registering an action twice replaces its level while the LinkedHashMap keeps
     * the entry in its first position.
     */
    private void risk(String action, AssistAction.Risk level) {
        risks.put(action, level);
    }

    public boolean isKnown(String action) {
        return risks.containsKey(action);
    }

    /**
     * Returns null for an unregistered action, so callers that need a level should check isKnown
     * first.
     */
    public AssistAction.Risk riskOf(String action) {
        return risks.get(action);
    }

    public boolean requiresUnlocked(String action) {
        return unlockRequired.contains(action);
    }

    /**
     * Wraps the live map in a read-only view rather than copying it. Because the map is only
     * filled during construction, the view never changes after that.
     */
    public Map<String, AssistAction.Risk> snapshot() {
        return Collections.unmodifiableMap(risks);
    }
}
