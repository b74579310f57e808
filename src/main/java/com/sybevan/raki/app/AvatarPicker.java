/*
 * Provides the round avatar used across the app and a dialog for choosing one. bind paints a
 * TextView as a circle. The circle shows either a chosen emoji on white, or the name's first
 * letter on a colour picked by hash from COLORS. view wraps bind to produce a new square view.
 * show lays every AVATARS entry out three per row, rings the current one, and writes a tapped
 * choice to the signed-in user's Firestore document.
 */
package com.sybevan.raki.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class AvatarPicker {
    public static final String[] AVATARS = {"\ud83e\uddd1", "\ud83d\ude0e", "\ud83e\udd81", "\ud83d\udc2f", "\ud83e\udd85", "\ud83d\udc3a", "\ud83d\udd25", "\ud83d\udc51", "\ud83c\udfae", "\ud83c\udfc6", "\u26a1", "\ud83d\udc09"};
    private static final int[] COLORS = {0xFF5C6BC0, 0xFF26A69A, 0xFFEF6C00, 0xFFAB47BC, 0xFF42A5F5, 0xFFEC407A, 0xFF7CB342, 0xFFFF7043, 0xFF5E35B1, 0xFF00897B};

    private AvatarPicker() {}

    public static String initial(String name) {
        // Null or blank names give "?". Otherwise it returns the first character of the trimmed
        // name, upper-cased with Locale.ROOT so the result does not depend on the device language.
        return name == null || name.trim().isEmpty() ? "?" : name.trim().substring(0, 1).toUpperCase(Locale.ROOT);
    }

    /** Paint the circle avatar: the picked emoji if one is set, else a colored initial letter. */
    public static void bind(TextView view, String avatar, String name, int strokePx, int strokeColor) {
        boolean picked = avatar != null && !avatar.trim().isEmpty();
        String fallbackName = name == null || name.isEmpty() ? "?" : name;
        // The colour index comes from the hash of the avatar, or of the untrimmed name when no
        // avatar is picked, so equal inputs always get the same colour. A null or empty name
        // hashes "?": hashCode 63, 63 % 10 = 3, which selects the fourth colour.
        int color = COLORS[Math.abs((picked ? avatar : fallbackName).hashCode()) % COLORS.length];
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setTextColor(Pal.fg(0xFFFFFFFF));
        view.setText(picked ? avatar : initial(name));
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        // When an emoji is picked the fill is white, and the hashed colour does not affect the
        // circle.
        circle.setColor(Pal.bg(picked ? 0xFFFFFFFF : color));
        // A stroke width of zero or less draws no border, which is what view asks for by passing
        // 0.
        if (strokePx > 0) circle.setStroke(strokePx, Pal.bg(strokeColor));
        view.setBackground(circle);
    }

    public static TextView view(Context context, String avatar, String name, int sizeDp, int textSp) {
        TextView tv = new TextView(context);
        tv.setTextSize(textSp);
        bind(tv, avatar, name, 0, 0);
        // The layout is a fixed square, sizeDp on each side, converted through UiKit.dp.
        tv.setLayoutParams(new LinearLayout.LayoutParams(UiKit.dp(context, sizeDp), UiKit.dp(context, sizeDp)));
        return tv;
    }

    public static void show(Activity activity, String current) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user there is no document to save to, so no dialog opens.
        if (user == null) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(UiKit.dp(activity, 18), UiKit.dp(activity, 20), UiKit.dp(activity, 18), UiKit.dp(activity, 18));
        root.setBackground(UiKit.round(activity, 0xFFFFFFFF, 24, 0, 0));
        root.addView(UiKit.text(activity, "\u09aa\u09cd\u09b0\u09cb\u09ab\u09be\u0987\u09b2 \u0986\u0987\u0995\u09a8 \u09ac\u09c7\u099b\u09c7 \u09a8\u09be\u0993", 19, 0xFF1A1A2E, true), UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, UiKit.dp(activity, 14)));
        LinearLayout row = null;
        for (int i = 0; i < AVATARS.length; i++) {
            // Every third index starts a new row. row is assigned at i = 0 before its first use,
            // so a tile is never added to null; twelve entries give four rows.
            if (i % 3 == 0) {
                row = new LinearLayout(activity);
                root.addView(row, UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, UiKit.dp(activity, 10)));
            }
            String avatar = AVATARS[i];
            TextView tile = new TextView(activity);
            tile.setTextSize(34);
            boolean selected = avatar.equals(current);
            int borderColor = selected ? 0xFFFF6B18 : 0xFFDDDDE6;
            // The empty name is never shown, because every AVATARS entry is non-blank and so
            // counts as picked. The current avatar gets a 4 dp orange ring and the others a 1 dp
            // grey one.
            bind(tile, avatar, "", selected ? UiKit.dp(activity, 4) : UiKit.dp(activity, 1), borderColor);
            tile.setOnClickListener(v -> {
                Map<String, Object> update = new HashMap<>();
                update.put("avatar", avatar);
                // The merge writes only the avatar field and keeps the rest of users/{uid}. The
                // dialog closes at once without waiting for the write, and only a failure is
                // reported, in a long toast.
                FirebaseFirestore.getInstance().collection("users").document(user.getUid()).set(update, SetOptions.merge())
                        .addOnFailureListener(e -> Toast.makeText(activity, Lang.t("\u0986\u0987\u0995\u09a8 \u09b8\u09c7\u09ad \u09b9\u09af\u09bc\u09a8\u09bf: " + e.getMessage()), Toast.LENGTH_LONG).show());
                dialog.dismiss();
            });
            row.addView(tile, UiKit.margins(UiKit.dp(activity, 72), UiKit.dp(activity, 72), UiKit.dp(activity, 7), 0, UiKit.dp(activity, 7), 0));
        }
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded white root show its corners.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
        Lang.watch(dialog.getWindow().getDecorView());
    }
}
