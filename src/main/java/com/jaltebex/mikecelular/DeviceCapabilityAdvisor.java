/*
 * Reads memory, free storage in the app files directory, core count and primary ABI into an
 * immutable Snapshot. From those figures it derives a performance tier, a token budget and a
 * coarse flag for whether any local model can load. Snapshot.canLoad then checks a specific
 * catalog model against the same figures, using that model's file size and RAM floor. inspect is
 * the only producer of Snapshot outside this package.
 */
package com.jaltebex.mikecelular;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;

public final class DeviceCapabilityAdvisor {
    public enum Tier { ESSENTIAL, BALANCED, MAXIMUM }

    /**
     * Holds the figures inspect measured. totalRamGb is rounded down to whole GB, availableRamMb
     * is in MB, and freeBytes is in bytes.
     */
    public static final class Snapshot {
        public final Tier tier;
        public final long totalRamGb;
        public final long availableRamMb;
        public final long freeBytes;
        public final int cores;
        public final boolean arm64;
        public final boolean canLoadModel;
        public final int tokenBudget;

        Snapshot(
                Tier tier,
                long totalRamGb,
                long availableRamMb,
                long freeBytes,
                int cores,
                boolean arm64,
                boolean canLoadModel,
                int tokenBudget
        ) {
            this.tier = tier;
            this.totalRamGb = totalRamGb;
            this.availableRamMb = availableRamMb;
            this.freeBytes = freeBytes;
            this.cores = cores;
            this.arm64 = arm64;
            this.canLoadModel = canLoadModel;
            this.tokenBudget = tokenBudget;
        }

        public String label() {
            // Any tier other than ESSENTIAL or MAXIMUM is labelled as balanced. Free storage is
            // shown in whole MB.
            String name = tier == Tier.ESSENTIAL ? "Essencial" : (tier == Tier.MAXIMUM ? "Máximo" : "Equilibrado");
            return "Perfil local " + name + ": " + availableRamMb + " MB RAM livre, " +
                    (freeBytes / 1024 / 1024) + " MB livres, " + cores + " núcleos" +
                    (arm64 ? ", ARM64" : ", ABI sem runtime ARM64");
        }

        /**
         * Needs the model file plus a 256 MB storage reserve, and at least the model's RAM floor.
         * Example for QWEN_05B: 491,400,032 + 268,435,456 = 759,835,488 free bytes and 3,072 MB of
         * available RAM. A non-ARM64 primary ABI always refuses.
         */
        public boolean canLoad(LocalModelCatalog.Model model) {
            if (model == null || !arm64) return false;
            long reserve = 256L * 1024 * 1024;
            return freeBytes >= model.sizeBytes + reserve && availableRamMb >= model.minimumRamMb;
        }
    }

    private DeviceCapabilityAdvisor() {}

    public static Snapshot inspect(Context context) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // If the service is unavailable, MemoryInfo stays zeroed. totalRam is then clamped to 1 GB
        // and availableRam to 0, which forces the ESSENTIAL tier and canLoad false.
        if (activityManager != null) activityManager.getMemoryInfo(memory);
        StatFs stats = new StatFs(context.getFilesDir().getAbsolutePath());
        long freeBytes = stats.getAvailableBytes();
        // Integer division truncates, so a device reporting 5.6 GiB counts as 5 GB. The clamp
        // keeps the value at 1 or more.
        long totalRam = Math.max(1L, memory.totalMem / 1024L / 1024L / 1024L);
        long availableRam = Math.max(0L, memory.availMem / 1024L / 1024L);
        int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
        // Only the first (preferred) ABI is checked. A device that lists arm64-v8a second is
        // treated as non-ARM64.
        boolean arm64 = Build.SUPPORTED_ABIS.length > 0 &&
                "arm64-v8a".equalsIgnoreCase(Build.SUPPORTED_ABIS[0]);

        // Example: 6 GB with 8 cores is not under 4 GB and has more than 4 cores. It also falls
        // short of the 8 GB needed for MAXIMUM, so it lands in BALANCED. Any device with 4 cores
        // or fewer is ESSENTIAL regardless of RAM.
        Tier tier = totalRam < 4L || cores <= 4
                ? Tier.ESSENTIAL
                : (totalRam >= 8L && cores >= 8 && availableRam >= 2048L
                        ? Tier.MAXIMUM
                        : Tier.BALANCED);
        // A fixed 700 MB floor for both storage and RAM, independent of any particular model.
        // Snapshot.canLoad applies the per-model thresholds.
        boolean canLoad = arm64 && freeBytes >= 700L * 1024 * 1024 && availableRam >= 700L;
        int budget = tier == Tier.ESSENTIAL ? 128 : (tier == Tier.MAXIMUM ? 384 : 256);
        return new Snapshot(tier, totalRam, availableRam, freeBytes, cores, arm64, canLoad, budget);
    }
}
