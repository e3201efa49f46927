/*
 * Checks whether this device can run the local runtime and returns a snapshot of the result.
 * Eligibility depends only on whether the primary ABI is arm64-v8a. Total RAM and the API flag are
 * reported for display but do not affect the decision.
 */
package com.jaltebex.mikecelular;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.Locale;

/** ARM64 eligibility detection for the local runtime, with a deterministic fallback. */
public final class LocalRuntimeCapability {
    public static final class Result {
        public final boolean runtimeEligible;
        public final boolean arm64;
        public final boolean apiEligible;
        public final long totalRamMb;
        public final String reason;

        Result(boolean runtimeEligible, boolean arm64, boolean apiEligible, long totalRamMb, String reason) {
            this.runtimeEligible = runtimeEligible;
            this.arm64 = arm64;
            this.apiEligible = apiEligible;
            this.totalRamMb = totalRamMb;
            this.reason = reason;
        }

        /**
         * Builds a single line for logs or UI, for example "runtime ARM64 elegível; RAM 4096 MB;
         * ARM64=true; API=true".
         */
        public String summary() {
            return String.format(Locale.ROOT, "%s; RAM %d MB; ARM64=%s; API=%s",
                    reason, totalRamMb, arm64, apiEligible);
        }
    }

    private LocalRuntimeCapability() {}

    public static Result detect(Context context) {
        boolean arm64 = Build.SUPPORTED_ABIS.length > 0
                && "arm64-v8a".equalsIgnoreCase(Build.SUPPORTED_ABIS[0]);
        boolean api = true;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) am.getMemoryInfo(mi);
        // totalMem is in bytes, so 4294967296 becomes 4096 MB. If ActivityManager is unavailable,
        // MemoryInfo stays at zero and 0 MB is reported.
        long ram = mi.totalMem / (1024L * 1024L);
        boolean eligible = arm64;
        return new Result(eligible, arm64, api, ram,
                eligible ? "runtime ARM64 elegível" : "fallback determinístico: ABI/API incompatível");
    }
}
