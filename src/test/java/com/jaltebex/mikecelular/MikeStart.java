package com.jaltebex.mikecelular;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jaltebex.mikecelular.stubs.PcWorkerStandIn;
import com.jaltebex.mikecelular.stubs.ResearchStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens Mike as the launcher does, on Robolectric (the Android host here), with
 * -Dmike.command="…" handed over as the mike_command extra, as the assistant and the resident
 * voice send it. The research and PC worker stand-ins run on 127.0.0.1 meanwhile. It waits for the
 * background work, then prints the screen and the activities Mike started.
 * Run: mvn -q test -Dtest=MikeStart -Dmike.command="Fale sobre Saturno"
 */
@RunWith(RobolectricTestRunner.class)
public class MikeStart {
    @Test
    public void start() throws Exception {
        try (ResearchStandIn research = new ResearchStandIn().install();
             PcWorkerStandIn pc = new PcWorkerStandIn("", research)) {
            MikeTesting.network(true);
            MikeTesting.context().getSharedPreferences("mike", 0).edit()
                    .putString("pc_address", "127.0.0.1:" + pc.port()).apply();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(MikeTesting.context(), MainActivity.class);
            String command = System.getProperty("mike.command", "").trim();
            if (!command.isEmpty()) launch.putExtra("mike_command", command);
            MainActivity activity = MikeTesting.open(launch);
            String[] shown = {""};
            long[] stableSince = {System.currentTimeMillis()};
            MikeTesting.waitFor(() -> {
                String now = MikeTesting.screen(activity);
                if (!now.equals(shown[0])) {
                    shown[0] = now;
                    stableSince[0] = System.currentTimeMillis();
                }
                return System.currentTimeMillis() - stableSince[0] > 1500;
            });
            System.out.println("===== Mike =====\n" + shown[0]);
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("===== Mike abriu: " + started.toUri(0));
            }
        }
    }
}
