/*
 * Opens MainActivity under Robolectric and checks its screen and each path a command or setting
 * takes into it: launch text, offline reply, saved research, the resident voice switch, speech
 * recognition, diagnostics export, notification sources and model loading. Most tests open the
 * activity, then click a labelled control or press a dialog button through MikeTesting. They then
 * read the screen, the shared "mike" preferences, or the intents and services the shadows
 * recorded. Results from activities the app started are fed back through receiveResult with the
 * same intent.
 */
package com.jaltebex.mikecelular;

import static com.jaltebex.mikecelular.MikeTesting.click;
import static com.jaltebex.mikecelular.MikeTesting.context;
import static com.jaltebex.mikecelular.MikeTesting.open;
import static com.jaltebex.mikecelular.MikeTesting.screen;
import static com.jaltebex.mikecelular.MikeTesting.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.speech.RecognizerIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the same "mike" preferences file the app writes; the tests read it to check switches
     * and source choices.
     */
    private final SharedPreferences prefs = context().getSharedPreferences("mike", 0);

    @Test
    public void opensWithTheAssistStateAndEverySection() {
        MainActivity activity = open(new Intent(context(), MainActivity.class));
        String text = screen(activity);
        assertTrue(text.contains(DeviceCapabilityAdvisor.inspect(activity).label()));
        assertTrue(text.contains(LocalRuntimeCapability.detect(activity).summary()));
        for (String part : new String[] {"Falar com a Mike", "Modelo local", "PC", "Notificações", "Voz",
                "Notas e metas", "android.call.prepare — N2", "Diagnóstico"}) {
            assertTrue(part, text.contains(part));
        }
        // Opening the activity must already leave one diagnostics file.
        assertTrue(MikeDiagnosticsLog.status(activity).startsWith("1 arquivo(s)"));
    }

    @Test
    public void commandWithNoModelCacheInternetOrPcGetsTheOfflineReply() {
        MikeTesting.network(false);
        MainActivity activity = open("Mike, quem inventou o xadrez?");
        // The expected reply is built from the question without the "Mike, " prefix. So the
        // activity must route the command with that prefix removed, and fall back to the route's
        // offline text when there is no model, cache, internet or PC.
        MikeAgentRegistry.Route route = MikeAgentRegistry.route("quem inventou o xadrez?");
        assertTrue(screen(activity).contains(route.label + ": " + route.offlineFallback));
    }

    @Test
    public void savedResearchAnswersARelatedQuestion() {
        new MikeKnowledgeStore(context()).save(new MikeKnowledgeStore.Entry("capital de Pernambuco",
                "Recife é a capital.", "Recife", "https://pt.wikipedia.org/wiki/Recife", "2026-12-01 10:00"));
        MainActivity activity = open("Qual é a capital de Pernambuco?");
        // The stored answer is shown with its source line, title then URL, even though the
        // question is worded differently from the saved one.
        assertTrue(screen(activity).contains("Recife é a capital.\nFonte: Recife — https://pt.wikipedia.org/wiki/Recife"));
    }

    @Test
    public void reactivationAfterBootConfirmedStartsTheResidentVoice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The reactivation extra raises a confirmation dialog. Only after its positive button is
        // pressed does the switch turn on and the resident service start, and that needs
        // RECORD_AUDIO granted first.
        open(new Intent(context(), MainActivity.class).putExtra("mike_reactivate_resident", true));
        MikeTesting.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("wake_word_enabled", false));
        assertEquals(MikeResidentVoiceService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void residentSwitchOffStopsTheService() {
        // The switch starts on, so the click turns it off.
        prefs.edit().putBoolean("wake_word_enabled", true).apply();
        MainActivity activity = open(new Intent(context(), MainActivity.class));
        click(activity, "Mike residente (palavra “Mike”)");
        assertFalse(prefs.getBoolean("wake_word_enabled", true));
        assertEquals(MikeResidentVoiceService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void speechFromFalarComAMikeBecomesTheCommand() {
        MainActivity activity = open(new Intent(context(), MainActivity.class));
        click(activity, "Falar com a Mike");
        // The click must start a speech recognizer for pt-BR. The recognized phrase, returned as
        // the single result, then runs as a command.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        assertEquals("pt-BR", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList("status do celular"))));
        assertTrue(screen(activity).contains("Estado disponível na tela Assist."));
    }

    @Test
    public void exportWritesTheDiagnosticsToTheChosenFile() throws Exception {
        MainActivity activity = open(new Intent(context(), MainActivity.class));
        click(activity, "Exportar");
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
        Uri chosen = Uri.parse("content://documentos/exportado.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow resolver sends whatever the activity writes to the chosen URI into this
        // buffer.
        shadowOf(activity.getContentResolver()).registerOutputStream(chosen, written);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(chosen));
        String exported = written.toString("UTF-8");
        assertTrue(exported.startsWith("Mike Diagnostics Export"));
        assertTrue(exported.contains("diagnostics | startup"));
    }

    @Test
    public void sourcesDialogSavesTheCheckedPackages() {
        MainActivity activity = open(new Intent(context(), MainActivity.class));
        click(activity, "Fontes");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Toggling the first item and saving must leave com.whatsapp refused while
        // org.telegram.messenger stays allowed.
        shadowOf(dialog).clickOnItem(0);
        MikeTesting.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(MikeNotificationSources.isAllowed(prefs, "com.whatsapp"));
        assertTrue(MikeNotificationSources.isAllowed(prefs, "org.telegram.messenger"));
    }

    @Test
    public void loadWithoutAModelFileIsRefused() {
        MainActivity fallback = open(new Intent(context(), MainActivity.class));
        click(fallback, "Carregar");
        // With Robolectric's default ABIs the capability check refuses the load first. On
        // arm64-v8a that check passes, and the refusal comes from the missing GGUF file.
        waitForText(fallback, "Modelo não carregado: " + LocalRuntimeCapability.detect(fallback).reason);
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        MainActivity arm = open(new Intent(context(), MainActivity.class));
        click(arm, "Carregar");
        waitForText(arm, "Modelo não carregado: modelo GGUF ausente ou incompleto");
    }
}
