/*
 * Builds three bottom-anchored choice dialogs for support, language and theme. Each public method
 * fills a vertical body with rows from option, then base wraps it in a rounded sheet pinned to the
 * bottom before it is shown. Row handlers close the dialog through a one-element array that is
 * filled only after base returns, so rows can be built before the dialog they dismiss exists.
 */
package com.sybevan.raki.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

/**
 * Small bottom-sheet helpers: Language, Theme, and Admin Support, built from a
 * rounded sheet with big option rows.
 */
public final class Sheets {
    private Sheets() {}

    /**
     * Puts the title above the caller's body in a padded vertical root, then turns the dialog
     * window into a bottom sheet. requestWindowFeature must run before setContentView, because
     * Android rejects window features once content is set.
     */
    private static Dialog base(Activity a, String title, LinearLayout body) {
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(UiKit.round(a, 0xFFFFFFFF, 24, 0, 0));
        root.setPadding(UiKit.dp(a, 18), UiKit.dp(a, 18), UiKit.dp(a, 18), UiKit.dp(a, 22));
        root.addView(UiKit.text(a, title, 20, 0xFF1A1A2E, true), UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, UiKit.dp(a, 12)));
        root.addView(body);
        Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(root);
        Window w = d.getWindow();
        if (w != null) {
            // The transparent window background lets the root's rounded background show its
            // corners instead of a rectangular frame.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setGravity(Gravity.BOTTOM);
            // The width is 94% of the screen width, so 1080 px gives 1015 px after the int cast,
            // and the height wraps the rows.
            w.setLayout((int) (a.getResources().getDisplayMetrics().widthPixels * 0.94f), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return d;
    }

    /**
     * Builds one tappable row with an icon, a label with an optional subline, the optional badge,
     * and a check mark at the right end for the selected choice. The selected flag changes the
     * colors passed to UiKit.round as well as adding the check mark.
     */
    private static View option(Activity a, String emoji, String label, String sub, boolean selected, View.OnClickListener click, TextView badge) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(UiKit.round(a, selected ? 0xFFEDE7F6 : 0xFFF3F4F8, 16, selected ? 0xFF6A3DE8 : 0xFFF3F4F8, 3));
        row.setPadding(UiKit.dp(a, 14), UiKit.dp(a, 12), UiKit.dp(a, 14), UiKit.dp(a, 12));
        TextView ic = UiKit.textRaw(a, emoji, 24, 0xFF000000, false);
        ic.setGravity(Gravity.CENTER);
        row.addView(ic, new LinearLayout.LayoutParams(UiKit.dp(a, 40), UiKit.dp(a, 40)));
        LinearLayout text = new LinearLayout(a);
        text.setOrientation(LinearLayout.VERTICAL);
        text.addView(UiKit.text(a, label, 17, 0xFF1A1A2E, true));
        if (sub != null && !sub.isEmpty()) text.addView(UiKit.text(a, sub, 12, 0xFF6B6B80, false));
        row.addView(text, UiKit.margins(0, ViewGroup.LayoutParams.WRAP_CONTENT, UiKit.dp(a, 10), 0, 0, 0));
        ((LinearLayout.LayoutParams) text.getLayoutParams()).weight = 1;
        if (badge != null) row.addView(badge);
        if (selected) row.addView(UiKit.textRaw(a, "✓", 22, 0xFF6A3DE8, true));
        row.setOnClickListener(click);
        // The bottom margin spaces consecutive rows.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = UiKit.dp(a, 10);
        row.setLayoutParams(lp);
        return row;
    }

    /**
     * Admin Support sheet — the in-app chat with admin (with an unread badge)
     * plus the external Telegram link as a separate option when configured.
     */
    public static void support(Activity a, String telegram, Runnable onTelegram) {
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        Dialog[] dref = new Dialog[1];
        // Red unread-count badge, shown only when there are unread messages.
        TextView badge = UiKit.textRaw(a, "", 12, 0xFFFFFFFF, true);
        badge.setBackground(UiKit.round(a, 0xFFE53935, 12, 0, 0));
        badge.setPadding(UiKit.dp(a, 8), UiKit.dp(a, 2), UiKit.dp(a, 8), UiKit.dp(a, 2));
        badge.setVisibility(View.GONE);
        body.addView(option(a, "💬", "অ্যাপের ভিতরে চ্যাট", "সরাসরি অ্যাডমিনকে মেসেজ করুন, উত্তর এখানেই পাবেন", false, v -> {
            dref[0].dismiss();
            a.startActivity(new Intent(a, SupportChatActivity.class));
        }, badge));
        // The Telegram row appears only for a non-blank telegram value, and its click runs
        // onTelegram rather than using that value.
        if (telegram != null && !telegram.trim().isEmpty()) {
            body.addView(option(a, "✈", "Telegram", "Telegram-এ সাপোর্ট টিমের সাথে কথা বলুন", false, v -> {
                dref[0].dismiss();
                if (onTelegram != null) onTelegram.run();
            }, null));
        }
        dref[0] = base(a, "🎧  Admin Support", body);
        dref[0].show();
        Lang.watch(dref[0].getWindow().getDecorView());
        // Show the unread count on the in-app row.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            FirebaseFirestore.getInstance().collection("support_chats")
                    .document(FirebaseAuth.getInstance().getCurrentUser().getUid()).get()
                    .addOnSuccessListener(doc -> {
                        // The badge appears only when unreadUser is a number above zero. A missing
                        // document, a missing field or a count of zero leaves it hidden.
                        if (doc == null || !(doc.get("unreadUser") instanceof Number)) return;
                        long n = ((Number) doc.get("unreadUser")).longValue();
                        if (n > 0) {
                            badge.setText(String.valueOf(n));
                            badge.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    public static void language(Activity a) {
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        Dialog[] dref = new Dialog[1];
        // Each handler dismisses first and calls Lang.set only when the tapped language differs
        // from the current one, so tapping the selected row just closes the sheet.
        body.addView(option(a, "🇧🇩", "বাংলা", "Bangla", Lang.isBn(), v -> {
            dref[0].dismiss();
            if (!Lang.isBn()) Lang.set(a, "bn");
        }, null));
        body.addView(option(a, "🇬🇧", "English", "ইংরেজি", !Lang.isBn(), v -> {
            dref[0].dismiss();
            if (Lang.isBn()) Lang.set(a, "en");
        }, null));
        dref[0] = base(a, Lang.isBn() ? "ভাষা (Language)" : "Language (ভাষা)", body);
        dref[0].show();
    }

    public static void theme(Activity a) {
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        Dialog[] dref = new Dialog[1];
        // The mode is read once when the sheet opens, with 0, 1 and 2 matching the System, Light
        // and Dark rows. Handlers compare against this snapshot, so picking the current mode only
        // closes the sheet.
        int mode = Pal.mode();
        body.addView(option(a, "📱", "System", "ডিভাইস অনুযায়ী (ফোনের সেটিং)", mode == 0, v -> {
            dref[0].dismiss();
            if (mode != 0) Pal.setMode(a, 0);
        }, null));
        body.addView(option(a, "☀", "Light", "সাদা থিম", mode == 1, v -> {
            dref[0].dismiss();
            if (mode != 1) Pal.setMode(a, 1);
        }, null));
        body.addView(option(a, "🌙", "Dark", "ডার্ক মোড", mode == 2, v -> {
            dref[0].dismiss();
            if (mode != 2) Pal.setMode(a, 2);
        }, null));
        dref[0] = base(a, "Theme (থিম)", body);
        dref[0].show();
    }
}
