/*
 * Lists the four GGUF models the app can download and run. Each entry records its exact file size,
 * a RAM floor in MB, its source, an expected SHA-256 and a license.
 * DeviceCapabilityAdvisor.Snapshot.canLoad checks a Model's size and RAM floor against the device.
 * recommended picks an entry from the device tier, and byId resolves a stored id, falling back to
 * the lightest model.
 */
package com.jaltebex.mikecelular;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class LocalModelCatalog {
    public enum Tier { LIGHT, BALANCED, HEAVY }

    /**
     * sizeBytes is the exact file length expected after download. minimumRamMb is compared with
     * available RAM, not total RAM.
     */
    public static final class Model {
        public final String id;
        public final String label;
        public final String role;
        public final Tier tier;
        public final long sizeBytes;
        public final long minimumRamMb;
        public final String url;
        public final String sha256;
        public final String license;

        Model(String id, String label, String role, Tier tier, long sizeBytes,
              long minimumRamMb, String url, String sha256, String license) {
            this.id = id; this.label = label; this.role = role; this.tier = tier;
            this.sizeBytes = sizeBytes; this.minimumRamMb = minimumRamMb;
            this.url = url; this.sha256 = sha256; this.license = license;
        }

        public String fileName() { return id + ".gguf"; }
        /**
         * Divides by 2^30 and formats with Locale.ROOT, so the decimal separator is always a dot.
         * Example: 491,400,032 / 1,073,741,824 ≈ 0.4577, shown as "0.46 GB".
         */
        public String displaySize() { return String.format(Locale.ROOT, "%.2f GB", sizeBytes / 1_073_741_824.0); }
    }

    /**
     * The lightest entry. It is also what byId returns for an unknown id.
     */
    public static final Model QWEN_05B = new Model(
            "qwen2.5-0.5b-instruct-q4_k_m", "Mike Rápida — Qwen 0.5B",
            "chat rápido/offline", Tier.LIGHT, 491_400_032L, 3_072,
            "https://huggingface.co/Qwen/Qwen2.5-0.5B-Instruct-GGUF/resolve/main/qwen2.5-0.5b-instruct-q4_k_m.gguf?download=true",
            "74A4DA8C9FDBCD15BD1F6D01D621410D31C6FC00986F5EB687824E7B93D7A9DB",
            "Apache-2.0");
    public static final Model QWEN_15B = new Model(
            "qwen2.5-1.5b-instruct-q4_k_m", "Mike Equilibrada — Qwen 1.5B",
            "uso geral/intermediário", Tier.BALANCED, 986_048_512L, 4_096,
            "https://huggingface.co/second-state/Qwen2.5-1.5B-Instruct-GGUF/resolve/main/Qwen2.5-1.5B-Instruct-Q4_K_M.gguf?download=true",
            "8FFCF166D3467DF1C38991FA6196C8798B7E2BB9101D8FA34F6CD3C186913F14",
            "Apache-2.0");
    public static final Model SMOL_17B = new Model(
            "smollm2-1.7b-instruct-q4_k_m", "Mike Alternativa — SmolLM2 1.7B",
            "uso geral alternativo", Tier.BALANCED, 1_055_609_696L, 5_120,
            "https://huggingface.co/second-state/SmolLM2-1.7B-Instruct-GGUF/resolve/main/SmolLM2-1.7B-Instruct-Q4_K_M.gguf?download=true",
            "FAB954D296AA25885960ED771A005343C220AC93EF78A53454E667E334935FE9",
            "Apache-2.0");
    public static final Model QWEN_3B = new Model(
            "qwen2.5-3b-instruct-q4_k_m", "Mike Forte — Qwen 3B",
            "raciocínio/código local", Tier.HEAVY, 1_929_903_008L, 7_168,
            "https://huggingface.co/second-state/Qwen2.5-3B-Instruct-GGUF/resolve/main/Qwen2.5-3B-Instruct-Q4_K_M.gguf?download=true",
            "5F84E8620223FBF57DE40F88B805E6D0CD5D7D7398195A1B9734216822E3321B",
            "qwen-research");

    /**
     * Fixed order, from lightest to heaviest. The list cannot be modified.
     */
    private static final List<Model> ALL = Collections.unmodifiableList(Arrays.asList(
            QWEN_05B, QWEN_15B, SMOL_17B, QWEN_3B));

    private LocalModelCatalog() {}

    public static List<Model> all() { return ALL; }

    /**
     * Never returns null. A null or unknown id matches nothing and falls back to QWEN_05B.
     */
    public static Model byId(String id) {
        for (Model model : ALL) if (model.id.equals(id)) return model;
        return QWEN_05B;
    }

    /**
     * Uses only the tier, ignoring storage and ABI, so the pick may still fail Snapshot.canLoad.
     * For example, an ESSENTIAL device with 2,000 MB of free RAM gets QWEN_05B, which needs 3,072
     * MB. SMOL_17B is never recommended.
     */
    public static Model recommended(DeviceCapabilityAdvisor.Snapshot device) {
        if (device.tier == DeviceCapabilityAdvisor.Tier.ESSENTIAL) return QWEN_05B;
        if (device.tier == DeviceCapabilityAdvisor.Tier.MAXIMUM) return QWEN_3B;
        return QWEN_15B;
    }
}
