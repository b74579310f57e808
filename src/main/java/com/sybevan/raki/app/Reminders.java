/*
 * Schedules alarms that deliver broadcasts to ReminderReceiver: one per match ten minutes before
 * its start, and a separate room-reveal alarm that can also be cancelled. Each alarm's request
 * code is the hash of the match id, with _room appended for the reveal, so scheduling again for
 * the same match and kind replaces the earlier alarm instead of adding another.
 */
package com.sybevan.raki.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** Schedules local match-start and room-reveal reminders. */
final class Reminders {

    /**
     * 600,000 ms.
     */
    static final long LEAD_MS = 10L * 60 * 1000; // 10 minutes before start

    private Reminders() {}

    static void schedule(Context ctx, String matchId, String title, long matchTime) {
        // Example: a match at 12:00 triggers at 11:50; if 11:50 has passed or there is no match
        // id, nothing is scheduled and any earlier alarm is left as it was.
        long trigger = matchTime - LEAD_MS;
        if (matchId == null || trigger <= System.currentTimeMillis()) return;
        try {
            Intent intent = new Intent(ctx, ReminderReceiver.class);
            intent.putExtra("title", title == null ? "Match" : title);
            intent.putExtra("matchId", matchId);
            PendingIntent pi = PendingIntent.getBroadcast(ctx, matchId.hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP with setAndAllowWhileIdle fires on the wall clock and may run during
            // Doze; any exception while scheduling is swallowed.
            if (am != null) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
        } catch (Exception ignored) {
        }
    }

    /** Notification fired when Room ID & Password becomes visible. "room" kind = different copy. */
    static void scheduleReveal(Context ctx, String matchId, String title, long revealAt) {
        if (matchId == null) return;
        try {
            Intent intent = new Intent(ctx, ReminderReceiver.class);
            intent.putExtra("title", title == null ? "Match" : title);
            intent.putExtra("matchId", matchId);
            intent.putExtra("kind", "room");
            PendingIntent pi = PendingIntent.getBroadcast(ctx, (matchId + "_room").hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            // A reveal time already past cancels any pending reveal alarm for this match instead
            // of firing now.
            if (revealAt <= System.currentTimeMillis()) { am.cancel(pi); return; }
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, revealAt, pi);
        } catch (Exception ignored) {
        }
    }

    static void cancelReveal(Context ctx, String matchId) {
        if (matchId == null) return;
        try {
            Intent intent = new Intent(ctx, ReminderReceiver.class);
            // Extras play no part in PendingIntent matching, so an intent naming only the receiver
            // class, with the same request code, finds the alarm set by scheduleReveal.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, (matchId + "_room").hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.cancel(pi);
        } catch (Exception ignored) {
        }
    }
}
