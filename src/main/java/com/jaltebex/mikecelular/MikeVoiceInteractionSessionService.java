/*
 * Supplies the assistant session the system opens for this voice-interaction service. Each session
 * creates a Brazilian Portuguese text-to-speech engine on create and shows a single full-screen
 * text prompt. For each command request it first tries to hand the command to MainActivity, and it
 * picks a keyword-based canned reply only if that start fails. The reply goes back as the
 * "mike_response" bundle entry and is also spoken; speech stops on hide, and the engine shuts down
 * on destroy.
 */
package com.jaltebex.mikecelular;

import android.content.Intent;
import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MikeVoiceInteractionSessionService
        extends VoiceInteractionSessionService {

    @Override
    public VoiceInteractionSession onNewSession(Bundle args) {
        return new MikeSession(this);
    }

    private static final class MikeSession extends VoiceInteractionSession {
        private TextToSpeech tts;

        MikeSession(android.content.Context context) {
            super(context);
        }

        @Override
        public void onCreate() {
            super.onCreate();
            // Language and the saved speech rate are applied only after the engine reports
            // successful initialization.
            tts = new TextToSpeech(getContext(), status -> {
                if (status == TextToSpeech.SUCCESS) {
                    tts.setLanguage(new Locale("pt", "BR"));
                    tts.setSpeechRate(MikeTtsSettings.rate(getContext()
                        .getSharedPreferences("mike", android.content.Context.MODE_PRIVATE)));
                }
            });
        }

        @Override
        public void onShow(Bundle args, int showFlags) {
            super.onShow(args, showFlags);
            TextView view = new TextView(getContext());
            view.setText("Mike Assist\nDiga um pedido seguro ou toque para continuar.");
            // The large-UI preference selects 25sp text instead of 20sp.
            boolean largeUi = getContext()
                .getSharedPreferences("mike", android.content.Context.MODE_PRIVATE)
                .getBoolean("elder_large_ui", false);
            view.setContentDescription("Mike Assist. Diga um pedido seguro ou toque para continuar.");
            view.setTextColor(0xFFFFFFFF);
            view.setTextSize(largeUi ? 25f : 20f);
            view.setGravity(android.view.Gravity.CENTER);
            view.setPadding(32, 32, 32, 32);
            view.setBackgroundColor(0xFF070B16);
            setContentView(view);
        }

        @Override
        public void onRequestCommand(VoiceInteractionSession.CommandRequest request) {
            String command = request == null || request.getCommand() == null ? "" : request.getCommand().trim();
            // A non-empty command that MainActivity accepted gets the hand-off message. An empty
            // command or a failed start falls through to responseFor, where an empty string
            // matches no keyword and gets the generic reply.
            String response = !command.isEmpty() && forwardToMike(command)
                ? "Vou encaminhar seu pedido para a Mike concluir com segurança."
                : responseFor(command);
            Bundle data = new Bundle();
            data.putString("mike_response", response);
            request.sendResult(data);
            speak(response);
        }

        private boolean forwardToMike(String command) {
            try {
                // NEW_TASK is required when starting an activity from a non-activity context.
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity, which receives the
                // command through onNewIntent instead of a new instance being stacked.
                Intent intent = new Intent(getContext(), MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("mike_command", command);
                getContext().startActivity(intent);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }

        private String responseFor(String command) {
            // Checks are case-insensitive substring tests in a fixed order, so "status do timer"
            // gets the status reply because that test comes first.
            String value = command.toLowerCase(Locale.ROOT);
            if (value.contains("hora")) {
                // The time uses the device locale in 24-hour HH:mm form, e.g. "Agora são 14:05."
                return "Agora são " + new SimpleDateFormat("HH:mm", Locale.getDefault())
                    .format(new Date()) + ".";
            }
            if (value.contains("status") || value.contains("bateria")) {
                return "Estou pronta para ajudar. Para dados do aparelho, abra a tela Assist da Mike.";
            }
            if (value.contains("timer") || value.contains("alarme")) {
                return "Vou abrir a Mike para confirmar o timer com segurança.";
            }
            return "Entendi o pedido, mas ainda não há um executor seguro aprovado "
                + "para essa ação. Abra a Mike para revisar as opções.";
        }

        private void speak(String text) {
            if (tts != null) {
                // The rate is re-read before each utterance, so a percent saved later applies
                // without a new session. QUEUE_FLUSH cuts off anything still being spoken.
                tts.setSpeechRate(MikeTtsSettings.rate(getContext()
                    .getSharedPreferences("mike", android.content.Context.MODE_PRIVATE)));
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "mike-assistant-response");
            }
        }

        @Override
        public void onHide() {
            if (tts != null) tts.stop();
            super.onHide();
        }

        @Override
        public void onDestroy() {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
            super.onDestroy();
        }
    }
}
