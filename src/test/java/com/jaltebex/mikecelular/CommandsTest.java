/*
 * Drives MainActivity with Portuguese commands under Robolectric and checks what each command does
 * to the simulated phone: intents started, dialogs, preferences, alarms, notifications, audio
 * volume, media keys and spoken text. Each test first opens the activity with a command through
 * MikeTesting. It then reads back the Robolectric shadows of the system services or the text on
 * screen. The assertions inspect the shared "mike" preferences and the shadows' queues of started
 * activities, so those are read only after the command has run.
 */
package com.jaltebex.mikecelular;

import static com.jaltebex.mikecelular.MikeTesting.context;
import static com.jaltebex.mikecelular.MikeTesting.handles;
import static com.jaltebex.mikecelular.MikeTesting.open;
import static com.jaltebex.mikecelular.MikeTesting.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.AlarmClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;

import com.jaltebex.mikecelular.stubs.ResearchStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    /**
     * Pops the next intent from the activity's shadow queue, so each call consumes one start. Null
     * means nothing was started since the last pop.
     */
    private static Intent started(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void timerInMinutesStartsTheClockApp() throws Exception {
        // Registers a handler for the timer action so the activity has an app to start. A 5-minute
        // timer must arrive as EXTRA_LENGTH 300, that is 5 × 60 seconds.
        handles(AlarmClock.ACTION_SET_TIMER, null);
        Intent timer = started(open("timer de 5 minutos"));
        assertEquals(AlarmClock.ACTION_SET_TIMER, timer.getAction());
        assertEquals(300, timer.getIntExtra(AlarmClock.EXTRA_LENGTH, 0));
    }

    @Test
    public void callIsDialledOnlyAfterConfirmationOnAnUnlockedPhone() throws Exception {
        handles(Intent.ACTION_DIAL, "tel");
        MainActivity activity = open("ligar para +55 11 91234-5678");
        // No dial intent exists before the dialog is confirmed; the number leaves the app only
        // after the positive button is pressed.
        assertNull(started(activity));
        MikeTesting.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent dial = started(activity);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The scheme-specific part of the tel URI keeps the number as typed, with its spaces and
        // dash.
        assertEquals("+55 11 91234-5678", dial.getData().getSchemeSpecificPart());

        // Second round: the keyguard is locked and the same confirmation is pressed, but no dial
        // starts and the screen asks for explicit confirmation instead.
        shadowOf(context().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        MainActivity locked = open("ligar para +55 11 91234-5678");
        MikeTesting.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(started(locked));
        assertTrue(screen(locked).contains("Confirmação explícita necessária."));
    }

    @Test
    public void policyAndAllowlistRefuseWhatTheyMust() {
        // One command is refused by policy and the other by the app allowlist, each with its own
        // message.
        assertTrue(screen(open("mudar a senha do celular")).contains("Ação bloqueada pela política."));
        assertTrue(screen(open("abra o instagram")).contains("Aplicativo fora da allowlist da Mike."));
    }

    @Test
    public void notesAndGoalsAreSavedAndShown() {
        open("anote comprar pão");
        String text = screen(open("minha meta é caminhar"));
        // Both stores show on one screen, notes before goals, with each item on its own "- " line.
        assertTrue(text.contains("Notas:\n- comprar pão\nMetas:\n- caminhar"));
    }

    @Test
    public void reminderAlarmPostsTheNotification() {
        long before = System.currentTimeMillis();
        open("lembre de tomar remédio em 10 minutos");
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(context().getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // 10 minutes is 600_000 ms, so the alarm can't be set to fire sooner than that after the
        // command ran.
        assertTrue(alarm.triggerAtTime >= before + 600_000L);
        // The receiver gets the intent saved in the alarm's PendingIntent, as the system would
        // hand it over on firing. The reminder text, without the command words, becomes the
        // notification text.
        new MikeReminderReceiver().onReceive(context(), shadowOf(alarm.operation).getSavedIntent());
        Notification posted = shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("tomar remédio", posted.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void volumeAndMorningRoutineSetTheMusicStream() throws Exception {
        AudioManager audio = context().getSystemService(AudioManager.class);
        open("volume 4");
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        ComponentName calendar = MikeTesting.launcher("com.google.android.calendar");
        MainActivity activity = open("rotina bom dia");
        // The routine reports two steps: launching the calendar app registered just above and
        // setting the music stream from 4 to 5.
        assertTrue(screen(activity).contains("Rotina Bom dia executada: 2 etapa(s)."));
        assertEquals(calendar, started(activity).getComponent());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void notificationCommandsPauseAndReadTheMemory() {
        long before = System.currentTimeMillis();
        open("pausar notificações por 5 minutos");
        long until = context().getSharedPreferences("mike", 0).getLong("notification_pause_until", 0L);
        // Bounds the stored stamp between the clock read before the command and the clock read
        // after it, each plus 300_000 ms for 5 minutes.
        assertTrue(until >= before + 300_000L && until <= System.currentTimeMillis() + 300_000L);
        // The last notification is set directly, and reading it must speak exactly that text
        // through TextToSpeech.
        MikeNotificationMemory.setLast("Nova mensagem. Ana. Oi");
        open("ler última notificação");
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Nova mensagem. Ana. Oi", shadowOf(speech).getLastSpokenText());
    }

    @Test
    public void nextSongSendsTheMediaKey() {
        assertTrue(screen(open("próxima música")).contains("Comando de mídia enviado ao reprodutor ativo."));
        // The first dispatched media key event must carry KEYCODE_MEDIA_NEXT.
        KeyEvent down = shadowOf(context().getSystemService(AudioManager.class)).getDispatchedMediaKeyEvents().get(0);
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, down.getKeyCode());
    }

    @Test
    public void aTriggerInsideAnotherWordLeavesTheQuestionToTheAnswerChain() throws Exception {
        MikeTesting.network(false);
        // "cometa" contains "meta", the goal word used above. With no network, the goal store must
        // stay empty, so the trigger must not match inside another word.
        open("Fale sobre o cometa Halley");
        assertTrue(MikeGoalsStore.list(context().getSharedPreferences("mike", 0)).isEmpty());
        try (ResearchStandIn research = new ResearchStandIn().install()) {
            MikeTesting.network(true);
            MainActivity activity = open("O que é fotossíntese?");
            MikeTesting.waitForText(activity, "A fotossíntese é o processo");
            assertNull(started(activity));
        }
    }

    @Test
    public void mapOpensTheDestination() throws Exception {
        handles(Intent.ACTION_VIEW, "geo");
        Intent map = started(open("abrir o mapa para Recife"));
        // The destination is sent as a geo query around 0,0, giving geo:0,0?q=Recife.
        assertEquals("geo:0,0?q=Recife", map.getData().toString());
    }
}
