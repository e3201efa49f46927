/*
 * Runs a foreground microphone service that keeps listening with the on-device SpeechRecognizer
 * for a wake word. When MikeWakeWordGate reports one, it opens MainActivity with the command, or
 * falls back to speech plus a notification. onCreate checks wake_word_enabled, shows an ongoing
 * notification with a stop action, marks resident_voice_running and posts the first listening
 * round. Each result or error schedules another round through scheduleRestart, with a delay that
 * grows with consecutive errors, and the stopping flag ends the loop. The stop action, a
 * permission error and missing on-device recognition clear both preference flags; onDestroy clears
 * only resident_voice_running.
 */
package com.jaltebex.mikecelular;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Locale;

public final class MikeResidentVoiceService extends Service {
    private static final String CHANNEL_ID = "mike-resident-voice";
    private static final String ACTION_STOP = "com.jaltebex.mikecelular.STOP_RESIDENT_VOICE";
    private static final int NOTIFICATION_ID = 4811;
    /**
     * Listening rounds and delayed restarts are all posted to this main-thread handler, and
     * onDestroy clears it in one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SpeechRecognizer recognizer;
    private TextToSpeech fallbackTts;
    /**
     * True while a restart is queued, so a burst of results and errors schedules only one.
     */
    private boolean restartPending;
    /**
     * Once set, no new listening round or restart begins; every stop path in this class sets it
     * before stopping.
     */
    private boolean stopping;
    /**
     * Errors since the last result, capped at 8; it scales the restart delay.
     */
    private int consecutiveErrors;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = getSharedPreferences("mike", MODE_PRIVATE);
        // Without the preference the service stops itself before going to the foreground or
        // touching the microphone.
        if (!prefs.getBoolean("wake_word_enabled", false)) {
            MikeDiagnosticsLog.info(this, "resident_voice", "not_started", "wake_word_disabled");
            stopSelf();
            return;
        }
        MikeDiagnosticsLog.info(this, "resident_voice", "started", "foreground_visible=true");
        createChannel();
        // TTS initializes asynchronously; language and rate are applied only on success, and the
        // null check covers onDestroy clearing the field before initialization ends.
        fallbackTts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS && fallbackTts != null) {
                fallbackTts.setLanguage(new Locale("pt", "BR"));
                fallbackTts.setSpeechRate(MikeTtsSettings.rate(prefs));
            }
        });
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The content intent only reopens MainActivity; the stop intent sends ACTION_STOP back to
        // this service, where onStartCommand handles it.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 4812, open, pendingFlags());
        Intent stop = new Intent(this, MikeResidentVoiceService.class).setAction(ACTION_STOP);
        PendingIntent stopIntent = PendingIntent.getService(this, 4813, stop, pendingFlags());
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Mike residente ativada")
                .setContentText("Diga “Mike” para abrir a assistência; toque para parar.")
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_media_pause, "Parar", stopIntent).build());
        // API 29 added the startForeground overload that takes a service type; passing the
        // microphone type marks this foreground service as a microphone user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, builder.build(), microphoneType());
        } else {
            startForeground(NOTIFICATION_ID, builder.build());
        }
        prefs.edit().putBoolean("resident_voice_running", true).apply();
        // Posting the first round, rather than calling it, lets onCreate return before recognition
        // starts.
        handler.post(this::startListening);
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Mike residente", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Indica quando o microfone residente autorizado está ativo.");
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    private void startListening() {
        if (stopping) return;
        // If no recognition service exists at all, the round is retried later instead of stopping.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            MikeDiagnosticsLog.warn(this, "resident_voice", "recognizer_unavailable",
                    "speech_recognition_available=false");
            scheduleRestart();
            return;
        }
        // Every round builds a fresh recognizer, so the previous one is destroyed first.
        if (recognizer != null) recognizer.destroy();
        // Unlike the case above, a missing on-device recognizer is not retried: the service turns
        // the wake word off and stops.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || !SpeechRecognizer.isOnDeviceRecognitionAvailable(this)) {
            MikeDiagnosticsLog.warn(this, "resident_voice", "local_stt_unavailable",
                    "on_device_recognition=false");
            stopForNoLocalSpeech();
            return;
        }
        recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(this);
        recognizer.setRecognitionListener(new RecognitionListener() {
                    @Override public void onReadyForSpeech(Bundle params) {}
                    @Override public void onBeginningOfSpeech() {}
                    @Override public void onRmsChanged(float rmsdB) {}
                    @Override public void onBufferReceived(byte[] buffer) {}
                    @Override public void onEndOfSpeech() {}

                    @Override public void onError(int error) {
                        MikeDiagnosticsLog.warn(MikeResidentVoiceService.this, "resident_voice",
                                "recognizer_error", "code=" + error);
                        // A permission error ends the loop: stopping is set, both flags are
                        // cleared and the service stops with no restart.
                        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                            stopping = true;
                            getSharedPreferences("mike", MODE_PRIVATE).edit()
                                    .putBoolean("resident_voice_running", false)
                                    .putBoolean("wake_word_enabled", false).apply();
                            stopSelf();
                            return;
                        }
                        // Any other error counts toward the capped counter and retries after a
                        // longer delay.
                        consecutiveErrors = Math.min(consecutiveErrors + 1, 8);
                        scheduleRestart();
                    }

                    // Only the first of up to three hypotheses is checked; a result resets the
                    // error count, so the next round starts after 600 ms.
                    @Override public void onResults(Bundle results) {
                        ArrayList<String> values = results == null ? null
                                : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        if (values != null && !values.isEmpty()) handleTranscript(values.get(0));
                        consecutiveErrors = 0;
                        scheduleRestart();
                    }

                    @Override public void onPartialResults(Bundle partialResults) {}
                    @Override public void onEvent(int eventType, Bundle params) {}
                });
        // Each round asks for free-form Brazilian Portuguese, at most three hypotheses, no partial
        // results and offline processing preferred.
        Intent intent = new Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, "pt-BR");
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        intent.putExtra(android.speech.RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        try {
            recognizer.startListening(intent);
        } catch (SecurityException ex) {
            stopping = true;
            getSharedPreferences("mike", MODE_PRIVATE).edit()
                    .putBoolean("resident_voice_running", false)
                    .putBoolean("wake_word_enabled", false).apply();
            stopSelf();
        }
    }

    private void scheduleRestart() {
        if (stopping || restartPending) return;
        restartPending = true;
        // Worked delays: 0 or 1 errors give 600 ms, 3 give 1800 ms, and the cap of 8 errors gives
        // 4800 ms, so the 8000 ms limit is never reached with the counter as capped.
        long delay = Math.min(8000L, 600L * Math.max(1, consecutiveErrors));
        handler.postDelayed(() -> {
            // The flag is cleared before the new round so that round can schedule its own restart.
            restartPending = false;
            startListening();
        }, delay);
    }

    /**
     * Used when on-device recognition is missing; it disables the wake word, posts a separate
     * notice and stops the service.
     */
    private void stopForNoLocalSpeech() {
        stopping = true;
        getSharedPreferences("mike", MODE_PRIVATE).edit()
                .putBoolean("resident_voice_running", false)
                .putBoolean("wake_word_enabled", false).apply();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Mike residente pausada")
                .setContentText("Este aparelho não oferece reconhecimento de fala local. "
                        + "Use o assistente oficial ou Falar com a Mike.")
                .setAutoCancel(true);
        // Id 4812 differs from the ongoing foreground notification's 4811, so posting this notice
        // does not replace it.
        if (manager != null) manager.notify(NOTIFICATION_ID + 1, builder.build());
        stopSelf();
    }

    /**
     * A null from MikeWakeWordGate is treated as no wake word, an empty string as the wake word
     * alone, and anything else as a command.
     */
    private void handleTranscript(String transcript) {
        String command = MikeWakeWordGate.commandAfterWakeWord(transcript);
        if (command == null) {
            MikeDiagnosticsLog.info(this, "resident_voice", "wake_not_detected",
                    "transcript_received=true");
            return;
        }
        // Only the command's length is logged, not the transcript or the command text.
        MikeDiagnosticsLog.info(this, "resident_voice", "wake_detected",
                "command_chars=" + command.length());
        Intent activityIntent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (command.isEmpty()) {
            activityIntent.putExtra("mike_wake_only", true);
        } else {
            activityIntent.putExtra("mike_command", command);
        }
        // getMyMemoryState fills in this process's current importance, used below to tell whether
        // the app is in front.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(process);
        // Starting an activity from the background can be refused, and from API 29 it is blocked
        // without an exception while no screen of the app is in front. Speech plus a notification
        // are used instead.
        try {
            // Throwing here routes the not-in-front case into the same fallback as an activity
            // start that fails with an exception.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                throw new IllegalStateException("background activity start blocked");
            }
            startActivity(activityIntent);
        } catch (Exception ex) {
            MikeDiagnosticsLog.warn(this, "resident_voice", "activity_start_denied",
                    "fallback_notification_tts=true");
            announceBackgroundFallback(command.isEmpty());
        }
    }

    /**
     * Speaks a short reply and posts a tap-to-open notification when MainActivity cannot be
     * brought up; the command text itself is not carried into the notification's intent.
     */
    private void announceBackgroundFallback(boolean wakeOnly) {
        String message = wakeOnly
                ? "Sim? Estou ouvindo."
                : "Ouvi seu pedido. Abra a Mike para revisar com segurança.";
        // Speech is skipped when the engine is gone; the rate is reread so a changed setting
        // applies, and QUEUE_FLUSH drops anything still queued.
        if (fallbackTts != null) {
            SharedPreferences prefs = getSharedPreferences("mike", MODE_PRIVATE);
            fallbackTts.setSpeechRate(MikeTtsSettings.rate(prefs));
            fallbackTts.speak(message, TextToSpeech.QUEUE_FLUSH, null, "mike-background-fallback");
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 4814 keeps this PendingIntent apart from the ongoing notification's 4812,
        // and id 4813 keeps this notice apart from 4811 and 4812.
        PendingIntent pending = PendingIntent.getActivity(this, 4814, open, pendingFlags());
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Mike ouviu o chamado")
                .setContentText(wakeOnly
                        ? "Toque para continuar a conversa."
                        : "Toque para revisar o pedido com segurança.")
                .setAutoCancel(true)
                .setContentIntent(pending);
        manager.notify(NOTIFICATION_ID + 2, builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop action lands here: it disables the wake word, stops the service
        // and returns START_NOT_STICKY so the system does not recreate it.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            MikeDiagnosticsLog.info(this, "resident_voice", "stopped_by_user", "notification_action=true");
            stopping = true;
            getSharedPreferences("mike", MODE_PRIVATE).edit()
                    .putBoolean("wake_word_enabled", false)
                    .putBoolean("resident_voice_running", false).apply();
            stopSelf();
            return START_NOT_STICKY;
        }
        // START_STICKY lets the system recreate the service after it is killed while enabled;
        // onCreate then checks the preference again.
        if (!getSharedPreferences("mike", MODE_PRIVATE).getBoolean("wake_word_enabled", false)) {
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Teardown sets stopping and clears queued handler work before releasing the recognizer
        // and TTS; only resident_voice_running is cleared, so wake_word_enabled keeps its value.
        MikeDiagnosticsLog.info(this, "resident_voice", "destroyed", "state_cleared=true");
        stopping = true;
        handler.removeCallbacksAndMessages(null);
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.destroy();
            recognizer = null;
        }
        if (fallbackTts != null) {
            fallbackTts.stop();
            fallbackTts.shutdown();
            fallbackTts = null;
        }
        getSharedPreferences("mike", MODE_PRIVATE).edit()
                .putBoolean("resident_voice_running", false).apply();
        super.onDestroy();
    }

    private int microphoneType() {
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
    }

    /**
     * FLAG_UPDATE_CURRENT refreshes extras of an existing matching PendingIntent, and
     * FLAG_IMMUTABLE stops other apps from filling in the intent. One mutability flag is required
     * when targeting API 31 or later.
     */
    private int pendingFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
