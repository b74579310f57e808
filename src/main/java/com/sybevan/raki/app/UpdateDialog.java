/*
 * Decides from a config document whether this install should see an update popup, and builds and
 * shows it. check runs the filters (enabled flag, installed version code against newVersionCode
 * and oldVersionCode, a previous "Later", a popup already showing) and only then calls show to
 * build the card. The static fields laterFor and current hold state across calls for the life of
 * the process: current lets a later check or dismiss close the open popup, and laterFor suppresses
 * an optional popup for a version the user postponed. Mandatory updates drop the "Later" button
 * and cannot be cancelled with Back.
 */
package com.sybevan.raki.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.pm.PackageInfoCompat;

import com.google.firebase.firestore.DocumentSnapshot;

// App update / force-update popup driven by a config doc
// {enabled,newVersionCode,newVersionName,oldVersionCode,oldVersionName,whatsNew,mandatory,downloadUrl}.
final class UpdateDialog {
    private UpdateDialog() {}
    /**
     * Set only by the "Later" button. A newer newVersionCode no longer matches, so the popup
     * returns.
     */
    private static long laterFor = -1;   // newVersionCode the user dismissed with "Later"
    /**
     * Kept after the popup closes by Back or "Later"; check tests isShowing instead of null, so a
     * closed dialog left here does not block a new one.
     */
    private static Dialog current;

    static void dismiss() {
        // Any error while dismissing is swallowed, and current is cleared in every case, so the
        // next check can show a fresh popup.
        try { if (current != null && current.isShowing()) current.dismiss(); } catch (Exception ignored) {}
        current = null;
    }

    private static long num(DocumentSnapshot d, String k) {
        Object v = d.get(k);
        // A missing or non-numeric field reads as 0. For newVersionCode that means "no update",
        // and for oldVersionCode it means "no upper limit".
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    private static int dp(Activity a, int v) {
        return (int) (v * a.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static GradientDrawable round(int color, float radius, int stroke, int strokeW) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radius);
        if (strokeW > 0) g.setStroke(strokeW, stroke);
        return g;
    }

    static void check(Activity a, DocumentSnapshot s) {
        // A finishing or destroyed activity cannot host a dialog, so nothing is shown or
        // dismissed.
        if (a.isFinishing() || a.isDestroyed()) return;
        // If the doc / toggle is off, close any open update popup instantly.
        if (s == null || !s.exists() || Boolean.FALSE.equals(s.getBoolean("enabled"))) {
            dismiss();
            return;
        }
        long newCode = num(s, "newVersionCode");
        long oldCode = num(s, "oldVersionCode");

        // If the package lookup throws, the defaults stand: version code 1 and an empty name,
        // which makes show fall back to the config's oldVersionName.
        long curCode = 1; String curName = "";
        try {
            PackageInfo pi = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
            curCode = PackageInfoCompat.getLongVersionCode(pi);
            if (pi.versionName != null) curName = pi.versionName;
        } catch (Exception ignored) {}

        // Only show when there's a newer release this build is NOT on.
        if (newCode <= 0 || curCode >= newCode) { dismiss(); return; }

        // Builds newer than the declared old version are not prompted.
        if (oldCode > 0 && curCode > oldCode) { dismiss(); return; }

        // A missing "mandatory" field counts as optional.
        boolean mandatory = Boolean.TRUE.equals(s.getBoolean("mandatory"));
        if (!mandatory && laterFor == newCode) return; // user tapped "Later" for this version
        if (current != null && current.isShowing()) return; // already up

        show(a, s, curName, newCode, mandatory);
    }

    private static void show(Activity a, DocumentSnapshot s, String installed,
                             long newCode, boolean mandatory) {
        String newName = s.getString("newVersionName");
        // The chip for the current version prefers the installed versionName and uses the config's
        // oldVersionName only when that name is empty.
        String oldName = !installed.isEmpty() ? installed : s.getString("oldVersionName");
        String notes = s.getString("whatsNew");
        String url = s.getString("downloadUrl");

        Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Mandatory popups ignore Back. Optional ones can be closed with Back, which closes them
        // without setting laterFor, so the next check shows them again.
        d.setCancelable(!mandatory);
        d.setCanceledOnTouchOutside(false);

        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(round(Pal.bg(0xFFFFFFFF), dp(a, 22),
                0xFFE3D7FA, dp(a, 1)));
        card.setPadding(dp(a, 18), dp(a, 16), dp(a, 18), dp(a, 16));

        // Rocket badge with a cool float loop.
        TextView rocket = new TextView(a);
        rocket.setText("\uD83D\uDE80");
        rocket.setTextSize(26);
        rocket.setGravity(Gravity.CENTER);
        rocket.setBackground(round(0xFFF1E9FF, dp(a, 26), 0, 0));
        card.addView(rocket, new LinearLayout.LayoutParams(dp(a, 52), dp(a, 52)));
        FxAnim.floatY(rocket, 4, 900);

        TextView title = new TextView(a);
        title.setText(Lang.t("New update available"));
        title.setTextColor(Pal.fg(0xFF1B1B1B));
        title.setTextSize(17);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = dp(a, 8);
        card.addView(title, tlp);

        // Old → New version chips
        LinearLayout vc = new LinearLayout(a);
        vc.setOrientation(LinearLayout.HORIZONTAL);
        vc.setGravity(Gravity.CENTER);
        vc.addView(versionChip(a, Lang.t("Now"), oldName, 0xFFFFEBEE, 0xFFE53935));
        TextView arrow = new TextView(a);
        arrow.setText("  \u279C  ");
        arrow.setTextSize(16);
        arrow.setTextColor(0xFF9E9E9E);
        vc.addView(arrow);
        vc.addView(versionChip(a, Lang.t("New"), newName, 0xFFE8F5E9, 0xFF2E9E4F));
        LinearLayout.LayoutParams vclp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vclp.topMargin = dp(a, 10);
        card.addView(vc, vclp);

        // "What's new" — parsed into bullets, inside a scrollable frame.
        if (notes != null && !notes.trim().isEmpty()) {
            TextView head = new TextView(a);
            head.setText(Lang.t("What's new"));
            head.setTextColor(0xFF7B3FE4);
            head.setTextSize(12);
            head.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hlp.topMargin = dp(a, 12);
            card.addView(head, hlp);

            StringBuilder sb = new StringBuilder();
            // Blank lines are dropped, and each remaining line becomes one bullet. A leading "•",
            // "-" or "*" is swapped for the bullet, e.g. "- Fixed crash" becomes "•  Fixed crash",
            // and "Added X" becomes "•  Added X". Trimming also strips any trailing carriage
            // return.
            for (String ln : notes.trim().split("\\n")) {
                ln = ln.trim(); if (ln.isEmpty()) continue;
                if (ln.startsWith("\u2022") || ln.startsWith("-") || ln.startsWith("*"))
                    ln = "\u2022  " + ln.substring(1).trim();
                else ln = "\u2022  " + ln;
                if (sb.length() > 0) sb.append("\n");
                sb.append(ln);
            }
            ScrollView nsc = new ScrollView(a);
            TextView body = new TextView(a);
            body.setText(sb.toString());
            body.setTextColor(Pal.fg(0xFF444444));
            body.setTextSize(13);
            body.setLineSpacing(dp(a, 2), 1);
            body.setPadding(dp(a, 12), dp(a, 8), dp(a, 12), dp(a, 8));
            body.setBackground(round(0xFFF6F3FC, dp(a, 12), 0, 0));
            nsc.addView(body);
            LinearLayout.LayoutParams nslp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nslp.topMargin = dp(a, 4);
            card.addView(nsc, nslp);
            // Cap the notes area so a long changelog scrolls instead of growing forever.
            nsc.post(() -> {
                int cap = (int) (a.getResources().getDisplayMetrics().heightPixels * 0.28f);
                if (nsc.getHeight() > cap) {
                    ViewGroup.LayoutParams lp = nsc.getLayoutParams();
                    lp.height = cap; nsc.setLayoutParams(lp);
                }
            });
        }

        // "Update Now" — colour-flowing button
        TextView btn = new TextView(a);
        btn.setText(Lang.t("Update Now"));
        btn.setGravity(Gravity.CENTER);
        btn.setTextColor(0xFFFFFFFF);
        btn.setTextSize(14);
        btn.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 44));
        blp.topMargin = dp(a, 14);
        card.addView(btn, blp);
        FxAnim.colorFlow(btn, new int[]{0xFF7B3FE4, 0xFF2E8BE6, 0xFF00C9A7, 0xFFFF4D8D}, 22, 0, 0);
        FxAnim.pulse(btn, 1.04f, 700);
        btn.setOnClickListener(v -> {
            if (url == null || url.trim().isEmpty()) {
                Toast.makeText(a, Lang.t("Update link not found"), Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                String u = url.trim();
                if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://" + u;
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
            } catch (Exception e) {
                Toast.makeText(a, Lang.t("Could not open this link."), Toast.LENGTH_SHORT).show();
            }
        });

        // "Later" only for optional updates
        if (!mandatory) {
            TextView later = new TextView(a);
            later.setText(Lang.t("Later"));
            later.setGravity(Gravity.CENTER);
            later.setTextColor(0xFF8A8F9C);
            later.setTextSize(13);
            later.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 38));
            llp.topMargin = dp(a, 4);
            card.addView(later, llp);
            // Records the version being postponed, so check skips this optional popup until
            // newVersionCode changes.
            later.setOnClickListener(v -> { laterFor = newCode; d.dismiss(); });
        }

        d.setContentView(card);
        Window w = d.getWindow();
        if (w != null) {
            // A transparent window background lets the card's rounded corners show; the card takes
            // 84% of the screen width.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int width = (int) (a.getResources().getDisplayMetrics().widthPixels * 0.84f);
            w.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            w.setWindowAnimations(android.R.style.Animation_Dialog);
        }
        // Assigned before show so that dismiss and check can find this dialog.
        current = d;
        d.show();
        Lang.watch(d.getWindow().getDecorView());
    }

    private static View versionChip(Activity a, String tag, String ver, int bg, int fg) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(a, 14), dp(a, 6), dp(a, 14), dp(a, 6));
        box.setBackground(round(bg, dp(a, 12), 0, 0));
        TextView t1 = new TextView(a);
        t1.setText(tag);
        t1.setTextSize(10);
        t1.setTextColor(fg);
        t1.setGravity(Gravity.CENTER);
        box.addView(t1);
        TextView t2 = new TextView(a);
        // Null or blank versions show an em dash. Otherwise one leading v or V is removed before
        // adding "v", so "1.2", "v1.2" and "V1.2" all show "v1.2".
        String v = (ver == null || ver.trim().isEmpty()) ? "\u2014" : "v" + ver.trim().replaceFirst("^[vV]", "");
        t2.setText(v);
        t2.setTextSize(15);
        t2.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        t2.setTextColor(fg);
        t2.setGravity(Gravity.CENTER);
        box.addView(t2);
        return box;
    }
}
