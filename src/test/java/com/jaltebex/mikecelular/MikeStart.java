package com.jaltebex.mikecelular;

import static com.jaltebex.mikecelular.MikeTesting.context;
import static com.jaltebex.mikecelular.MikeTesting.handles;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Button;

import com.jaltebex.mikecelular.stubs.PcWorkerStandIn;
import com.jaltebex.mikecelular.stubs.ResearchStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;

/**
 * The start: opens Mike as the launcher does, on Robolectric (the Android host here), with
 * -Dmike.command="…" handed over as the mike_command extra, as the assistant and the resident
 * voice send it. The research and PC worker stand-ins run on 127.0.0.1 meanwhile. It waits for the
 * background work, prints any dialog Mike shows and, with -Dmike.answer="…", presses the button of
 * that label; then it prints the screen and the activities Mike started.
 * Run: mvn -q test -Dtest=MikeStart -Dmike.command="ligar para 11 91234-5678" -Dmike.answer=Confirmar
 */
@RunWith(RobolectricTestRunner.class)
public class MikeStart {
    @Test
    public void start() throws Exception {
        phone();
        try (ResearchStandIn research = new ResearchStandIn().install();
             PcWorkerStandIn pc = new PcWorkerStandIn("", research)) {
            MikeTesting.network(true);
            context().getSharedPreferences("mike", 0).edit()
                    .putString("pc_address", "127.0.0.1:" + pc.port()).apply();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(context(), MainActivity.class);
            String command = System.getProperty("mike.command", "").trim();
            if (!command.isEmpty()) launch.putExtra("mike_command", command);
            MainActivity activity = MikeTesting.open(launch);
            String shown = settle(activity);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("===== Diálogo: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
                String answer = System.getProperty("mike.answer", "").trim();
                int pressed = 0;
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL,
                        AlertDialog.BUTTON_NEGATIVE}) {
                    Button button = dialog.getButton(which);
                    if (button.getText().length() == 0) continue;
                    System.out.println("[" + button.getText() + "]");
                    if (answer.contentEquals(button.getText())) pressed = which;
                }
                if (pressed != 0) {
                    MikeTesting.press(dialog, pressed);
                    shown = settle(activity);
                }
            }
            System.out.println("===== Mike =====\n" + shown);
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("===== Mike abriu: " + started.toUri(0));
            }
        }
    }

    /** Runs the background work until the screen stays the same for 1.5 s; returns the screen. */
    private static String settle(MainActivity activity) {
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
        return shown[0];
    }

    /**
     * Robolectric's device as a plain phone: arm64-v8a, 6 GB of RAM with 4 GB available, 8 GB of
     * free storage, a back camera with a flash, the camera, microphone and notification
     * permissions, and one app that opens what Mike's actions and routines start, besides the
     * apps of MainActivity's table and the connected-home apps.
     */
    private static void phone() throws Exception {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 6L << 30;
        memory.availMem = 4L << 30;
        shadowOf(context().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        int gigabyte = (1 << 30) / ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats("/", 64 * gigabyte, 8 * gigabyte, 8 * gigabyte);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(context().getSystemService(CameraManager.class)).addCamera("0", back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);

        for (String action : new String[] {AlarmClock.ACTION_SET_TIMER, AlarmClock.ACTION_SET_ALARM,
                MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_WEB_SEARCH, Settings.ACTION_SOUND_SETTINGS,
                Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_DISPLAY_SETTINGS,
                Settings.ACTION_ACCESSIBILITY_SETTINGS, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS}) {
            handles(action, null);
        }
        handles(Intent.ACTION_DIAL, "tel");
        handles(Intent.ACTION_SENDTO, "smsto");
        handles(Intent.ACTION_VIEW, "geo");
        handles(Intent.ACTION_VIEW, "content");
        handles(Intent.ACTION_INSERT, "content");
        handles(Intent.ACTION_MAIN, null, Intent.CATEGORY_APP_MUSIC);
        Field table = MainActivity.class.getDeclaredField("APPS");
        table.setAccessible(true);
        for (String[] app : (String[][]) table.get(null)) MikeTesting.launcher(app[1]);
        MikeTesting.launcher("io.homeassistant.companion.android");
        MikeTesting.launcher("com.google.android.apps.chromecast.app");
    }
}
