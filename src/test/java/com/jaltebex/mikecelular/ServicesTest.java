/*
 * Exercises the app's background parts one at a time under Robolectric: notification reading and
 * its filters, the reminder and boot receivers, the resident wake-word voice service, the
 * assistant session and role service, the recognition provider, the diagnostics log and the
 * device-admin declaration. Each test drives a component through its lifecycle callbacks or a
 * broadcast and idles the main looper. It then reads the outcome from the shadows of
 * text-to-speech, the notification manager and started activities, or from the "mike" preferences.
 * Tests also write those preferences to set the starting flags.
 */
package com.jaltebex.mikecelular;

import static com.jaltebex.mikecelular.MikeTesting.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Person;
import android.app.VoiceInteractor;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.content.AttributionSource;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.service.voice.VoiceInteractionSession;
import android.speech.IRecognitionListener;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * This is the same preferences file the components read, so flags written here switch their
     * behaviour.
     */
    private final SharedPreferences prefs = context().getSharedPreferences("mike", 0);
    /**
     * Each post gets a new post time, so otherwise identical notifications differ unless a test
     * rewinds this value.
     */
    private long postTime = 1;

    /**
     * Reads what the most recently created TextToSpeech instance spoke, so it only sees speech
     * from whichever component created one last.
     */
    private List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /**
     * Builds a plain notification with a title and text, and posts it as id 7 from the given
     * package, taking the next post time.
     */
    private void post(MikeNotificationListenerService listener, String packageName, String title, String text) {
        Notification notification = new Notification.Builder(context(), "c").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(text).build();
        listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, 7, null, 1, 1,
                notification, Process.myUserHandle(), null, postTime++));
    }

    @Test
    public void notificationIsSpokenOnceAndRemembered() {
        prefs.edit().putBoolean("read_notifications_enabled", true).apply();
        MikeNotificationListenerService listener = Robolectric.setupService(MikeNotificationListenerService.class);
        post(listener, "com.whatsapp", "Ana", "Oi, tudo bem?");
        // Rewinding the time makes the second post identical to the first; the expected list holds
        // one entry, so the repeat is not spoken again.
        postTime--;
        post(listener, "com.whatsapp", "Ana", "Oi, tudo bem?");
        assertEquals(Arrays.asList("Nova mensagem. Ana. Oi, tudo bem?"), spoken());
        assertEquals("Nova mensagem. Ana. Oi, tudo bem?", MikeNotificationMemory.last());

        // This messaging-style notification carries its text only in its single message once
        // EXTRA_TEXT is removed; the remembered line then uses the sender's name as the title and
        // a "sender: message" body.
        Notification chat = new Notification.Builder(context(), "c").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setStyle(new Notification.MessagingStyle(new Person.Builder().setName("Eu").build())
                        .addMessage("Chego às 8", 1, new Person.Builder().setName("Bia").build())).build();
        chat.extras.remove(Notification.EXTRA_TEXT);
        listener.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 8, null, 1, 1,
                chat, Process.myUserHandle(), null, postTime++));
        assertEquals("Nova mensagem. Bia. Bia: Chego às 8", MikeNotificationMemory.last());

        // Disconnecting the listener switches reading off in preferences and empties the memory of
        // recent notifications.
        listener.onListenerDisconnected();
        assertFalse(prefs.getBoolean("read_notifications_enabled", true));
        assertEquals("", MikeNotificationMemory.recentJoined());
    }

    @Test
    public void notificationRulesFilterWhatIsSpoken() {
        prefs.edit().putBoolean("read_notifications_enabled", true).apply();
        MikeNotificationListenerService listener = Robolectric.setupService(MikeNotificationListenerService.class);
        // With sensitive reading off, text that looks like a password is replaced by the generic
        // sensitive line; once sensitive reading is on, the full text is spoken.
        post(listener, "com.whatsapp", "Banco", "Sua senha é 1234");
        prefs.edit().putBoolean("read_sensitive_notifications", true).apply();
        post(listener, "com.whatsapp", "Banco", "Sua senha é 1234");
        post(listener, "com.example.loja", "Loja", "Oferta");
        MikeTrustedContacts.setEnabled(prefs, true);
        MikeTrustedContacts.save(prefs, "Bruno");
        post(listener, "com.whatsapp", "Ana", "Oi");
        post(listener, "com.whatsapp", "Bruno", "Oi");
        shadowOf(context().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        post(listener, "com.whatsapp", "Bruno", "Oi de novo");
        // Seven posts produce four spoken lines. The other package's post and the contact missing
        // from the trusted list produce nothing, and with the screen locked even a trusted
        // contact's message becomes the generic notice.
        assertEquals(Arrays.asList(MikeNotificationPolicy.Decision.sensitive().spoken, "Nova mensagem. Banco. Sua senha é 1234",
                "Nova mensagem. Bruno. Oi", "Você recebeu uma nova notificação."), spoken());
    }

    @Test
    public void reminderWithoutTextPostsTheDefault() {
        // A text of one space counts as blank, so the default reminder text is posted.
        context().sendBroadcast(new Intent(context(), MikeReminderReceiver.class).putExtra("text", " "));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Lembrete da Mike", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("mike-reminders", posted.getChannelId());
        // The channel is read back from the manager, which shows the receiver created it with high
        // importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("mike-reminders").getImportance());
    }

    @Test
    public void bootAsksToReactivateOnlyWhenTheWakeWordWasOn() {
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        // With neither flag set, the boot broadcast posts nothing.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        prefs.edit().putBoolean("wake_word_enabled", true).putBoolean("resident_voice_running", true).apply();
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Both flags are reset at boot; reactivation goes through the posted notification's intent
        // instead.
        assertFalse(prefs.getBoolean("wake_word_enabled", true) || prefs.getBoolean("resident_voice_running", true));
        // The content intent is unwrapped from its PendingIntent to check that it opens
        // MainActivity with the reactivation extra.
        Intent open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("mike_reactivate_resident", false));
    }

    @Test
    public void residentVoiceStaysOffWithoutTheWakeWord() {
        MikeResidentVoiceService service = Robolectric.setupService(MikeResidentVoiceService.class);
        // Without the wake-word flag, the service stops itself without ever going to the
        // foreground.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    private static Intent hear(String transcript) {
        // Advances the main looper clock by one second so delayed work due in that time runs
        // before results reach the latest recognizer. It returns the next started activity, or
        // null when none was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(transcript)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void residentVoiceSendsWhatFollowsTheWakeWord() {
        prefs.edit().putBoolean("wake_word_enabled", true).apply();
        // On-device recognition is reported as available here; the next test shows the service
        // stops when it is not.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        MikeResidentVoiceService service = Robolectric.setupService(MikeResidentVoiceService.class);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(prefs.getBoolean("resident_voice_running", false));
        // The wake word and the comma after it are stripped, leaving only the command.
        Intent command = hear("Mike, abre o mapa");
        assertEquals(MainActivity.class.getName(), command.getComponent().getClassName());
        assertEquals("abre o mapa", command.getStringExtra("mike_command"));
        // The wake word alone opens the screen with the wake-only flag instead of a command.
        assertTrue(hear("Mike").getBooleanExtra("mike_wake_only", false));

        // Reporting the process at foreground-service importance puts the app in the background.
        // There the same phrase starts no activity, and notification 4813 is posted instead.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.pid = Process.myPid();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
        shadowOf(context().getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(background));
        assertNull(hear("Mike, abre o mapa"));
        assertEquals("Mike ouviu o chamado", shadowOf(context().getSystemService(NotificationManager.class))
                .getNotification(4813).extras.getString(Notification.EXTRA_TITLE));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A permission error from the recognizer stops the service and clears both flags.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(prefs.getBoolean("wake_word_enabled", true) || prefs.getBoolean("resident_voice_running", true));
    }

    @Test
    public void residentVoiceStopsOnItsActionOrWithoutOnDeviceRecognition() {
        prefs.edit().putBoolean("wake_word_enabled", true).apply();
        // Built with the stop action and started with id 1, the service stops itself and turns the
        // wake word off.
        MikeResidentVoiceService stopped = Robolectric.buildService(MikeResidentVoiceService.class,
                new Intent().setAction("com.jaltebex.mikecelular.STOP_RESIDENT_VOICE")).create().startCommand(0, 1).get();
        assertTrue(shadowOf(stopped).isStoppedBySelf());
        assertFalse(prefs.getBoolean("wake_word_enabled", true));

        prefs.edit().putBoolean("wake_word_enabled", true).apply();
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        MikeResidentVoiceService service = Robolectric.setupService(MikeResidentVoiceService.class);
        // Idling lets the service react to the missing on-device recognition: it stops, clears the
        // flag and posts notification 4812.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(prefs.getBoolean("wake_word_enabled", true));
        Notification notice = shadowOf(context().getSystemService(NotificationManager.class)).getNotification(4812);
        assertEquals("Mike residente pausada", notice.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void assistantSessionForwardsTheCommandAndShowsItsOverlay() {
        // The large-text flag must give the overlay 25 sp, which is compared in pixels through the
        // scaled density.
        prefs.edit().putBoolean("elder_large_ui", true).apply();
        MikeVoiceInteractionSessionService host = Robolectric.setupService(MikeVoiceInteractionSessionService.class);
        VoiceInteractionSession session = host.onNewSession(new Bundle());
        shadowOf(session).create();
        session.onShow(new Bundle(), 0);
        TextView overlay = MikeTesting.find(session.getWindow().getWindow().getDecorView(),
                "Mike Assist\nDiga um pedido seguro ou toque para continuar.");
        assertEquals(25f * context().getResources().getDisplayMetrics().scaledDensity, overlay.getTextSize(), 0.01f);

        // A command request is forwarded to MainActivity as the "mike_command" extra.
        shadowOf(session).sendCommandRequest(new VoiceInteractor.CommandRequest("abre o mapa", null), "com.android", 1);
        Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("abre o mapa", forwarded.getStringExtra("mike_command"));
        // After the empty command, the spoken list holds the forwarding notice followed by the
        // message that no approved executor exists, in that order.
        shadowOf(session).sendCommandRequest(new VoiceInteractor.CommandRequest("", null), "com.android", 1);
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(Arrays.asList("Vou encaminhar seu pedido para a Mike concluir com segurança.",
                "Entendi o pedido, mas ainda não há um executor seguro aprovado para essa ação. "
                        + "Abra a Mike para revisar as opções."), shadowOf(speech).getSpokenTextList());
    }

    @Test
    public void voiceRoleFlagFollowsTheService() {
        MikeVoiceInteractionService service = Robolectric.setupService(MikeVoiceInteractionService.class);
        // The role flag follows the lifecycle: it is set when the service is ready and cleared on
        // shutdown.
        service.onReady();
        assertTrue(prefs.getBoolean("voice_role_ready", false));
        service.onShutdown();
        assertFalse(prefs.getBoolean("voice_role_ready", true));
    }

    @Test
    public void recognitionProviderProxiesOnDeviceRecognition() {
        List<String> events = new ArrayList<>();
        // A dynamic proxy records every listener call as its method name plus its arguments, so
        // the test sees exactly what the service sent back.
        IRecognitionListener listener = (IRecognitionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IRecognitionListener.class}, (proxy, method, args) -> {
                    events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                });
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        MikeRecognitionService service = Robolectric.setupService(MikeRecognitionService.class);
        // The Callback constructor is not public, so it is called by reflection with this service,
        // the recording listener and a null attribution source.
        RecognitionService.Callback callback = ReflectionHelpers.callConstructor(RecognitionService.Callback.class,
                ClassParameter.from(RecognitionService.class, service),
                ClassParameter.from(IRecognitionListener.class, listener),
                ClassParameter.from(AttributionSource.class, null));
        service.onStartListening(new Intent(), callback);
        // Without on-device recognition, the request fails at once with ERROR_CLIENT and produces
        // no other event.
        assertEquals(Arrays.asList("onError[" + SpeechRecognizer.ERROR_CLIENT + "]"), events);

        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        service.onStartListening(new Intent(), callback);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("oi")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // The check uses index 1 because index 0 still holds the earlier error; results from the
        // on-device recognizer are passed on to the listener.
        assertTrue(events.get(1).startsWith("onResults"));
    }

    @Test
    public void diagnosticsAreRedactedRotatedAndCleared() throws Exception {
        // The network check writes a "research | network_check" line that the next assertions look
        // for in the log.
        new MikeOnlineResearchClient(context()).hasInternet();
        MikeDiagnosticsLog.info(context(), "teste", "segredos",
                "token=abc123,Authorization: Bearer xyz789 https://pt.wikipedia.org/w/api.php?srsearch=minha+busca");
        File directory = new File(context().getFilesDir(), "diagnostics");
        String log = new String(Files.readAllBytes(MikeDiagnosticsLog.files(context())[0].toPath()), "UTF-8");
        assertTrue(log.contains("research | network_check"));
        // Token values, bearer credentials and the URL query are all removed, and the query is
        // replaced by a marker.
        assertFalse(log.contains("abc123") || log.contains("xyz789") || log.contains("minha"));
        assertTrue(log.contains("https://pt.wikipedia.org/w/api.php?[REDACTED_QUERY]"));

        // 330 lines of 1600 characters, about 528,000 bytes, fill the current file, so a later
        // write goes to another one. The wait of over a second separates the two overflow writes,
        // and two files result.
        String filler = new String(new char[1600]).replace('\0', 'x');
        for (int line = 0; line < 330; line++) MikeDiagnosticsLog.info(context(), "teste", "volume", filler);
        MikeDiagnosticsLog.info(context(), "teste", "transbordo", "");
        Thread.sleep(1100);
        MikeDiagnosticsLog.info(context(), "teste", "transbordo", "");
        assertEquals(2, MikeDiagnosticsLog.files(context()).length);

        // Creates five extra files with modification times one to five days after the epoch; after
        // the next write only four files remain, so rotation drops the surplus.
        for (int day = 1; day <= 5; day++) {
            File old = new File(directory, "mike-diagnostics-2020010" + day + ".log");
            Files.write(old.toPath(), "antigo\n".getBytes("UTF-8"));
            old.setLastModified(day * 86_400_000L);
        }
        MikeDiagnosticsLog.info(context(), "teste", "rotacao", "");
        assertEquals(4, MikeDiagnosticsLog.files(context()).length);
        // Clearing leaves exactly one file, holding a single line that records the clearing.
        MikeDiagnosticsLog.clear(context());
        File[] left = MikeDiagnosticsLog.files(context());
        assertEquals(1, left.length);
        assertTrue(new String(Files.readAllBytes(left[0].toPath()), "UTF-8").matches("(?s)[^\n]*diagnostics \\| cleared[^\n]*\n"));
    }

    @Test
    public void deviceAdministratorIsDeclaredWithItsPolicy() throws Exception {
        // Resolving the enable action with GET_META_DATA finds the declared receiver. Building a
        // DeviceAdminInfo from it parses the policy meta-data and throws if that meta-data is
        // missing or invalid.
        List<android.content.pm.ResolveInfo> receivers = context().getPackageManager().queryBroadcastReceivers(
                new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED), PackageManager.GET_META_DATA);
        assertEquals(MikeDeviceAdminReceiver.class.getName(), receivers.get(0).activityInfo.name);
        assertEquals(MikeDeviceAdminReceiver.class.getName(),
                new DeviceAdminInfo(context(), receivers.get(0)).getReceiverName());
    }
}
