/*
 * Decides whether an assist action may run by looking up its id in the registry and returning one
 * of three decisions: execute, ask for confirmation, or block. The same inputs always give the
 * same decision.
 */
package com.jaltebex.mikecelular;

/** Deterministic risk and confirmation policy for Assist actions. */
public final class AssistPolicyEngine {
    public enum Decision { EXECUTE_SAFE, NEEDS_CONFIRMATION, BLOCKED }
    private final DeviceActionRegistry registry;

    public AssistPolicyEngine(DeviceActionRegistry registry) { this.registry = registry; }

    public Decision evaluate(AssistAction action, boolean explicitConfirmation, boolean locallySafe) {
        if (action == null || !registry.isKnown(action.id)) return Decision.BLOCKED;
        // The risk comes from the registry, not from the action object, so a caller cannot lower
        // it by passing a different action.risk.
        AssistAction.Risk risk = registry.riskOf(action.id);
        if (risk == AssistAction.Risk.N3) return Decision.BLOCKED;
        if (registry.requiresUnlocked(action.id) && !locallySafe) return Decision.NEEDS_CONFIRMATION;
        if (risk == AssistAction.Risk.N2 && (!explicitConfirmation || !locallySafe)) {
            return Decision.NEEDS_CONFIRMATION;
        }
        return Decision.EXECUTE_SAFE;
    }
}
