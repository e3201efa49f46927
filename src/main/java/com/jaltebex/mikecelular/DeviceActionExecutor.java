/*
 * Carries out a requested assist action on the device. Each call is logged and checked by the
 * policy engine, then dispatched by exact action id. A branch either finishes the work itself and
 * returns, or builds an Intent that the shared tail at the end resolves and starts. Routines reuse
 * this path by calling execute once per step with the caller's confirmation flags, so the policy
 * checks every step on its own. Outcomes come back as a state string plus a user-facing message
 * rather than as exceptions.
 */
package com.jaltebex.mikecelular;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;

import java.util.List;
import java.util.Locale;

/** Executes whitelisted actions only after registry and policy checks. */
public final class DeviceActionExecutor {
    /**
     * The policy below is built on this same registry instance, so the risk lookups in
     * executeRoutine and the policy checks agree.
     */
    private final DeviceActionRegistry registry = new DeviceActionRegistry();
    private final AssistPolicyEngine policy = new AssistPolicyEngine(registry);

    /**
     * Gate order: null check, request log, policy decision, then routine dispatch, then the per-id
     * branch. A branch that sets intent and does not return falls through to the shared
     * resolve-and-start tail. Any other branch returns its own result.
     */
    public ActionResult execute(Activity activity, AssistAction action, Bundle arguments,
            boolean explicitConfirmation, boolean locallySafe) {
        // This returns before logging, because the log line reads action.id.
        if (activity == null || action == null) return new ActionResult("failed", "A\u00e7\u00e3o ausente.");
        MikeDiagnosticsLog.info(activity, "action", "requested",
                "id=" + action.id + ",risk=" + action.risk
                        + ",confirmed=" + explicitConfirmation + ",unlocked=" + locallySafe);
        // A BLOCKED or NEEDS_CONFIRMATION decision returns before any branch runs, so nothing on
        // the device changes until policy allows it.
        AssistPolicyEngine.Decision decision = policy.evaluate(action, explicitConfirmation, locallySafe);
        if (decision == AssistPolicyEngine.Decision.BLOCKED) {
            MikeDiagnosticsLog.warn(activity, "action", "blocked", "id=" + action.id + ",policy=blocked");
            return new ActionResult("blocked", "A\u00e7\u00e3o bloqueada pela pol\u00edtica.");
        }
        if (decision == AssistPolicyEngine.Decision.NEEDS_CONFIRMATION) {
            MikeDiagnosticsLog.info(activity, "action", "confirmation_required", "id=" + action.id);
            return new ActionResult("awaiting_confirmation", "Confirma\u00e7\u00e3o expl\u00edcita necess\u00e1ria.");
        }
        if ("android.routine.run".equals(action.id)) {
            // Routines run by recursive calls to execute, so each step passes through policy again
            // with the same flags.
            String routine = arguments == null ? "" : arguments.getString("routine", "");
            return executeRoutine(activity, routine, explicitConfirmation, locallySafe);
        }
        Intent intent = null;
        if ("android.timer.create".equals(action.id)) {
            // The default is 60 seconds, and values below 1 are raised to 1. For example,
            // seconds=-5 becomes 1 and seconds=90 stays 90.
            int seconds = arguments == null ? 60 : Math.max(1, arguments.getInt("seconds", 60));
            intent = new Intent(AlarmClock.ACTION_SET_TIMER);
            intent.putExtra(AlarmClock.EXTRA_LENGTH, seconds);
            intent.putExtra(AlarmClock.EXTRA_MESSAGE, "Timer criado pela Mike");
        } else if ("android.app.open".equals(action.id)) {
            String packageName = arguments == null ? "" : arguments.getString("package", "").trim();
            // Only packages in isAllowedAppPackage may be launched. An empty or unknown name is
            // blocked before the package manager is queried.
            if (!isAllowedAppPackage(packageName)) {
                return new ActionResult("blocked", "Aplicativo fora da allowlist da Mike.");
            }
            // getLaunchIntentForPackage returns null when the package is missing or has no
            // launcher activity. That case is reported here, before the tail would call
            // resolveActivity on a null intent.
            intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                return new ActionResult("failed", "Aplicativo n\u00e3o instalado ou sem tela de abertura.");
            }
        } else if ("android.note.create".equals(action.id)) {
            String text = arguments == null ? "" : arguments.getString("text", "").trim();
            if (text.isEmpty()) return new ActionResult("failed", "Nota vazia.");
            new MikeNotesStore(activity).add(text);
            return new ActionResult("saved", "Anota\u00e7\u00e3o salva localmente neste aparelho.");
        } else if ("android.goal.create".equals(action.id)) {
            String goal = arguments == null
                    ? "" : arguments.getString("text", "").trim();
            if (goal.isEmpty()) {
                return new ActionResult("failed", "Meta vazia.");
            }
            // The store's boolean return decides the message. A false result is reported as a
            // length or count limit, as the failure text says.
            boolean saved = MikeGoalsStore.add(
                    activity.getSharedPreferences("mike", Context.MODE_PRIVATE), goal);
            return saved ? new ActionResult(
                    "saved", "Meta salva somente neste aparelho.")
                    : new ActionResult(
                            "failed",
                            "N\u00e3o foi poss\u00edvel salvar; use uma meta curta e "
                                    + "mantenha at\u00e9 20 metas locais.");
        } else if ("android.reminder.create".equals(action.id)) {
            String text = arguments == null
                    ? "" : arguments.getString("text", "").trim();
            long delay = arguments == null
                    ? 0L : arguments.getLong("delay_ms", 0L);
            // Text must be non-empty and the delay at least one second. For example, delay_ms=500
            // is rejected and delay_ms=60000 fires about one minute after scheduling.
            if (text.isEmpty() || delay < 1000L) {
                return new ActionResult("failed", "Lembrete ou prazo inv\u00e1lido.");
            }
            AlarmManager alarmManager =
                    (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            Intent alarm = new Intent(activity, MikeReminderReceiver.class)
                    .putExtra("text", text);
            // The request code is the current time masked to a non-negative int. Reminders created
            // in different milliseconds get different PendingIntents instead of replacing each
            // other under FLAG_UPDATE_CURRENT. FLAG_IMMUTABLE keeps the text extra fixed once it
            // is handed to the system.
            PendingIntent pending = PendingIntent.getBroadcast(activity,
                    (int) (System.currentTimeMillis() & 0x7fffffffL), alarm,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (alarmManager == null) {
                return new ActionResult("failed", "AlarmManager indispon\u00edvel.");
            }
            // RTC_WAKEUP uses wall-clock time and wakes the device. setAndAllowWhileIdle lets the
            // alarm fire during idle modes. This branch schedules directly and never reaches the
            // intent tail.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + delay, pending);
            return new ActionResult(
                    "scheduled",
                    "Lembrete agendado neste aparelho. Verifique a permiss\u00e3o de notifica\u00e7\u00f5es.");
        } else if ("android.alarm.create".equals(action.id)) {
            intent = new Intent(AlarmClock.ACTION_SET_ALARM);
            // The hour is clamped to 0..23 and the minute to 0..59. For example, hour=25 becomes
            // 23 and minute=-3 becomes 0. With no arguments the alarm is 08:00.
            intent.putExtra(AlarmClock.EXTRA_HOUR,
                    arguments == null ? 8 : Math.max(0, Math.min(23, arguments.getInt("hour", 8))));
            intent.putExtra(AlarmClock.EXTRA_MINUTES,
                    arguments == null ? 0 : Math.max(0, Math.min(59, arguments.getInt("minute", 0))));
            intent.putExtra(AlarmClock.EXTRA_MESSAGE,
                    arguments == null ? "Alarme criado pela Mike" : arguments.getString("message", "Alarme criado pela Mike"));
        } else if ("android.calendar.event.create".equals(action.id)) {
            String title = arguments == null ? "" : arguments.getString("title", "").trim();
            if (title.isEmpty()) return new ActionResult("failed", "T\u00edtulo do evento vazio.");
            intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
            intent.putExtra(CalendarContract.Events.TITLE, title);
            // Begin and end times are added only when their keys are present. Without them, the
            // calendar app chooses its own defaults.
            if (arguments != null && arguments.containsKey("begin_ms")) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, arguments.getLong("begin_ms"));
            }
            if (arguments != null && arguments.containsKey("end_ms")) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, arguments.getLong("end_ms"));
            }
        } else if ("android.camera.open".equals(action.id)) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else if ("android.contacts.open".equals(action.id)) {
            intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
        } else if ("android.volume.settings".equals(action.id)) {
            intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
        } else if ("android.wifi.settings".equals(action.id)) {
            intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        } else if ("android.bluetooth.settings".equals(action.id)) {
            intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        } else if ("android.display.settings".equals(action.id)) {
            intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
        } else if ("android.accessibility.settings".equals(action.id)) {
            intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        } else if ("android.volume.set".equals(action.id)) {
            AudioManager audio =
                    (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (audio == null) {
                return new ActionResult("failed", "Controle de \u00e1udio indispon\u00edvel.");
            }
            // The requested level is clamped to the stream's own range, which differs between
            // devices. Math.max(1, maximum) keeps the percentage from dividing by zero. For
            // example, maximum=15 and level=10 gives 10*100/15 = 66.7, reported as 67%.
            int maximum = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            int requested = arguments == null
                    ? currentVolume : arguments.getInt("level", currentVolume);
            requested = Math.max(0, Math.min(maximum, requested));
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, requested, 0);
            return new ActionResult("executed", "Volume de m\u00eddia ajustado para "
                    + Math.round(requested * 100f / Math.max(1, maximum)) + "%.");
        } else if ("android.web.search".equals(action.id)) {
            String query = arguments == null ? "" : arguments.getString("query", "").trim();
            if (query.isEmpty()) return new ActionResult("failed", "Consulta vazia.");
            intent = new Intent(Intent.ACTION_WEB_SEARCH);
            intent.putExtra(SearchManager.QUERY, query);
        } else if ("android.media.open".equals(action.id)) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC);
        } else if ("android.home.open".equals(action.id)) {
            // The provider is trimmed and lowercased with Locale.ROOT, so the match does not
            // depend on the device language. Each accepted spelling maps to one fixed package, and
            // any other value is blocked.
            String provider = arguments == null
                    ? "home_assistant"
                    : arguments.getString("provider", "home_assistant").trim().toLowerCase(Locale.ROOT);
            String packageName;
            if ("home_assistant".equals(provider) || "homeassistant".equals(provider)) {
                packageName = "io.homeassistant.companion.android";
            } else if ("google_home".equals(provider) || "googlehome".equals(provider)) {
                packageName = "com.google.android.apps.chromecast.app";
            } else {
                return new ActionResult("blocked", "Provedor de casa conectada n\u00e3o permitido.");
            }
            intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) return new ActionResult("failed", "O aplicativo autorizado de casa conectada n\u00e3o est\u00e1 instalado.");
        } else if ("android.media.control".equals(action.id)) {
            // Play, pause and play_pause all map to the single toggle key, so "pause" while paused
            // resumes playback.
            String command = arguments == null
                    ? "play_pause" : arguments.getString("command", "play_pause").trim().toLowerCase(Locale.ROOT);
            int keyCode;
            if ("play".equals(command) || "pause".equals(command) || "play_pause".equals(command)) {
                keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
            } else if ("next".equals(command)) {
                keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
            } else if ("previous".equals(command) || "prev".equals(command)) {
                keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
            } else {
                return new ActionResult("failed", "Comando de m\u00eddia n\u00e3o permitido.");
            }
            AudioManager audio =
                    (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (audio == null) {
                return new ActionResult("failed", "Controle de m\u00eddia indispon\u00edvel.");
            }
            // A DOWN event followed by an UP event forms one full key press. The event goes to
            // whichever player currently holds the media session.
            audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            return new ActionResult("executed", "Comando de m\u00eddia enviado ao reprodutor ativo.");
        } else if ("android.flashlight.toggle".equals(action.id)) {
            // Torch control through the camera service is done only after the CAMERA permission
            // check passes.
            if (activity.checkSelfPermission(
                    android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                return new ActionResult("failed", "Conceda a permiss\u00e3o da c\u00e2mera para controlar a lanterna.");
            }
            // The state is taken from the "enabled" argument, which defaults to true when the
            // bundle lacks the key.
            boolean enabled = arguments != null && arguments.getBoolean("enabled", true);
            try {
                CameraManager cameraManager =
                        (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
                String cameraId = null;
                // The first camera that reports FLASH_INFO_AVAILABLE as TRUE is used. A null
                // characteristic counts as no flash.
                for (String candidate : cameraManager.getCameraIdList()) {
                    CameraCharacteristics characteristics =
                            cameraManager.getCameraCharacteristics(candidate);
                    Boolean hasFlash = characteristics.get(
                            CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if (Boolean.TRUE.equals(hasFlash)) {
                        cameraId = candidate;
                        break;
                    }
                }
                if (cameraId == null) return new ActionResult("failed", "Este aparelho n\u00e3o informou uma lanterna control\u00e1vel.");
                cameraManager.setTorchMode(cameraId, enabled);
                return new ActionResult("executed", enabled ? "Lanterna ligada neste celular." : "Lanterna desligada neste celular.");
            } catch (Exception e) {
                return new ActionResult("failed", "N\u00e3o foi poss\u00edvel controlar a lanterna: " + e.getMessage());
            }
        } else if ("android.map.open".equals(action.id)) {
            String destination = arguments == null ? "" : arguments.getString("destination", "").trim();
            if (destination.isEmpty()) return new ActionResult("failed", "Destino vazio.");
            // The geo:0,0 form with a q parameter asks the maps app to search the encoded
            // destination text rather than to show fixed coordinates.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(destination)));
        } else if ("android.call.prepare".equals(action.id)) {
            String phone = arguments == null ? "" : arguments.getString("phone", "").trim();
            // The number needs an optional plus sign, a leading digit, then at least six more
            // digits, spaces, parentheses or hyphens. For example, "+55 11 99999-0000" passes and
            // "12345" fails. ACTION_DIAL only fills the dialer, so the user still places the call.
            if (!phone.matches("\\+?[0-9][0-9 ()-]{6,}")) return new ActionResult("failed", "N\u00famero de telefone inv\u00e1lido.");
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone)));
        } else if ("android.message.prepare".equals(action.id)) {
            String phone = arguments == null ? "" : arguments.getString("phone", "").trim();
            // This is the same pattern as call.prepare. When arguments is null, the empty phone
            // fails here, so the getString for the body below runs only with a bundle.
            if (!phone.matches("\\+?[0-9][0-9 ()-]{6,}")) return new ActionResult("failed", "N\u00famero do destinat\u00e1rio inv\u00e1lido.");
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(phone)));
            intent.putExtra("sms_body", arguments.getString("body", ""));
        } else if ("android.battery.status".equals(action.id)) {
            BatteryManager batteryManager =
                    (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
            if (batteryManager == null) return new ActionResult("failed", "Bateria indispon\u00edvel.");
            // A negative capacity value is treated as unavailable, and the user gets a message
            // instead of a negative percentage.
            int percent = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            return new ActionResult("verified", percent >= 0
                    ? "Bateria do celular: " + percent + "%." : "N\u00e3o foi poss\u00edvel consultar a bateria.");
        } else if ("android.storage.status".equals(action.id)) {
            StatFs stats = new StatFs(android.os.Environment.getDataDirectory().getPath());
            // 1073741824 is 2^30, and integer division truncates. For example, 1.9 GiB free is
            // shown as 1 GB, and the total is likewise approximate.
            long freeGb = stats.getAvailableBytes() / 1073741824L;
            long totalGb = stats.getTotalBytes() / 1073741824L;
            return new ActionResult("verified", "Armazenamento: " + freeGb + " GB livres de aproximadamente " + totalGb + " GB.");
        } else if ("android.notifications.settings".equals(action.id)) {
            intent = new Intent(
                    "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        } else if ("android.notifications.pause".equals(action.id)) {
            // The pause is stored as an absolute end time in "notification_pause_until", with a
            // floor of one second. The message rounds down to whole minutes but shows at least 1.
            // For example, the default 600000 ms reads as 10 minutes and 90000 ms as 1 minute.
            long duration = arguments == null
                    ? 600000L
                    : Math.max(1000L, arguments.getLong("duration_ms", 600000L));
            activity.getSharedPreferences("mike", Context.MODE_PRIVATE).edit()
                    .putLong("notification_pause_until",
                            System.currentTimeMillis() + duration)
                    .apply();
            // Any speech already in progress is cut off, so the pause takes effect at once rather
            // than after the current notification.
            MikeNotificationListenerService.stopSpeech();
            return new ActionResult("paused",
                    "Leitura de notifica\u00e7\u00f5es pausada por "
                            + Math.max(1L, duration / 60000L) + " minuto(s).");
        } else if ("android.notifications.resume".equals(action.id)) {
            // Resetting the end time to 0 clears any pending pause, and the enabled flag is turned
            // back on. Both are written in one apply.
            activity.getSharedPreferences("mike", Context.MODE_PRIVATE).edit()
                    .putLong("notification_pause_until", 0L)
                    .putBoolean("read_notifications_enabled", true)
                    .apply();
            return new ActionResult("resumed",
                    "Leitura de notifica\u00e7\u00f5es retomada, se o acesso especial "
                            + "continuar ativo.");
        } else if ("android.notifications.stop".equals(action.id)) {
            activity.getSharedPreferences("mike", Context.MODE_PRIVATE).edit()
                    .putBoolean("read_notifications_enabled", false)
                    .putLong("notification_pause_until", 0L)
                    .apply();
            // Stopping also clears the in-memory notification store, so read_last and read_recent
            // report empty until new notifications arrive.
            MikeNotificationListenerService.stopSpeech();
            MikeNotificationMemory.clear();
            return new ActionResult("stopped",
                    "Leitura de notifica\u00e7\u00f5es desativada e mem\u00f3ria limpa.");
        } else if (
                "android.notifications.speech.stop".equals(action.id)) {
            MikeNotificationListenerService.stopSpeech();
            return new ActionResult("stopped", "Fala atual interrompida.");
        } else if ("android.notifications.read_last".equals(action.id)) {
            KeyguardManager keyguard =
                    (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            // Content is withheld while the keyguard is locked unless the user opted into reading
            // on the lock screen. If the keyguard service is unavailable, the check is skipped.
            // This branch only reports readiness and does not return the notification text.
            if (keyguard != null && keyguard.isKeyguardLocked()
                    && !activity.getSharedPreferences("mike", Context.MODE_PRIVATE)
                    .getBoolean("read_notifications_on_lock", false)) {
                return new ActionResult("blocked",
                        "Conte\u00fado da \u00faltima notifica\u00e7\u00e3o protegido enquanto "
                                + "a tela est\u00e1 bloqueada.");
            }
            return MikeNotificationMemory.last().isEmpty()
                    ? new ActionResult("empty",
                            "Ainda n\u00e3o h\u00e1 uma notifica\u00e7\u00e3o autorizada na "
                                    + "mem\u00f3ria da Mike.")
                    : new ActionResult("ready",
                            "\u00daltima notifica\u00e7\u00e3o autorizada pronta para leitura.");
        } else if ("android.notifications.read_recent".equals(action.id)) {
            KeyguardManager keyguard =
                    (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            // This uses the same lock-screen rule as read_last, applied to the joined recent list.
            if (keyguard != null && keyguard.isKeyguardLocked()
                    && !activity.getSharedPreferences("mike", Context.MODE_PRIVATE)
                    .getBoolean("read_notifications_on_lock", false)) {
                return new ActionResult("blocked",
                        "Conte\u00fado das notifica\u00e7\u00f5es protegido enquanto a tela "
                                + "est\u00e1 bloqueada.");
            }
            return MikeNotificationMemory.recentJoined().isEmpty()
                    ? new ActionResult("empty",
                            "Ainda n\u00e3o h\u00e1 notifica\u00e7\u00f5es autorizadas na "
                                    + "mem\u00f3ria da Mike.")
                    : new ActionResult("ready",
                            "Notifica\u00e7\u00f5es recentes autorizadas prontas para "
                                    + "leitura.");
        } else if ("android.device.status".equals(action.id)) {
            return new ActionResult("verified", "Estado dispon\u00edvel na tela Assist.");
        } else {
            return new ActionResult("failed", "Executor n\u00e3o cadastrado.");
        }
        if ("android.security.change".equals(action.id)) {
            return new ActionResult("blocked", "Altera\u00e7\u00f5es de seguran\u00e7a exigem fluxo administrativo separado; nada foi executado.");
        }
        // resolveActivity returns null when no installed app handles the intent. Checking first
        // avoids the exception startActivity would throw in that case.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return new ActionResult("failed", "Nenhum app compat\u00edvel foi encontrado.");
        }
        activity.startActivity(intent);
        // "prepared" means another app was opened to finish the action. executeRoutine counts this
        // state as a completed step.
        return new ActionResult("prepared", "A\u00e7\u00e3o preparada no app oficial; confirme l\u00e1 quando necess\u00e1rio.");
    }

    /**
     * This runs the named routine's steps in order through execute. A routine name with no steps
     * fails before anything runs.
     */
    private ActionResult executeRoutine(
            Activity activity,
            String routine,
            boolean explicitConfirmation,
            boolean locallySafe) {
        List<MikeRoutineRegistry.Step> steps =
                MikeRoutineRegistry.steps(routine);
        if (steps.isEmpty()) {
            return new ActionResult(
                    "failed",
                    "Rotina n\u00e3o cadastrada; nada foi executado.");
        }
        int completed = 0;
        for (MikeRoutineRegistry.Step step : steps) {
            // Each step gets its risk from the registry and a synthetic action with version "1"
            // and the action id as its entity. The policy inside execute then decides the step
            // exactly as it would a direct request.
            AssistAction.Risk risk = registry.riskOf(step.actionId);
            AssistAction action = new AssistAction(
                    step.actionId, "1", risk, step.actionId);
            ActionResult result = execute(
                    activity,
                    action,
                    step.arguments(),
                    explicitConfirmation,
                    locallySafe);
            // Only "prepared" and "executed" count as success. Any other state, including saved,
            // scheduled or awaiting_confirmation, stops the routine. Steps already done stay done,
            // and the count tells how many finished. For example, a failure on step 3 reports
            // "parou após 2 etapa(s)".
            if (!"prepared".equals(result.state)
                    && !"executed".equals(result.state)) {
                return new ActionResult(
                        "partial",
                        "Rotina "
                                + MikeRoutineRegistry.label(routine)
                                + " parou ap\u00f3s "
                                + completed
                                + " etapa(s): "
                                + result.message);
            }
            completed++;
        }
        return new ActionResult(
                "routine_executed",
                "Rotina "
                        + MikeRoutineRegistry.label(routine)
                        + " executada: "
                        + completed
                        + " etapa(s).");
    }

    /**
     * This is an exact, case-sensitive match against a fixed list of launcher package names.
     * Callers trim the name first, and anything else, including an empty string, is rejected.
     */
    private boolean isAllowedAppPackage(String packageName) {
        return "com.whatsapp".equals(packageName)
            || "com.whatsapp.w4b".equals(packageName)
            || "org.telegram.messenger".equals(packageName)
            || "com.google.android.youtube".equals(packageName)
            || "com.google.android.apps.maps".equals(packageName)
            || "com.google.android.calendar".equals(packageName)
            || "com.google.android.contacts".equals(packageName)
            || "com.android.settings".equals(packageName)
            || "com.spotify.music".equals(packageName)
            || "com.google.android.apps.chromecast.app".equals(packageName)
            || "com.amazon.dee.app".equals(packageName)
            || "io.homeassistant.companion.android".equals(packageName);
    }

    /**
     * An immutable result pair. The state is a machine-readable code, such as blocked, failed or
     * prepared, that executeRoutine compares by string, and the message is the Portuguese text
     * shown to the user.
     */
    public static final class ActionResult {
        public final String state;
        public final String message;
        public ActionResult(String state, String message) { this.state = state; this.message = message; }
    }
}
