/*
 * Records in the private "mike" preferences whether the system has the voice-interaction service
 * up: true once onReady runs, and false in onShutdown before the superclass shuts down.
 */
package com.jaltebex.mikecelular;

import android.service.voice.VoiceInteractionService;

public final class MikeVoiceInteractionService extends VoiceInteractionService {
    @Override
    public void onReady() {
        super.onReady();
        getSharedPreferences("mike", MODE_PRIVATE).edit()
            .putBoolean("voice_role_ready", true)
            .apply();
    }

    @Override
    public void onShutdown() {
        getSharedPreferences("mike", MODE_PRIVATE).edit()
            .putBoolean("voice_role_ready", false)
            .apply();
        super.onShutdown();
    }
}
