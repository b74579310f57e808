/*
 * Sets up app-wide services when the process starts, creates the notification channel on Android 8
 * and later, and lets a remote Firestore flag switch the whole app off. Lifecycle callbacks keep
 * the currently resumed activity in the static top field. A snapshot listener on app_settings/app
 * writes appOff and offReason, starts AppClosedActivity over that activity when the flag is on,
 * and then runs every Runnable that screens have registered. The helper initialisers run before
 * watchAppStatus, so they are ready before any of these callbacks fire.
 */
package com.sybevan.raki.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.List;

/**
 * Application entry point — registers the notification channel (Android 8+)
 * and watches the global "stop the whole app" flag (app_settings/app.appOff),
 * showing AppClosedActivity over the resumed screen when it goes on.
 */
public class KheloApp extends Application {

    /**
     * The channel is created under this id in onCreate, so code posting notifications must use the
     * same value.
     */
    public static final String CHANNEL_ID = "khelo_default";

    /**
     * Set on each resume and cleared on pause only if the pausing activity is still the stored
     * one.
     */
    private static Activity top;              // currently resumed activity
    /**
     * Volatile so that reads from any thread see the latest value written by the snapshot
     * listener.
     */
    private static volatile boolean appOff = false;
    private static volatile String offReason = "";

    /** True while the admin has the app switched OFF. */
    public static boolean isAppOff() { return appOff; }

    /** Admin's shutdown message (may be empty). */
    public static String offReason() { return offReason == null ? "" : offReason; }

    // ---- live status fan-out ----
    // Screens register a refresh callback here; every app_settings snapshot
    // runs all registered callbacks.
    private static final List<Runnable> statusListeners = new ArrayList<>();

    /**
     * A Runnable already in the list is not added again, so it runs once per snapshot however
     * often it is registered.
     */
    public static void setStatusListener(Runnable r) {
        synchronized (statusListeners) { if (!statusListeners.contains(r)) statusListeners.add(r); }
    }

    /**
     * Removing a Runnable that was never registered does nothing.
     */
    public static void clearStatusListener(Runnable r) {
        synchronized (statusListeners) { statusListeners.remove(r); }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Lang.init registers its own lifecycle callbacks here, before watchAppStatus registers
        // the ones below.
        Pal.init(this);
        Lang.init(this);
        UiAnim.install(this);

        // NotificationChannel only exists from API 26, so older devices get no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "KHELO Notifications", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Match and account notifications");
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }

        // Sound system, driven by activity resume/pause.
        SoundManager.init(this);

        // Runs last, so the palette, language and sound helpers are initialised before these
        // callbacks can use them.
        watchAppStatus();
    }

    private void watchAppStatus() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity a) {
                top = a;
                // Refresh the palette as each screen resumes.
                Pal.refresh();
                // Re-check as each screen comes to foreground, so a screen opened
                // while OFF still gets covered.
                showClosedIfOff(a);
                SoundManager.onResume(a);
            }
            @Override public void onActivityPaused(Activity a) { if (top == a) top = null; SoundManager.onPause(a); }
            @Override public void onActivityCreated(Activity a, Bundle b) {
                FxAnim.applyTextScale(a);
            }
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle o) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });

        // If Firestore cannot be obtained, the exception is swallowed and appOff stays false for
        // the whole process.
        try {
            FirebaseFirestore.getInstance().collection("app_settings").document("app")
                .addSnapshotListener((doc, e) -> {
                    // On an error or a null snapshot, the previous flag and reason are kept.
                    if (e != null || doc == null) return;
                    // A missing document, a missing field or a non-true value all count as on,
                    // i.e. false: only a stored boolean true switches the app off.
                    appOff = doc.exists() && Boolean.TRUE.equals(doc.getBoolean("appOff"));
                    String r = doc.exists() ? doc.getString("offReason") : "";
                    offReason = r == null ? "" : r.trim();
                    // The field is copied into a local so that the null check and the call use the
                    // same activity.
                    Activity a = top;
                    // Nothing here dismisses any screen when the flag turns false, so the
                    // registered callbacks are the only reaction to that.
                    if (appOff && a != null) showClosedIfOff(a);
                    // Notify every registered screen of the new status.
                    List<Runnable> snapshot;
                    // Callbacks run on a copy made under the lock, so they can register or
                    // unregister listeners without disturbing this loop.
                    synchronized (statusListeners) {
                        snapshot = new ArrayList<>(statusListeners);
                    }
                    for (Runnable listener : snapshot) listener.run();
                });
        } catch (Exception ignore) {}
    }

    private static void showClosedIfOff(Activity a) {
        // Skips AppClosedActivity itself so it is not stacked on top of itself, and skips
        // activities that are already finishing.
        if (appOff && a != null && !(a instanceof AppClosedActivity) && !a.isFinishing()) {
            a.startActivity(new Intent(a, AppClosedActivity.class));
        }
    }
}
