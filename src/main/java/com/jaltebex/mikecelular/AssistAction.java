package com.jaltebex.mikecelular;

/** Action contract with its id, version, risk level and target entity. */
public final class AssistAction {
    /**
     * N0 is the lowest risk; the policy always blocks N3 and gates N2 on confirmation.
     */
    public enum Risk { N0, N1, N2, N3 }

    public final String id;
    public final String version;
    public final Risk risk;
    public final String entity;

    public AssistAction(String id, String version, Risk risk, String entity) {
        this.id = id; this.version = version; this.risk = risk; this.entity = entity;
    }
}
