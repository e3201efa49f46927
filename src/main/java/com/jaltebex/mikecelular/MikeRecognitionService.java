/*
 * Serves platform speech-recognition requests by handing each one to the device's on-device
 * SpeechRecognizer and relaying its listener callbacks, apart from onEvent, to the requesting
 * Callback. A single recognizer field is reused: each new request destroys the previous one,
 * cancel and onDestroy release it, and stop only asks it to finish. Requests below API 31, or on
 * devices without on-device recognition, fail at once with ERROR_CLIENT.
 */
package com.jaltebex.mikecelular;

import android.content.Intent;
import android.os.Build;
import android.speech.RecognitionService;

/** Minimal on-device recognition provider. */
public final class MikeRecognitionService extends RecognitionService {
    private android.speech.SpeechRecognizer recognizer;

    @Override
    protected void onStartListening(Intent recognizerIntent, Callback callback) {
        // Releasing any earlier session first keeps at most one recognizer alive in the service.
        destroyRecognizer();
        // The short-circuit keeps the API 31 availability check from running on older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || !android.speech.SpeechRecognizer.isOnDeviceRecognitionAvailable(this)) {
            reportError(callback, android.speech.SpeechRecognizer.ERROR_CLIENT);
            return;
        }
        try {
            recognizer = android.speech.SpeechRecognizer.createOnDeviceSpeechRecognizer(this);
            recognizer.setRecognitionListener(new android.speech.RecognitionListener() {
                @Override public void onReadyForSpeech(android.os.Bundle params) {
                    try { callback.readyForSpeech(params); } catch (android.os.RemoteException ignored) {}
                }
                @Override public void onBeginningOfSpeech() {
                    try { callback.beginningOfSpeech(); } catch (android.os.RemoteException ignored) {}
                }
                @Override public void onRmsChanged(float rmsdB) {
                    try { callback.rmsChanged(rmsdB); } catch (android.os.RemoteException ignored) {}
                }
                @Override public void onBufferReceived(byte[] buffer) {
                    try { callback.bufferReceived(buffer); } catch (android.os.RemoteException ignored) {}
                }
                @Override public void onEndOfSpeech() {
                    try { callback.endOfSpeech(); } catch (android.os.RemoteException ignored) {}
                }
                @Override public void onError(int error) {
                    reportError(callback, error);
                }
                @Override public void onResults(android.os.Bundle results) {
                    try { callback.results(results); } catch (android.os.RemoteException ignored) {}
                }
                @Override public void onPartialResults(android.os.Bundle partialResults) {
                    try { callback.partialResults(partialResults); } catch (android.os.RemoteException ignored) {}
                }
                @Override public void onEvent(int eventType, android.os.Bundle params) {}
            });
            // Copying the caller's intent means the offline extra is added without changing the
            // original; a null intent becomes an empty one.
            Intent localIntent = recognizerIntent == null
                    ? new Intent() : new Intent(recognizerIntent);
            localIntent.putExtra(android.speech.RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
            recognizer.startListening(localIntent);
        } catch (SecurityException ex) {
            reportError(callback, android.speech.SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        } catch (RuntimeException ex) {
            reportError(callback, android.speech.SpeechRecognizer.ERROR_CLIENT);
        }
    }

    @Override
    protected void onStopListening(Callback callback) {
        // Stopping leaves the recognizer in place so its final results can still reach the
        // callback.
        if (recognizer != null) recognizer.stopListening();
    }

    @Override
    protected void onCancel(Callback callback) { destroyRecognizer(); }

    @Override public void onDestroy() {
        destroyRecognizer();
        super.onDestroy();
    }

    /**
     * Cancel runs before destroy, and nulling the field makes repeated calls harmless.
     */
    private void destroyRecognizer() {
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.destroy();
            recognizer = null;
        }
    }

    /**
     * A RemoteException from a caller that can no longer be reached is dropped.
     */
    private void reportError(Callback callback, int error) {
        try { callback.error(error); } catch (android.os.RemoteException ignored) {}
    }
}
