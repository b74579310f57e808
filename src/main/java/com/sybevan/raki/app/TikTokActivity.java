/*
 * Builds a screen in code where a signed-in user sees view-count payout tiers, submits a TikTok
 * username and video link, and follows their own submissions. Two Firestore snapshot listeners
 * feed the screen: one on the app_settings/tiktok document sets the title, note, tier table and
 * the shared `enabled` flag, and one on the user's tiktok_requests documents redraws the
 * submission list. submit() checks `enabled` and `busy`, validates both inputs, reads the user's
 * profile for a display name, then writes a pending request under an id built from the uid and the
 * link. onDestroy detaches both listeners.
 */
package com.sybevan.raki.app;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TikTokActivity extends AppCompatActivity {

    /**
     * enabled starts true, so submitting is allowed before the first config snapshot arrives; busy
     * blocks a second submit while one is in flight, and every completion path in submit() clears
     * it.
     */
    private boolean enabled = true, busy = false;
    private EditText userInput, linkInput;
    private LinearLayout plansBox, mineBox;
    private TextView titleView, noteView, closedView;
    /**
     * Kept so onDestroy can detach the listeners; mineReg stays null when no user is signed in.
     */
    private ListenerRegistration cfgReg, mineReg;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Pal.bg(Color.BLACK));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(14), dp(14), dp(14), dp(30));
        sv.addView(root);

        // header
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = UiKit.text(this, "\u2039", 36, Color.WHITE, false);
        back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(40), ViewGroup.LayoutParams.WRAP_CONTENT));
        header.addView(UiKit.text(this, "TikTok Income", 24, Color.WHITE, false));
        root.addView(header, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, dp(6), 0, dp(14)));

        // info hero
        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable hd = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF111111, 0xFFFE2C55, 0xFF25F4EE});
        hd.setCornerRadius(dp(26));
        hero.setBackground(hd);
        hero.setPadding(dp(20), dp(22), dp(20), dp(22));
        hero.addView(UiKit.textRaw(this, "\ud83c\udfb5", 40, Color.WHITE, false));
        titleView = UiKit.textRaw(this, "TikTok Income", 24, Color.WHITE, true);
        hero.addView(titleView);
        noteView = UiKit.textRaw(this,
                "\u09ad\u09bf\u09a1\u09bf\u0993 \u09ac\u09be\u09a8\u09be\u09a8, \u09ad\u09bf\u0989 \u09ac\u09be\u09a1\u09bc\u09be\u09a8, \u099f\u09be\u0995\u09be \u0986\u09af\u09bc \u0995\u09b0\u09c1\u09a8!", 14, 0xFFF3F3F3, false);
        noteView.setGravity(Gravity.CENTER);
        hero.addView(noteView, UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, dp(6), 0, 0));
        root.addView(hero, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, dp(14)));

        closedView = UiKit.textRaw(this, "এখন TikTok Income বন্ধ আছে", 16, Color.WHITE, true);
        closedView.setGravity(Gravity.CENTER);
        // Hidden until the config listener sees an explicit disable.
        closedView.setVisibility(View.GONE);
        root.addView(closedView, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, dp(10)));

        // pricing table
        LinearLayout priceCard = card();
        priceCard.addView(UiKit.text(this, "💰 কত ভিউতে কত টাকা", 19, 0xFF1A1A2E, true));
        plansBox = new LinearLayout(this); plansBox.setOrientation(LinearLayout.VERTICAL);
        priceCard.addView(plansBox, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, dp(8), 0, 0));
        root.addView(priceCard, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, dp(14)));

        // submit
        LinearLayout submit = card();
        submit.addView(UiKit.text(this, "📤 আপনার ভিডিও সাবমিট করুন", 19, 0xFF1A1A2E, true));
        userInput = field("TikTok Username (যেমন @yourname)", false);
        submit.addView(userInput, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, dp(52), 0, dp(12), 0, 0));
        linkInput = field("Video Link (https://www.tiktok.com/...)", true);
        submit.addView(linkInput, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, dp(52), 0, dp(10), 0, 0));
        TextView send = UiKit.textRaw(this, "Submit Video", 19, Color.WHITE, true);
        send.setGravity(Gravity.CENTER); send.setBackground(UiKit.round(this, 0xFFFE2C55, 16, 0, 0));
        send.setOnClickListener(v -> submit());
        submit.addView(send, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, dp(54), 0, dp(14), 0, 0));
        submit.addView(UiKit.text(this, "অ্যাডমিন আপনার ভিডিওর ভিউ দেখে অ্যাকসেপ্ট করলে টাকা আপনার Winning Balance-এ যোগ হবে।", 13, 0xFF666677, false),
                UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, dp(8), 0, 0));
        root.addView(submit, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, dp(14)));

        // mine
        root.addView(UiKit.textRaw(this, "আমার সাবমিশন", 18, Color.WHITE, true),
                UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, dp(8)));
        mineBox = new LinearLayout(this); mineBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(mineBox);

        // The content view is set before the listeners are attached, so their callbacks always
        // find the views they fill.
        setContentView(sv);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        cfgReg = db.collection("app_settings").document("tiktok").addSnapshotListener((d, e) -> {
            // On a listener error the screen keeps whatever it last showed.
            if (e != null) return;
            // Only an explicit false disables the feature; a missing document, a missing field or
            // a null value all count as enabled.
            enabled = d == null || !d.exists() || !Boolean.FALSE.equals(d.getBoolean("enabled"));
            closedView.setVisibility(enabled ? View.GONE : View.VISIBLE);
            // A missing or blank title leaves the current text in place; the note follows the same
            // rule.
            if (d != null && d.getString("title") != null && !d.getString("title").trim().isEmpty())
                titleView.setText(d.getString("title"));
            if (d != null && d.getString("note") != null && !d.getString("note").trim().isEmpty())
                noteView.setText(d.getString("note"));
            // Cleared first so each snapshot replaces the tier rows instead of appending to them.
            plansBox.removeAllViews();
            List<double[]> tiers = new ArrayList<>();
            // Entries in "tiers" that are not maps are skipped; views and amount in each map go
            // through BalanceUtil.num.
            if (d != null && d.get("tiers") instanceof List) for (Object o : (List<?>) d.get("tiers"))
                if (o instanceof Map) { Map<?, ?> t = (Map<?, ?>) o;
                    tiers.add(new double[]{BalanceUtil.num(t.get("views")), BalanceUtil.num(t.get("amount"))}); }
            // Sorted ascending by view threshold, so the cheapest tier is listed first whatever
            // the stored order.
            Collections.sort(tiers, (a, c) -> Double.compare(a[0], c[0]));
            if (tiers.isEmpty()) plansBox.addView(UiKit.text(this, "শীঘ্রই প্ল্যান যোগ হবে", 15, 0xFF8A8A99, false));
            for (double[] t : tiers) {
                LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
                row.setBackground(UiKit.round(this, 0xFFF3F4F8, 14, 0, 0)); row.setPadding(dp(14), dp(12), dp(14), dp(12));
                // Zero width with weight 1 lets the views label take the free space and pushes the
                // amount to the right edge.
                row.addView(UiKit.text(this, "👁 " + views(t[0]) + " views", 17, 0xFF1A1A2E, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.addView(UiKit.text(this, "৳ " + UiKit.money(t[1]), 19, 0xFF10B981, true));
                plansBox.addView(row, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, dp(8), 0, 0));
            }
        });

        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
        // The query only filters by uid, with no ordering, so ordering happens on the client
        // below.
        if (u != null) mineReg = db.collection("tiktok_requests").whereEqualTo("uid", u.getUid())
                .addSnapshotListener((snap, e) -> {
                    // On an error snap is null and the list keeps its last contents.
                    if (snap == null) return;
                    List<DocumentSnapshot> ds = new ArrayList<>(snap.getDocuments());
                    // Arguments are swapped (c before a) to sort newest first. A missing createdAt
                    // counts as 0 and sorts last. That includes a local write whose server
                    // timestamp is still pending, because getTimestamp returns null for it by
                    // default.
                    Collections.sort(ds, (a, c) -> Long.compare(ms(c), ms(a)));
                    mineBox.removeAllViews();
                    if (ds.isEmpty()) mineBox.addView(UiKit.textRaw(this, "এখনো কিছু সাবমিট করেননি", 14, 0xFF8A8A99, false));
                    for (DocumentSnapshot d : ds) {
                        // A missing status reads as pending, and the label below shows any status
                        // other than approved or rejected as pending too.
                        String s = d.getString("status") == null ? "pending" : d.getString("status");
                        LinearLayout card = card();
                        LinearLayout r = new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL);
                        // Any '@' is stripped before one is prepended, so stored names with or
                        // without it display the same; a missing username shows as "null".
                        r.addView(UiKit.text(this, "@" + String.valueOf(d.getString("tiktokUsername")).replace("@", ""), 16, 0xFF1A1A2E, true),
                                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        r.addView(UiKit.text(this, "approved".equals(s) ? "✅ Paid ৳" + UiKit.money(d.get("amount"))
                                : "rejected".equals(s) ? "❌ Rejected" : "⏳ Pending", 14,
                                "approved".equals(s) ? 0xFF10B981 : "rejected".equals(s) ? 0xFFE53935 : 0xFFEF6C00, true));
                        card.addView(r);
                        card.addView(UiKit.text(this, String.valueOf(d.getString("videoUrl")), 12, 0xFF666677, false));
                        Timestamp c = d.getTimestamp("createdAt");
                        // Formatted with US month names and a 12-hour clock in the device's time
                        // zone.
                        if (c != null) card.addView(UiKit.text(this, new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(c.toDate()), 12, 0xFF8A8A99, false));
                        // The admin's reason is shown only on rejected requests, and only when it
                        // is non-empty.
                        if ("rejected".equals(s) && d.getString("adminNote") != null && !d.getString("adminNote").isEmpty())
                            card.addView(UiKit.text(this, "কারণ: " + d.getString("adminNote"), 13, 0xFFE53935, false));
                        mineBox.addView(card, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, dp(8)));
                    }
                });
    }

    /**
     * Sort key for the list: milliseconds of createdAt, or 0 when absent.
     */
    private long ms(DocumentSnapshot d) { Timestamp t = d.getTimestamp("createdAt"); return t == null ? 0 : t.toDate().getTime(); }
    /**
     * Tier labels: below 1000 the value is truncated to a whole number (999.9 gives "999"); exact
     * thousands drop decimals (2000 gives "2K"); other values pass the thousands through
     * UiKit.money (1500 passes 1.5).
     */
    private static String views(double v) { if (v >= 1000) { double k = v / 1000; return v % 1000 == 0 ? (long) k + "K" : UiKit.money(k) + "K"; } return String.valueOf((long) v); }

    // ---------------- helpers ----------------
    private int dp(int v) { return UiKit.dp(this, v); }
    /**
     * White rounded vertical container shared by the price card, submit card and each submission
     * entry.
     */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(UiKit.round(this, Color.WHITE, 22, 0, 0)); c.setPadding(dp(16), dp(16), dp(16), dp(16));
        return c;
    }
    /**
     * url=true adds the URI keyboard variation; both kinds are single-line text inputs.
     */
    private EditText field(String hint, boolean url) {
        EditText e = new EditText(this); e.setHint(hint); e.setSingleLine(true);
        e.setInputType(url ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI : InputType.TYPE_CLASS_TEXT);
        e.setTextSize(15); e.setTextColor(Pal.fg(0xFF1A1A2E)); e.setHintTextColor(Pal.fg(0xFF8A8A99));
        e.setBackground(UiKit.round(this, 0xFFF3F4F8, 14, 0, 0));
        e.setPadding(dp(14), 0, dp(14), 0);
        return e;
    }

    // ---------------- business ----------------
    private void submit() {
        // Signed-out users and taps while a submit is running are ignored without a message.
        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
        if (u == null || busy) return;
        if (!enabled) { toast("এখন TikTok Income বন্ধ আছে"); return; }
        // Every '@' is removed, not only a leading one; the result must be 2 to 60 characters.
        String username = userInput.getText().toString().trim().replace("@", "");
        String link = linkInput.getText().toString().trim();
        if (username.length() < 2 || username.length() > 60) { toast("সঠিক TikTok Username লিখুন"); return; }
        if (!link.matches("(?i)https?://\\S+") || link.length() > 300 || !link.toLowerCase(Locale.ROOT).contains("tiktok")) {
            toast("সঠিক TikTok ভিডিও লিংক দিন"); return;
        }
        // Set only after validation passes, so a rejected input never leaves the button locked.
        busy = true;
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // one request per user and video link (query and fragment ignored)
        String docId = u.getUid() + "_" + Integer.toHexString(link.toLowerCase(Locale.ROOT).replaceAll("[?#].*$", "").hashCode());
        // The profile read only supplies the display name; a missing document or name stores
        // "Player". If the read fails, nothing is written.
        db.collection("users").document(u.getUid()).get().addOnSuccessListener(me -> {
            Map<String, Object> m = new HashMap<>();
            m.put("uid", u.getUid());
            m.put("userName", me != null && me.getString("name") != null ? me.getString("name") : "Player");
            m.put("tiktokUsername", username);
            m.put("videoUrl", link);
            m.put("status", "pending");
            m.put("createdAt", FieldValue.serverTimestamp());
            // set() uses the derived id, so the same user sending the same link, even with a
            // different query string, fragment or letter case, targets the same document. On
            // success only the link field is cleared, so the username stays for the next video.
            db.collection("tiktok_requests").document(docId).set(m)
                    .addOnSuccessListener(r -> { busy = false; linkInput.setText(""); toast("\u2705 \u09b8\u09be\u09ac\u09ae\u09bf\u099f \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964 \u0985\u09cd\u09af\u09be\u09a1\u09ae\u09bf\u09a8 \u099a\u09c7\u0995 \u0995\u09b0\u09c7 \u099c\u09be\u09a8\u09be\u09ac\u09c7\u0964"); })
                    .addOnFailureListener(e -> { busy = false; toast("\u09b8\u09be\u09ac\u09ae\u09bf\u099f \u09b9\u09af\u09bc\u09a8\u09bf\u0964 \u098f\u0987 \u09ad\u09bf\u09a1\u09bf\u0993 \u0986\u0997\u09c7\u0987 \u09b8\u09be\u09ac\u09ae\u09bf\u099f \u0995\u09b0\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7, \u0985\u09a5\u09ac\u09be TikTok Income \u09ac\u09a8\u09cd\u09a7 \u0986\u099b\u09c7\u0964"); });
        }).addOnFailureListener(e -> { busy = false; toast("ইন্টারনেট চেক করুন"); });
    }

    /**
     * Every message is passed through Lang.t before it is shown.
     */
    private void toast(String s) { Toast.makeText(this, Lang.t(s), Toast.LENGTH_LONG).show(); }

    /**
     * Removing both registrations stops snapshot callbacks from rebuilding views after the
     * activity is gone.
     */
    @Override protected void onDestroy() {
        if (cfgReg != null) cfgReg.remove();
        if (mineReg != null) mineReg.remove();
        super.onDestroy();
    }
}
