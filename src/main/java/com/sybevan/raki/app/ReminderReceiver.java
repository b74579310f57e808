/*
 * Turns the alarm broadcasts scheduled by Reminders into notifications that open the app's launch
 * activity when tapped. The kind extra picks between match-start and room-reveal wording. The
 * matchId extra, with _room appended for the reveal kind, gives the notification id, so the two
 * kinds for one match show separately while a repeat of the same kind replaces the earlier one.
 */
package com.sybevan.raki.app;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/** Shows the local notification for a starting match (or a room-reveal reminder). */
public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // On Android 13 and later the notification is dropped silently when POST_NOTIFICATIONS has
        // not been granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) return;

        String title = intent.getStringExtra("title");
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Every notification uses request code 7 with FLAG_UPDATE_CURRENT, so all share one
        // PendingIntent to the launch intent; without a launch intent the notification simply has
        // no tap action.
        PendingIntent tap = (open == null) ? null
                : PendingIntent.getActivity(context, 7, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        boolean room = "room".equals(intent.getStringExtra("kind"));
        String body = room
                ? "\"" + (title == null ? "Match" : title) + "\" ম্যাচের রুম আইডি ও পাসওয়ার্ডের সময় হয়ে গেছে। Room Details চেক করে জয়েন করুন।"
                : "\"" + (title == null ? "Match" : title) + "\" ম্যাচ শুরু হতে আর ১০ মিনিট। Room Details চেক করে তাড়াতাড়ি জয়েন করুন।";

        NotificationCompat.Builder b = new NotificationCompat.Builder(context, KheloApp.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_bell)
                .setContentTitle(Lang.t(room ? "🔑 রুম আইডি পাসওয়ার্ডের সময়!" : "⏰ ম্যাচ শুরু হচ্ছে!"))
                .setContentText(Lang.t(body))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(Lang.t(body)))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        if (tap != null) b.setContentIntent(tap);
        try {
            // A missing matchId becomes the string "null" through String.valueOf, and a
            // SecurityException from notify is ignored.
            NotificationManagerCompat.from(context)
                    .notify((String.valueOf(intent.getStringExtra("matchId"))
                            + (room ? "_room" : "")).hashCode(), b.build());
        } catch (SecurityException ignored) {
        }
    }
}
