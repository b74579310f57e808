/*
 * Runs the ban check for the signed-in user. It reads users/{uid}, then
 * banned_devices/{ANDROID_ID}, and either opens the non-cancellable popup through showBlocked or,
 * when neither marks a ban, writes the device id, FCM token and login time through register. The
 * static showing reference is shared by all callers, so only one live activity hosts the popup at
 * a time. Okay clears that reference, signs out and restarts at LoginActivity in a fresh task.
 */
package com.sybevan.raki.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Enforces admin bans: check a logged-in user (and their device), show the ban popup, sign out. */
public final class BanGuard {
    /** The activity showing the popup; one destroyed before Okay (e.g. on rotation) no longer counts. */
    private static WeakReference<Activity> showing = new WeakReference<>(null);

    private BanGuard() {}

    public static String deviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID becomes the empty string, which check treats as having no device to
        // look up.
        return id == null ? "" : id;
    }

    /** Checks ban state for the current user/device. If banned, shows the popup; otherwise registers this device + FCM token server-side. */
    public static void check(Activity activity) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) return;
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String deviceId = deviceId(activity);
        // Only a success listener is attached, so if this read fails, neither the popup nor
        // registration happens.
        db.collection("users").document(user.getUid()).get().addOnSuccessListener(doc -> {
            // Boolean.TRUE.equals treats a missing or null flag as not banned; either flag set to
            // true blocks the user.
            if (Boolean.TRUE.equals(doc.getBoolean("banned")) || Boolean.TRUE.equals(doc.getBoolean("isBlocked"))) {
                showBlocked(activity, doc.getString("name"));
                return;
            }
            // With no device id, the banned_devices lookup is skipped and the user is registered
            // with an empty deviceId.
            if (deviceId.isEmpty()) { register(user, deviceId); return; }
            // A device document that exists blocks this device even when the user's flags are
            // clear. If the lookup fails, the device is registered as if not banned.
            db.collection("banned_devices").document(deviceId).get().addOnSuccessListener(device -> {
                if (device.exists()) showBlocked(activity, doc.getString("name"));
                else register(user, deviceId);
            }).addOnFailureListener(e -> register(user, deviceId));
        });
    }

    private static void register(FirebaseUser user, String deviceId) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            Map<String, Object> update = new HashMap<>();
            update.put("deviceId", deviceId);
            // The token is added only when the fetch succeeded with a non-null result; deviceId
            // and lastLoginAt are written either way. lastLoginAt takes the server's clock, and
            // the merge leaves other user fields untouched.
            if (task.isSuccessful() && task.getResult() != null) update.put("fcmToken", task.getResult());
            update.put("lastLoginAt", FieldValue.serverTimestamp());
            FirebaseFirestore.getInstance().collection("users").document(user.getUid()).set(update, SetOptions.merge());
        });
    }

    /** Ban popup: white card with the player's name, a notice and an Okay button that signs out. */
    public static void showBlocked(Activity activity, String name) {
        Activity host = showing.get();
        // Skips when this activity is closing, or when a recorded host is still alive, so repeated
        // checks do not stack popups.
        if (activity.isFinishing() || activity.isDestroyed() || (host != null && !host.isDestroyed())) return;
        showing = new WeakReference<>(activity);
        // A null or blank name shows as Player; other names are trimmed and upper-cased, so " ab "
        // becomes AB.
        String displayName = (name == null || name.trim().isEmpty()) ? "Player" : name.trim().toUpperCase(Locale.ROOT);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackground(UiKit.round(activity, 0xFFFFFFFF, 16, 0, 0));
        root.setPadding(UiKit.dp(activity, 22), UiKit.dp(activity, 26), UiKit.dp(activity, 22), UiKit.dp(activity, 24));

        TextView emoji = UiKit.text(activity, "\ud83d\udeab", 54, 0xFF000000, false);
        emoji.setGravity(Gravity.CENTER);
        root.addView(emoji);

        TextView nameTv = UiKit.text(activity, "Dear, " + displayName + "!!!", 22, 0xFF757575, true);
        nameTv.setGravity(Gravity.CENTER);
        root.addView(nameTv, UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(activity, 12), 0, 0));

        TextView message = UiKit.text(activity, "Your account has been suspended for not following our rules and regulations. For further information please message us from telegram.", 15, 0xFFD84343, false);
        message.setGravity(Gravity.CENTER);
        root.addView(message, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(activity, 10), 0, UiKit.dp(activity, 20)));

        TextView okButton = UiKit.text(activity, "Okay", 17, 0xFFFFFFFF, true);
        okButton.setLetterSpacing(0.15f);
        okButton.setGravity(Gravity.CENTER);
        okButton.setBackground(UiKit.round(activity, 0xFF2196F3, 8, 0, 0));
        root.addView(okButton, UiKit.margins(UiKit.dp(activity, 130), UiKit.dp(activity, 46), 0, 0, 0, 0));

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // Neither Back nor a touch outside dismisses the popup, so Okay is the only way out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
            // The width is 88% of the screen's pixel width, cast down: a 1080 px screen gives
            // 950.4, so 950.
            window.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.88f), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        root.setScaleX(0.85f);
        root.setScaleY(0.85f);
        // The card starts at 85% scale and fully transparent, so the show listener can grow it to
        // full size and opacity over 260 ms with a slight overshoot.
        root.setAlpha(0f);
        dialog.setOnShowListener(d -> root.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(260).setInterpolator(new OvershootInterpolator(1.2f)).start());

        okButton.setOnClickListener(v -> {
            dialog.dismiss();
            // Clearing the static reference lets a later showBlocked open a popup again.
            showing.clear();
            FirebaseAuth.getInstance().signOut();
            Intent i = new Intent(activity, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK removes the task's existing activities, so Back from the
            // login screen does not return into the app.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(i);
            activity.finish();
        });
        dialog.show();
        Lang.watch(dialog.getWindow().getDecorView());
    }
}
