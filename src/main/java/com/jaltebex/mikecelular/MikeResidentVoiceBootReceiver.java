/*
 * When a broadcast arrives while wake_word_enabled is set in the "mike" preferences, switches the
 * resident voice off by clearing that flag and resident_voice_running. It then posts a
 * low-importance notification. Tapping it opens MainActivity with the mike_reactivate_resident
 * extra, so the microphone service is not restarted until the user confirms again. With the flag
 * off the receiver does nothing.
 */
package com.jaltebex.mikecelular;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Avoids automatically activating a microphone service after boot; the user must confirm again.
 */
public final class MikeResidentVoiceBootReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "mike-resident-boot";
    private static final int NOTIFICATION_ID = 4814;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || !preferences(context).getBoolean("wake_word_enabled", false)) return;
        // The flags are cleared before any notification work, so the voice stays disabled even if
        // the notification manager is missing below; apply saves asynchronously.
        preferences(context).edit()
                .putBoolean("wake_word_enabled", false)
                .putBoolean("resident_voice_running", false)
                .apply();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Mike residente", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Lembrete para reativar a voz residente após reiniciar o celular.");
            manager.createNotificationChannel(channel);
        }
        // NEW_TASK is needed to start an activity from a receiver context. FLAG_UPDATE_CURRENT
        // refreshes the extra on an existing matching PendingIntent, and FLAG_IMMUTABLE keeps
        // other apps from changing it.
        PendingIntent open = PendingIntent.getActivity(context, NOTIFICATION_ID,
                new Intent(context, MainActivity.class)
                        .putExtra("mike_reactivate_resident", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);
        builder.setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Mike residente pronta para reativar")
                .setContentText("Toque para confirmar novamente o microfone residente.")
                .setContentIntent(open)
                .setAutoCancel(true);
        // The fixed id means repeated deliveries replace one notification rather than stacking.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("mike", Context.MODE_PRIVATE);
    }
}
