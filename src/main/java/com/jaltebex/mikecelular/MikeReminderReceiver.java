/*
 * Posts a high-priority reminder notification when a broadcast arrives. The body is the intent's
 * "text" extra, or the default text when the intent is null or the extra is missing or blank. On
 * API 26 and later the channel is created on each receive; creating it again with the same id does
 * not add a second channel.
 */
package com.jaltebex.mikecelular;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class MikeReminderReceiver extends BroadcastReceiver {
    private static final String CHANNEL = "mike-reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        String text = intent != null ? intent.getStringExtra("text") : "Lembrete da Mike";
        if (text == null || text.trim().isEmpty()) text = "Lembrete da Mike";
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "Lembretes da Mike", NotificationManager.IMPORTANCE_HIGH));
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL)
                : new Notification.Builder(context);
        builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle("Lembrete da Mike")
                .setContentText(text)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH);
        // Masking with 0x7fffffff clears the sign bit, giving a non-negative id from the clock, so
        // each reminder normally gets its own id and does not replace an earlier one.
        manager.notify((int) (System.currentTimeMillis() & 0x7fffffff), builder.build());
    }
}
