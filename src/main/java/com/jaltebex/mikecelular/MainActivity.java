/*
 * Builds the whole settings-and-conversation screen in code and turns each typed, spoken or
 * launched request into either a device action or an answered question. Text from the field, the
 * speech recognizer or a launch extra reaches handleCommand, which strips the wake word and
 * normalizes accents. actionFor then maps the text to an action id plus a Bundle of arguments, and
 * runAction sends it to DeviceActionExecutor, showing a confirmation dialog when needed. Text with
 * no action goes to answerQuestion. SharedPreferences holds every setting that refresh and
 * buildScreen read back, while modelLoaded, activeRequestId and lastPercent coordinate model
 * loading, streaming generation, the "Parar" button and progress display.
 */
package com.jaltebex.mikecelular;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's start and only screen. Requests from the command field, "Falar com a Mike", the
 * assistant session and the resident voice become one typed action behind the policy, or are
 * answered by the PC worker, the local model, the knowledge cache, online research or the route's
 * offline reply, in that order.
 */
public class MainActivity extends Activity {
    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult tell apart the
     * speech, import, export and microphone-permission replies.
     */
    private static final int REQUEST_SPEECH = 1;
    private static final int REQUEST_IMPORT = 2;
    private static final int REQUEST_EXPORT = 3;
    private static final int REQUEST_AUDIO = 4;
    /**
     * Matches an optional "+", a digit, at least five digits, spaces, parentheses or hyphens, and
     * a final digit, so the shortest match is seven characters; for example "+55 (11) 98888-7777"
     * matches whole.
     */
    private static final Pattern PHONE = Pattern.compile("\\+?[0-9][0-9 ()-]{5,}[0-9]");
    /**
     * Finds the first run of up to six digits; in "1234567" it takes "123456", so Integer.valueOf
     * never overflows.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d{1,6}");
    /**
     * Hour of one or two digits followed by ":", "h", "hora" or "horas", then optional minutes;
     * "as 7h30" gives 7 and 30, while "7 horas" gives only the hour.
     */
    private static final Pattern TIME = Pattern.compile("(\\d{1,2})\\s*(?::|h|horas?)\\s*(\\d{1,2})?");
    /**
     * Matches a relative delay such as "em 10 minutos", giving 10 and "minuto", because the plural
     * "s" is optional and outside the group.
     */
    private static final Pattern DELAY = Pattern.compile("\\bem (\\d{1,6}) (segundo|minuto|hora)s?");
    /**
     * The whole word "de" or "que" marks where a reminder's own text starts.
     */
    private static final Pattern CONNECTOR = Pattern.compile("\\b(?:de|que)\\b");
    /** Triggers meant as word beginnings; every other trigger matches only a whole word. */
    private static final Set<String> STEMS = new HashSet<>(Arrays.asList("notificac", "pausa", "desativ",
            "ativ", "retom", "configur", "deslig", "apag", "toca", "continua", "lembre"));
    /** Spoken app names and their packages; the executor's allowlist refuses any other name. */
    private static final String[][] APPS = {
            {"whatsapp business", "com.whatsapp.w4b"}, {"whatsapp", "com.whatsapp"},
            {"telegram", "org.telegram.messenger"}, {"youtube", "com.google.android.youtube"},
            {"maps", "com.google.android.apps.maps"}, {"agenda", "com.google.android.calendar"},
            {"configuracoes", "com.android.settings"}, {"spotify", "com.spotify.music"},
            {"alexa", "com.amazon.dee.app"}};

    /**
     * Supplies the risk of each action id and the action list shown under "Agentes e ações".
     */
    private final DeviceActionRegistry registry = new DeviceActionRegistry();
    private final DeviceActionExecutor executor = new DeviceActionExecutor();
    private final PcWorkerClient pcWorker = new PcWorkerClient();
    /**
     * One manager per catalogue model id, created on first use by manager() and closed in
     * onDestroy.
     */
    private final Map<String, LocalModelManager> managers = new HashMap<>();
    private SharedPreferences prefs;
    private LlamaCppRuntimeAdapter runtime;
    private MikeOnlineResearchClient research;
    private MikeKnowledgeStore knowledge;
    private DeviceCapabilityAdvisor.Snapshot snapshot;
    private TextToSpeech tts;
    /**
     * Gates whether answerQuestion uses the local model. It is set only from a load result, and is
     * cleared by "Descarregar" and by cancelling a generation.
     */
    private volatile boolean modelLoaded;
    /**
     * Id of the streaming generation that "Parar" cancels; null when none is running.
     */
    private String activeRequestId;
    /**
     * Last percent shown. -1 means nothing is shown yet, so the first report, even 0%, is
     * displayed.
     */
    private int lastPercent = -1;
    private EditText command;
    private TextView state;
    private TextView reply;
    private TextView modelStatus;
    private TextView notes;
    private TextView diagnostics;
    private Switch resident;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // prefs and snapshot must exist before buildScreen, which reads saved settings, the
        // recommended model and whether each model fits.
        super.onCreate(savedInstanceState);
        MikeDiagnosticsLog.init(this);
        prefs = getSharedPreferences("mike", MODE_PRIVATE);
        runtime = new LlamaCppRuntimeAdapter(this);
        research = new MikeOnlineResearchClient(this);
        knowledge = new MikeKnowledgeStore(this);
        snapshot = DeviceCapabilityAdvisor.inspect(this);
        tts = new TextToSpeech(this, status -> {
            // The engine reports readiness later; tts is checked because onDestroy may already
            // have cleared it.
            if (status == TextToSpeech.SUCCESS && tts != null) tts.setLanguage(new Locale("pt", "BR"));
        });
        // The views must exist before handleIntent writes into the command field and the reply.
        buildScreen();
        // A recreated screen keeps its state; only a new launch carries a request to act on.
        if (savedInstanceState == null) handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent pointing at the newest request, so a later recreation does not read an
        // old one.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permissions, notification access or the resident service may have changed while the
        // screen was hidden.
        refresh();
    }

    @Override
    protected void onDestroy() {
        // Each runtime, client and per-model manager is closed. tts is then set to null so speak
        // and the init callback do nothing afterwards.
        runtime.close();
        research.close();
        for (LocalModelManager manager : managers.values()) manager.close();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        super.onDestroy();
    }

    /**
     * A "mike_command" extra runs as a command and takes precedence over "mike_wake_only", which
     * greets and opens speech input. The reactivation prompt is checked on its own and can follow
     * either.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        String text = intent.getStringExtra("mike_command");
        if (text != null) {
            command.setText(text);
            handleCommand(text);
        } else if (intent.getBooleanExtra("mike_wake_only", false)) {
            answer("Sim? Estou ouvindo.");
            listen();
        }
        if (intent.getBooleanExtra("mike_reactivate_resident", false)) {
            new AlertDialog.Builder(this)
                    .setTitle("Reativar a Mike residente?")
                    .setMessage("O celular reiniciou. Confirme para ligar de novo o microfone residente.")
                    .setPositiveButton("Reativar", (dialog, which) -> {
                        // setChecked(true) on a switch that is already checked fires no listener,
                        // so setResident is called directly in that case; otherwise checking it
                        // fires the listener, which calls setResident.
                        if (resident.isChecked()) setResident(true); else resident.setChecked(true);
                    })
                    .setNegativeButton("Agora não", null)
                    .show();
        }
    }

    /**
     * Runs again whenever "Texto grande" changes, because text sizes are set only when views are
     * created. The previous reply and command text are read from the old views before they are
     * replaced.
     */
    private void buildScreen() {
        CharSequence previousReply = reply == null ? "" : reply.getText();
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(32, 32, 32, 32);

        title(page, "Assist");
        state = text(page, "");

        title(page, "Conversa");
        command = field(page, "Peça algo à Mike", command == null ? "" : command.getText().toString());
        button(page, "Enviar", v -> handleCommand(command.getText().toString()));
        button(page, "Falar com a Mike", v -> listen());
        button(page, "Parar", v -> stopReply());
        reply = text(page, previousReply.toString());

        title(page, "Modelo local");
        // Every catalogue model is listed, even one that does not fit this device. Clicking an
        // option only stores its id, and chosenModel reads that id back.
        RadioGroup models = new RadioGroup(this);
        page.addView(models);
        LocalModelCatalog.Model recommended = LocalModelCatalog.recommended(snapshot);
        for (LocalModelCatalog.Model model : LocalModelCatalog.all()) {
            RadioButton option = new RadioButton(this);
            option.setText(model.label + " — " + model.displaySize() + " — " + model.role + " — "
                    + model.license + (model == recommended ? " (recomendado)" : "")
                    + (snapshot.canLoad(model) ? "" : " (não cabe neste aparelho)"));
            option.setTextSize(size());
            models.addView(option);
            option.setChecked(model == chosenModel());
            option.setOnClickListener(v -> prefs.edit().putString("local_model_id", model.id).apply());
        }
        button(page, "Baixar", v -> {
            modelStatus.setText("Baixando " + chosenModel().label + "…");
            // Progress reports arrive through progress(), and the final outcome through
            // modelResult, which switches to the UI thread itself.
            manager().download(this::progress).thenAccept(this::modelResult);
        });
        button(page, "Importar arquivo", v -> open(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_IMPORT));
        // The verification result arrives off the UI thread, so the label is set through
        // runOnUiThread.
        button(page, "Verificar", v -> manager().verifyAsync().thenAccept(ok -> runOnUiThread(() ->
                modelStatus.setText(ok ? "Modelo verificado: tamanho e SHA-256 conferem."
                        : "Modelo não verificado: arquivo ausente, incompleto ou diferente."))));
        button(page, "Carregar", v -> load());
        button(page, "Descarregar", v -> {
            // Only the flag is cleared here; the per-model managers and their files stay
            // untouched.
            runtime.unload();
            modelLoaded = false;
            modelStatus.setText("Modelo descarregado.");
        });
        modelStatus = text(page, "");

        title(page, "PC");
        EditText address = field(page, "Endereço do PC (ex.: 192.168.0.10:47889)", prefs.getString("pc_address", ""));
        EditText token = field(page, "Token do PC (opcional)", prefs.getString("pc_token", ""));
        button(page, "Salvar PC", v -> savePc(address.getText().toString(), token.getText().toString()));

        title(page, "Notificações");
        preferenceSwitch(page, "Ler notificações", "read_notifications_enabled");
        preferenceSwitch(page, "Ler com a tela bloqueada", "read_notifications_on_lock");
        preferenceSwitch(page, "Ler conteúdo sensível", "read_sensitive_notifications");
        // Goes through runAction like any spoken request, so the executor opens the
        // notification-access page.
        button(page, "Acesso às notificações", v -> runAction("android.notifications.settings", new Bundle(), false));
        button(page, "Fontes", v -> chooseSources());
        toggle(page, "Somente contatos confiáveis", MikeTrustedContacts.enabled(prefs),
                (view, on) -> MikeTrustedContacts.setEnabled(prefs, on));
        EditText contacts = field(page, "Contatos confiáveis (separados por vírgula)", MikeTrustedContacts.get(prefs));
        button(page, "Salvar contatos", v -> {
            MikeTrustedContacts.save(prefs, contacts.getText().toString());
            show("Contatos confiáveis salvos.");
        });

        title(page, "Voz");
        TextView rateLabel = text(page, "Velocidade da fala: " + MikeTtsSettings.percent(prefs) + "%");
        // The bar runs from 0 to 50 and maps to 50–100%, so progress 25 is stored as 75%; the
        // label reads the value back from MikeTtsSettings rather than computing it.
        SeekBar rate = new SeekBar(this);
        rate.setMax(50);
        rate.setProgress(MikeTtsSettings.percent(prefs) - 50);
        rate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                MikeTtsSettings.savePercent(prefs, value + 50);
                rateLabel.setText("Velocidade da fala: " + MikeTtsSettings.percent(prefs) + "%");
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        page.addView(rate);
        // Rebuilding recreates every view at the new size, and refresh fills the rebuilt status
        // views again.
        toggle(page, "Texto grande", prefs.getBoolean("elder_large_ui", false), (view, on) -> {
            prefs.edit().putBoolean("elder_large_ui", on).apply();
            buildScreen();
            refresh();
        });
        // Kept in a field so handleIntent and the permission result can check or uncheck it.
        resident = toggle(page, "Mike residente (palavra “Mike”)", prefs.getBoolean("wake_word_enabled", false),
                (view, on) -> setResident(on));
        // A negative request code starts the settings page without expecting a result back.
        button(page, "Assistente padrão", v -> open(new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS), -1));

        title(page, "Notas e metas");
        notes = text(page, "");
        button(page, "Apagar notas", v -> {
            new MikeNotesStore(this).clear();
            refresh();
        });

        title(page, "Agentes e ações");
        // Lists every route with its goal, then every registered action id with its risk.
        StringBuilder catalogue = new StringBuilder();
        for (MikeAgentRegistry.Route route : MikeAgentRegistry.all()) {
            catalogue.append(route.label).append(": ").append(route.goal).append('\n');
        }
        for (Map.Entry<String, AssistAction.Risk> action : registry.snapshot().entrySet()) {
            catalogue.append(action.getKey()).append(" — ").append(action.getValue()).append('\n');
        }
        text(page, catalogue.toString().trim());

        title(page, "Diagnóstico");
        diagnostics = text(page, "");
        // The chosen document's Uri comes back under REQUEST_EXPORT in onActivityResult.
        button(page, "Exportar", v -> open(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain")
                .putExtra(Intent.EXTRA_TITLE, "mike-diagnostico.txt"), REQUEST_EXPORT));
        button(page, "Limpar", v -> {
            MikeDiagnosticsLog.clear(this);
            refresh();
        });
        button(page, "Apagar pesquisas salvas", v -> {
            knowledge.clear();
            show("Pesquisas salvas apagadas.");
        });

        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
    }

    /** The Assist state, the notes and goals, and the diagnostics status. */
    private void refresh() {
        // Inspected again on every refresh, so the state label and the recommended model follow
        // the device's current condition.
        snapshot = DeviceCapabilityAdvisor.inspect(this);
        // A pause end time in epoch milliseconds; the default 0 is always in the past, so no pause
        // is shown.
        long pausedUntil = prefs.getLong("notification_pause_until", 0L);
        state.setText(snapshot.label() + "\n" + LocalRuntimeCapability.detect(this).summary()
                + "\nAssistente padrão: " + (prefs.getBoolean("voice_role_ready", false) ? "pronto" : "não definido")
                + "\nMike residente: " + (prefs.getBoolean("resident_voice_running", false) ? "ouvindo" : "desligada")
                + "\nLeitura de notificações: "
                + (prefs.getBoolean("read_notifications_enabled", false) ? "ligada" : "desligada")
                + (pausedUntil > System.currentTimeMillis() ? ", pausada até "
                + new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(pausedUntil)) : ""));
        // Rebuilt from the stores each time, so notes and goals added by actions appear once
        // runAction calls refresh.
        StringBuilder list = new StringBuilder("Notas:");
        for (String note : new MikeNotesStore(this).read()) list.append("\n- ").append(note);
        list.append("\nMetas:");
        for (String goal : MikeGoalsStore.list(prefs)) list.append("\n- ").append(goal);
        notes.setText(list);
        diagnostics.setText(MikeDiagnosticsLog.status(this));
    }

    private void handleCommand(String raw) {
        // When the wake-word gate returns a remainder, only that remainder is parsed, so a request
        // holding just the wake word gets the prompt below.
        String text = raw == null ? "" : raw.trim();
        String afterWakeWord = MikeWakeWordGate.commandAfterWakeWord(text);
        if (afterWakeWord != null) text = afterWakeWord;
        if (text.isEmpty()) {
            answer("Diga ou digite um pedido para a Mike.");
            return;
        }
        // plain is the NFC text decomposed, stripped of combining marks and lower-cased, so
        // "Lâmpada" becomes "lampada" and triggers are matched without accents.
        String typed = Normalizer.normalize(text, Normalizer.Form.NFC);
        String plain = Normalizer.normalize(typed, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT);
        Bundle arguments = new Bundle();
        // Arguments are cut from the typed text at the positions found in the plain one.
        String action = actionFor(plain.length() == typed.length() ? typed : plain, plain, arguments);
        // A request with no matching action is answered as a question instead.
        if (action != null) runAction(action, arguments, false);
        else answerQuestion(text);
    }

    /**
     * Maps a request to one typed action of DeviceActionRegistry, filling its arguments; null when
     * none applies. The first rule that matches the plain (accentless, lower-case) text wins.
     */
    private static String actionFor(String text, String plain, Bundle args) {
        // Order decides conflicts. Any word starting with "notificac" goes to the notification
        // branch first, so "desativar notificações" stops reading, "pausar notificações por 30
        // minutos" gives duration_ms 1800000, and a bare "notificações" reads the recent ones.
        String trigger;
        if (first(plain, "notificac") != null) {
            if (first(plain, "pausa") != null) {
                Integer minutes = number(plain);
                // The Integer is unboxed and multiplied by a long, so even 999999 minutes cannot
                // overflow.
                if (minutes != null) args.putLong("duration_ms", minutes * 60000L);
                return "android.notifications.pause";
            }
            if (first(plain, "desativ", "parar de ler") != null) return "android.notifications.stop";
            if (first(plain, "ultima") != null) return "android.notifications.read_last";
            if (first(plain, "acesso", "configur") != null) return "android.notifications.settings";
            // "ativ" needs a word start, so "desativar" never reaches this branch; it was taken
            // above anyway.
            if (first(plain, "retom", "ativ") != null) return "android.notifications.resume";
            return "android.notifications.read_recent";
        }
        if (first(plain, "pare de falar", "parar de falar", "silencio") != null) {
            return "android.notifications.speech.stop";
        }
        if (first(plain, "bateria") != null) return "android.battery.status";
        if (first(plain, "armazenamento", "espaco livre") != null) return "android.storage.status";
        if (first(plain, "estado do aparelho", "status do aparelho", "status do celular") != null) {
            return "android.device.status";
        }
        if (first(plain, "rotina") != null) {
            args.putString("routine", after(text, plain, "rotina"));
            return "android.routine.run";
        }
        if (first(plain, "timer", "temporizador") != null) {
            Integer value = number(plain);
            // "timer de 5 minutos" gives 300 seconds, and any "minuto" substring, plural included,
            // triggers the conversion; otherwise the first number counts as seconds. With no
            // number, no duration is passed.
            if (value != null) args.putInt("seconds", plain.contains("minuto") ? value * 60 : value);
            return "android.timer.create";
        }
        if (first(plain, "alarme", "despertador") != null) {
            // Searched in plain; "alarme para 6:45" gives hour 6 and minute 45. With no time
            // match, no hour or minute argument is passed.
            Matcher time = TIME.matcher(plain);
            if (time.find()) {
                args.putInt("hour", Integer.parseInt(time.group(1)));
                if (time.group(2) != null) args.putInt("minute", Integer.parseInt(time.group(2)));
            }
            return "android.alarm.create";
        }
        if (first(plain, "lembre") != null) {
            Matcher delay = DELAY.matcher(plain);
            // words and rest are trimmed at the same indices, which is valid only because text and
            // plain have equal length here.
            String words = text;
            String rest = plain;
            // "lembre-me em 10 minutos de tomar o remédio" gives delay_ms 600000. The delay phrase
            // is cut from both strings, the first "de" after "lembre" is found, and "tomar o
            // remédio" becomes the text.
            if (delay.find()) {
                long unit = "segundo".equals(delay.group(2)) ? 1000L
                        : "minuto".equals(delay.group(2)) ? 60000L : 3600000L;
                args.putLong("delay_ms", Long.parseLong(delay.group(1)) * unit);
                words = text.substring(0, delay.start()) + text.substring(delay.end());
                rest = plain.substring(0, delay.start()) + plain.substring(delay.end());
            }
            Matcher start = CONNECTOR.matcher(rest);
            // The connector is searched for from where "lembre" begins, so a "de" or "que" before
            // the trigger is ignored. With no connector, no text argument is passed.
            if (start.find(wordAt(rest, "lembre"))) args.putString("text", words.substring(start.end()).trim());
            return "android.reminder.create";
        }
        // The matched trigger is kept so that after() cuts at that exact word. "nota" is not a
        // stem, so "notas" does not match.
        if ((trigger = first(plain, "anote", "anotar", "nota")) != null) {
            args.putString("text", after(text, plain, trigger));
            return "android.note.create";
        }
        if (first(plain, "meta") != null) {
            args.putString("text", after(text, plain, "meta"));
            return "android.goal.create";
        }
        if ((trigger = first(plain, "evento", "compromisso")) != null) {
            args.putString("title", after(text, plain, trigger));
            return "android.calendar.event.create";
        }
        if (first(plain, "lanterna") != null) {
            // Only an off word turns the light off: "desligue a lanterna" gives false, and any
            // other phrasing gives true.
            args.putBoolean("enabled", first(plain, "deslig", "apag") == null);
            return "android.flashlight.toggle";
        }
        if (first(plain, "camera", "foto") != null) return "android.camera.open";
        if (first(plain, "contatos") != null) return "android.contacts.open";
        if (first(plain, "volume") != null) {
            Integer level = number(plain);
            // Without a number, the volume settings open instead of a level being set.
            if (level == null) return "android.volume.settings";
            args.putInt("level", level);
            return "android.volume.set";
        }
        if (first(plain, "wi-fi", "wifi") != null) return "android.wifi.settings";
        if (first(plain, "bluetooth") != null) return "android.bluetooth.settings";
        if (first(plain, "brilho") != null) return "android.display.settings";
        if (first(plain, "acessibilidade") != null) return "android.accessibility.settings";
        if (first(plain, "musica") != null) {
            // Checked in this order, so a request naming both "próxima" and "pausa" skips forward.
            // "pausa" and "toca" are stems, so "pausar" and "tocar" match too.
            String control = first(plain, "proxima") != null ? "next"
                    : first(plain, "anterior") != null ? "previous"
                    : first(plain, "pausa", "toca", "continua") != null ? "play_pause" : null;
            if (control == null) return "android.media.open";
            args.putString("command", control);
            return "android.media.control";
        }
        if (first(plain, "casa conectada", "home assistant", "google home") != null) {
            // "google" anywhere in the text picks Google Home; every other trigger falls back to
            // Home Assistant.
            args.putString("provider", plain.contains("google") ? "google_home" : "home_assistant");
            return "android.home.open";
        }
        if (first(plain, "mapa", "navegar", "rota") != null) {
            // "rota para a praia" cuts after "para" and drops the leading article, giving "praia";
            // without "para", the cut is after "ate" (the accentless "até").
            args.putString("destination", after(text, plain, first(plain, "para") != null ? "para" : "ate"));
            return "android.map.open";
        }
        if (first(plain, "ligar para", "ligue para") != null) {
            // Searched in the typed text; when no number is found, an empty phone is passed.
            Matcher phone = PHONE.matcher(text);
            args.putString("phone", phone.find() ? phone.group().trim() : "");
            return "android.call.prepare";
        }
        if (first(plain, "mensagem para", "enviar mensagem", "sms") != null) {
            Matcher phone = PHONE.matcher(text);
            if (phone.find()) {
                args.putString("phone", phone.group().trim());
                // Everything after the number is the body, so "mensagem para 11 98888-7777 chego
                // já" sends "chego já". Without a number, neither argument is set.
                args.putString("body", text.substring(phone.end()).trim());
            }
            return "android.message.prepare";
        }
        if ((trigger = first(plain, "pesquise", "pesquisar", "busque", "buscar")) != null) {
            args.putString("query", after(text, plain, trigger));
            return "android.web.search";
        }
        if (first(plain, "senha do celular", "bloqueio de tela", "desbloqueio") != null) {
            return "android.security.change";
        }
        // With nothing after the verb, null lets the text be answered as a question.
        if ((trigger = first(plain, "abra", "abre", "abrir")) != null) {
            String name = after(text, plain, trigger);
            if (name.isEmpty()) return null;
            // A substring search of the whole request in list order, so "whatsapp business" is
            // found before "whatsapp". An unlisted name is passed on as spoken.
            for (String[] app : APPS) {
                if (plain.contains(app[0])) {
                    name = app[1];
                    break;
                }
            }
            args.putString("package", name);
            return "android.app.open";
        }
        return null;
    }

    /** The first term that the plain text holds as a word of its own, or null. */
    private static String first(String plain, String... terms) {
        // Returns the first term in argument order, not the earliest one in the text; "anotar
        // nota" with ("anote", "anotar", "nota") gives "anotar".
        for (String term : terms) if (wordAt(plain, term) >= 0) return term;
        return null;
    }

    /** Where the term stands as a whole word of the plain text (a stem: at a word's start), or -1. */
    private static int wordAt(String plain, String term) {
        // No letter or digit may come right before the term, and for non-stems none may come right
        // after. "desativar" therefore has no "ativ", and "notas" has no "nota". Pattern.quote
        // keeps "wi-fi" literal.
        Matcher word = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(term)
                + (STEMS.contains(term) ? "" : "(?![\\p{L}\\p{N}])")).matcher(plain);
        return word.find() ? word.start() : -1;
    }

    /**
     * The first number anywhere in the text, which is why "volume 8" gives 8 but a stray earlier
     * number would win; returns null when there are no digits.
     */
    private static Integer number(String plain) {
        Matcher digits = NUMBER.matcher(plain);
        return digits.find() ? Integer.valueOf(digits.group()) : null;
    }

    /**
     * The typed words after the trigger's word: after ":" when there is one,
     * otherwise without a leading "de", "que", "é" or article.
     */
    private static String after(String text, String plain, String trigger) {
        // The index comes from plain but cuts text, so both must be the same length, as
        // handleCommand ensures.
        int index = wordAt(plain, trigger);
        if (index < 0) return "";
        String rest = text.substring(index + trigger.length());
        int colon = rest.indexOf(':');
        if (colon >= 0) return rest.substring(colon + 1).trim();
        // Only one leading word is dropped: "pesquise o preço do café" gives "preço do café", and
        // "pesquise: clima hoje" gives "clima hoje".
        return rest.trim().replaceFirst("(?iu)^(de|do|da|que|é|o|a)\\s+", "");
    }

    private void runAction(String id, Bundle arguments, boolean confirmed) {
        // The risk comes from the registry, so an id it does not know is still executed under
        // whatever risk riskOf returns.
        AssistAction action = new AssistAction(id, "1", registry.riskOf(id), id);
        DeviceActionExecutor.ActionResult result =
                executor.execute(this, action, arguments, confirmed, unlocked());
        // The confirmed flag stops a confirmed rerun from opening a second dialog. Confirming
        // reruns the same id and arguments with confirmed true.
        if ("awaiting_confirmation".equals(result.state) && !confirmed) {
            new AlertDialog.Builder(this)
                    .setTitle("Confirmar ação")
                    .setMessage(id + " (risco " + action.risk + ")\n" + result.message)
                    .setPositiveButton("Confirmar", (dialog, which) -> runAction(id, arguments, true))
                    .setNegativeButton("Cancelar", (dialog, which) -> answer("Cancelado; nada foi feito."))
                    .show();
            return;
        }
        String message = result.message;
        // For a ready state, the executor's message is replaced by the remembered notifications:
        // the last one for read_last, otherwise the recent ones joined.
        if ("ready".equals(result.state)) {
            message = "android.notifications.read_last".equals(id)
                    ? MikeNotificationMemory.last() : MikeNotificationMemory.recentJoined();
        }
        answer(message);
        // Actions can change pauses, notes, goals or notification settings, so the status views
        // are reloaded.
        refresh();
    }

    /** No keyguard service counts as unlocked, as in MikeNotificationListenerService. */
    private boolean unlocked() {
        KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        return keyguard == null || !keyguard.isKeyguardLocked();
    }

    private void answerQuestion(String text) {
        // Tries, in turn, the PC, the loaded model, a saved answer, online research and the
        // route's offline reply, stopping at the first that applies.
        MikeAgentRegistry.Route route = MikeAgentRegistry.route(text);
        String address = prefs.getString("pc_address", "");
        // The PC is asked only when the route is "pc-connect" and an address is saved, so savePc
        // storing an empty address turns it off.
        if ("pc-connect".equals(route.id) && !address.isEmpty()) {
            show("Perguntando ao PC…");
            pcWorker.ask(address, text, prefs.getString("pc_token", "")).thenAccept(result -> runOnUiThread(() ->
                    answer(result.ok ? result.answer + "\nOrigem: " + result.origin
                            + (result.sources.isEmpty() ? "" : "\nFontes:\n" + result.sources) : result.error)));
            return;
        }
        if (modelLoaded) {
            String requestId = UUID.randomUUID().toString();
            // Clears the reply so that streamed tokens are appended to an empty view and nothing
            // is spoken yet.
            show("");
            CompletableFuture<LocalInferenceRuntime.GenerationResult> generation = runtime.generate(
                    new LocalInferenceRuntime.GenerationRequest(requestId, route.promptFor(text), snapshot.tokenBudget),
                    token -> runOnUiThread(() -> reply.append(token)));
            // The adapter refuses at once while another generation runs; that one keeps the id "Parar" cancels.
            if (!generation.isDone()) activeRequestId = requestId;
            generation.thenAccept(result -> runOnUiThread(() -> {
                // The id is cleared only if it still belongs to this request, so a cancelled or
                // newer request's id is left alone.
                if (requestId.equals(activeRequestId)) activeRequestId = null;
                // The whole streamed text is spoken once, after generation ends.
                if (result.ok) speak(reply.getText().toString());
                else reply.append("\n" + result.error);
            }));
            return;
        }
        // A cached related answer is used before going online, along with its footer.
        MikeKnowledgeStore.Entry saved = knowledge.findRelated(text);
        if (saved != null) {
            answer(saved.answer + "\n" + saved.footer());
            return;
        }
        if (research.hasInternet()) {
            show("Pesquisando…");
            research.search(text).thenAccept(result -> runOnUiThread(() -> {
                if (result.ok) {
                    // A successful search is saved, so later related questions are answered from
                    // the store without a network call.
                    MikeKnowledgeStore.Entry entry = result.toEntry(text);
                    knowledge.save(entry);
                    answer(result.answer + "\n" + entry.footer());
                } else {
                    answer(result.error + "\n" + route.offlineFallback);
                }
            }));
            return;
        }
        answer(route.label + ": " + route.offlineFallback);
    }

    /**
     * Cancels the running generation if there is one and always silences speech.
     */
    private void stopReply() {
        if (activeRequestId != null) {
            runtime.cancel(activeRequestId);
            activeRequestId = null;
            // Cancelling discards the engine; the model has to be loaded again.
            modelLoaded = false;
            modelStatus.setText("Geração cancelada; carregue o modelo de novo.");
        }
        if (tts != null) tts.stop();
    }

    /**
     * Asks for free-form Brazilian Portuguese, preferring offline recognition; the text returns
     * under REQUEST_SPEECH.
     */
    private void listen() {
        open(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR")
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true), REQUEST_SPEECH);
    }

    private void open(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException error) {
            // Catches devices with no app for the intent, such as no speech recognizer or document
            // picker.
            show("Nenhum app deste aparelho atende a este pedido.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or recognizer, or one without data, changes nothing.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == REQUEST_SPEECH) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results == null || results.isEmpty()) return;
            // The first result is the recognizer's best guess; it is shown and run like a typed
            // command.
            command.setText(results.get(0));
            handleCommand(results.get(0));
        } else if (requestCode == REQUEST_IMPORT) {
            modelStatus.setText("Importando " + chosenModel().label + "…");
            // Imports into the manager of the model selected at the moment the file comes back.
            manager().importModel(data.getData(), this::progress).thenAccept(this::modelResult);
        } else if (requestCode == REQUEST_EXPORT) {
            try {
                MikeDiagnosticsLog.export(this, data.getData());
                show("Diagnóstico exportado.");
            } catch (IOException error) {
                show("Falha ao exportar o diagnóstico: " + error.getMessage());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the microphone request leads here.
        if (requestCode != REQUEST_AUDIO) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Runs setResident again, which now passes the permission check and starts the
            // service.
            setResident(true);
        } else {
            // Unchecking fires the switch listener, which calls setResident(false), storing false
            // and stopping the service.
            resident.setChecked(false);
            show("Sem a permissão do microfone a Mike residente fica desligada.");
        }
    }

    private void setResident(boolean on) {
        // Without the microphone permission, nothing is stored yet; the switch stays on until the
        // permission result arrives.
        if (on && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO);
            return;
        }
        prefs.edit().putBoolean("wake_word_enabled", on).apply();
        Intent service = new Intent(this, MikeResidentVoiceService.class);
        // Android 8 and later need startForegroundService for a service started in this way.
        if (!on) stopService(service);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service);
        else startService(service);
        refresh();
    }

    private void chooseSources() {
        // The dialog changes this array in place; it is saved only on "Salvar", and "Cancelar"
        // discards it.
        boolean[] checked = MikeNotificationSources.checked(prefs);
        new AlertDialog.Builder(this)
                .setTitle("Fontes de notificação")
                .setMultiChoiceItems(MikeNotificationSources.LABELS, checked,
                        (dialog, which, on) -> checked[which] = on)
                .setPositiveButton("Salvar", (dialog, which) -> MikeNotificationSources.save(prefs, checked))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void savePc(String address, String token) {
        // A blank address stores "" to turn off the PC; a null from the policy means refused, and
        // nothing is saved.
        String normalized = address.trim().isEmpty() ? "" : MikePrivateAddressPolicy.normalize(address);
        if (normalized == null) {
            show("Endereço PC não permitido.");
            return;
        }
        prefs.edit().putString("pc_address", normalized).putString("pc_token", token.trim()).apply();
        show(normalized.isEmpty() ? "PC desligado." : "PC salvo: " + normalized);
    }

    /** The chosen catalogue model; the recommended one until the user picks another. */
    private LocalModelCatalog.Model chosenModel() {
        String id = prefs.getString("local_model_id", null);
        return id == null ? LocalModelCatalog.recommended(snapshot) : LocalModelCatalog.byId(id);
    }

    private LocalModelManager manager() {
        LocalModelCatalog.Model model = chosenModel();
        // Switching models keeps a separate manager per id, so each model's download or import
        // runs on its own manager.
        return managers.computeIfAbsent(model.id, id -> new LocalModelManager(this, model));
    }

    private void load() {
        LocalModelCatalog.Model model = chosenModel();
        modelStatus.setText("Carregando " + model.label + "…");
        // The descriptor carries the model's file path, the "gguf" format, the expected hash, its
        // size and its minimum RAM converted from megabytes to bytes.
        runtime.load(new LocalInferenceRuntime.ModelDescriptor(manager().modelFile().getAbsolutePath(), "gguf",
                        model.sha256, model.sizeBytes, model.minimumRamMb * 1024 * 1024))
                .thenAccept(result -> runOnUiThread(() -> {
                    // Only a successful result enables local answers in answerQuestion.
                    modelLoaded = result.ok;
                    modelStatus.setText(result.ok ? "Modelo carregado: " + model.label
                            : "Modelo não carregado: " + result.error);
                }));
    }

    /** Called on the manager's thread; the screen is updated once per percent. */
    private void progress(long done, long total) {
        // Math.max keeps an unknown total of 0 from dividing by zero; 52428800 of 104857600 bytes
        // gives 50%.
        int percent = (int) (100L * done / Math.max(1L, total));
        // Skipping repeats keeps a large transfer from posting one UI update per chunk.
        if (percent == lastPercent) return;
        lastPercent = percent;
        runOnUiThread(() -> modelStatus.setText("Progresso: " + percent + "% (" + done + " de " + total + " bytes)"));
    }

    private void modelResult(LocalModelManager.Result result) {
        runOnUiThread(() -> {
            // Reset so the next download or import shows its progress from 0%.
            lastPercent = -1;
            modelStatus.setText(result.ok ? "Modelo verificado e ativo: " + result.file.getName()
                    : "Falha no modelo: " + result.error);
        });
    }

    private void show(String text) {
        reply.setText(text);
    }

    /**
     * show only writes the reply; answer also speaks it.
     */
    private void answer(String text) {
        show(text);
        speak(text);
    }

    private void speak(String text) {
        // Empty text is skipped, such as the cleared reply before streaming.
        if (tts == null || text.isEmpty()) return;
        // The rate is read on every call, so a slider change applies to the next reply.
        tts.setSpeechRate(MikeTtsSettings.rate(prefs));
        // QUEUE_FLUSH drops any reply still being spoken.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "mike-reply");
    }

    private float size() {
        // TextView.setTextSize(float) takes scaled pixels, so these sizes also follow the system
        // font scale.
        return prefs.getBoolean("elder_large_ui", false) ? 25f : 20f;
    }

    private TextView text(LinearLayout page, String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size());
        page.addView(view);
        return view;
    }

    private void title(LinearLayout page, String value) {
        text(page, value).setTypeface(Typeface.DEFAULT_BOLD);
    }

    private void button(LinearLayout page, String label, View.OnClickListener action) {
        Button view = new Button(this);
        view.setText(label);
        view.setTextSize(size());
        view.setOnClickListener(action);
        page.addView(view);
    }

    private EditText field(LinearLayout page, String hint, String value) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setText(value);
        view.setTextSize(size());
        page.addView(view);
        return view;
    }

    private Switch toggle(LinearLayout page, String label, boolean checked,
            CompoundButton.OnCheckedChangeListener listener) {
        Switch view = new Switch(this);
        view.setText(label);
        view.setTextSize(size());
        // Set before the listener is attached, so restoring the saved state does not fire it.
        view.setChecked(checked);
        view.setOnCheckedChangeListener(listener);
        page.addView(view);
        return view;
    }

    private void preferenceSwitch(LinearLayout page, String label, String key) {
        // Stores the flag under its key right away and refreshes the state text that shows it.
        toggle(page, label, prefs.getBoolean(key, false), (view, on) -> {
            prefs.edit().putBoolean(key, on).apply();
            refresh();
        });
    }
}
