/*
 * Screen that shows the daily bonus and a promo-code form, and credits either one to the signed-in
 * user's balance through Firestore transactions. In onCreate two snapshot listeners keep the bonus
 * settings and the user's last claimed day in fields, and each update goes through paintDaily to
 * redraw the claim button. claimDaily and applyPromo first check those cached fields or the typed
 * code locally, then run a transaction that re-reads the documents and applies the same rules
 * before writing. The shared busy flag lets only one of these transactions be in flight at a time,
 * and onDestroy removes both listeners.
 */
package com.sybevan.raki.app;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.HashMap;
import java.util.Map;

public class BonusActivity extends AppCompatActivity {

    private EditText codeInput;
    private TextView dBtn, dTitle, dMsg, dAmount, pStatus;

    /**
     * Listener handles kept so onDestroy can detach them; userReg stays null when nobody is signed
     * in.
     */
    private ListenerRegistration cfgReg, userReg;
    /**
     * Cached copies of the daily_bonus settings and the user's lastBonusDay, used for painting and
     * for the local pre-checks; endsAtMs of 0 means the document has no end time.
     */
    private boolean enabled = false;
    private double amount = 0;
    private long lastDay = 0;
    private long endsAtMs = 0;
    /**
     * Set while a claim or promo transaction runs and cleared in both its success and failure
     * listeners, so taps during that time are ignored.
     */
    private boolean busy = false;

    // Day number shifted by +6 hours, so the day rolls over at local midnight (UTC+6)
static long dayNum() {
    // 6*60*60*1000 is 21,600,000, which fits in an int before it is added to the long time.
    // Example: ten days plus 18:00 UTC, plus six hours, is exactly eleven days, so the result is
    // 11. floorDiv rounds down toward negative infinity rather than toward zero.
    return Math.floorDiv(System.currentTimeMillis() + 6 * 60 * 60 * 1000,
            1000L * 60 * 60 * 24);
}

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // The whole layout is built in code inside a ScrollView; fillViewport stretches the
        // content to at least the screen height.
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Pal.bg(0xFF000000)); sv.setFillViewport(true);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(UiKit.dp(this, 14), UiKit.dp(this, 14), UiKit.dp(this, 14), UiKit.dp(this, 30)); sv.addView(root);

        // ── Top bar ──
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = UiKit.text(this, "‹", 36, 0xFFFFFFFF, false); back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(UiKit.dp(this, 40), LinearLayout.LayoutParams.WRAP_CONTENT));
        top.addView(UiKit.text(this, "Bonus & Promo Code", 24, 0xFFFFFFFF, false));
        root.addView(top, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(this, 6), 0, UiKit.dp(this, 14)));

        // ── DAILY BONUS hero card ──
        LinearLayout dc = new LinearLayout(this); dc.setOrientation(LinearLayout.VERTICAL); dc.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable dg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFFF59E0B, 0xFFEF4444, 0xFF8B5CF6});
        dg.setCornerRadius(UiKit.dp(this, 26)); dc.setBackground(dg); dc.setPadding(UiKit.dp(this, 20), UiKit.dp(this, 24), UiKit.dp(this, 20), UiKit.dp(this, 24));
        dc.addView(UiKit.textRaw(this, "🎁", 44, 0xFFFFFFFF, false));
        dTitle = UiKit.textRaw(this, "Daily Bonus", 24, 0xFFFFFFFF, true); dc.addView(dTitle, UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(this, 6), 0, 0));
        dMsg = UiKit.textRaw(this, "", 15, 0xFFFFF1F2, false); dMsg.setGravity(Gravity.CENTER); dc.addView(dMsg, UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(this, 6), 0, 0));
        dAmount = UiKit.textRaw(this, "৳ 0", 40, 0xFFFFFFFF, true); dc.addView(dAmount, UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(this, 8), 0, 0));
        dBtn = UiKit.textRaw(this, "...", 19, 0xFF1A1A2E, true); dBtn.setGravity(Gravity.CENTER);
        dBtn.setBackground(UiKit.round(this, 0xFFFFFFFF, 16, 0, 0));
        // The button stays clickable in every state; claimDaily decides whether a tap does
        // anything.
        dBtn.setOnClickListener(v -> claimDaily());
        dc.addView(dBtn, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(this, 56), 0, UiKit.dp(this, 16), 0, 0));
        root.addView(dc, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, UiKit.dp(this, 14)));

        // ── PROMO CODE card ──
        LinearLayout pc = new LinearLayout(this); pc.setOrientation(LinearLayout.VERTICAL);
        pc.setBackground(UiKit.round(this, 0xFFFFFFFF, 24, 0, 0)); pc.setPadding(UiKit.dp(this, 18), UiKit.dp(this, 18), UiKit.dp(this, 18), UiKit.dp(this, 18));
        pc.addView(UiKit.text(this, "🏷  Promo Code", 20, 0xFF1A1A2E, true));
        pc.addView(UiKit.text(this, "আপনার প্রোমো কোড লিখুন। একটি কোড একজন একবারই ব্যবহার করতে পারবে।", 14, 0xFF666677, false), UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(this, 6), 0, 0));

        codeInput = new EditText(this);
        codeInput.setHint("PROMO CODE"); codeInput.setSingleLine(true);
        // CAP_CHARACTERS only asks the keyboard for capitals; applyPromo still upper-cases the
        // text itself.
        codeInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        codeInput.setTextSize(18); codeInput.setTextColor(Pal.fg(0xFF1A1A2E)); codeInput.setHintTextColor(Pal.fg(0xFF8A8A99));
        codeInput.setBackground(UiKit.round(this, 0xFFF3F4F8, 14, 0, 0)); codeInput.setPadding(UiKit.dp(this, 16), 0, UiKit.dp(this, 16), 0);
        pc.addView(codeInput, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(this, 54), 0, UiKit.dp(this, 14), 0, 0));

        TextView apply = UiKit.textRaw(this, "Apply Code", 19, 0xFFFFFFFF, true); apply.setGravity(Gravity.CENTER);
        apply.setBackground(UiKit.round(this, 0xFF10B981, 16, 0, 0));
        apply.setOnClickListener(v -> applyPromo());
        pc.addView(apply, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(this, 54), 0, UiKit.dp(this, 12), 0, 0));

        pStatus = UiKit.text(this, "", 15, 0xFF1A1A2E, true); pStatus.setGravity(Gravity.CENTER); pc.addView(pStatus, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(this, 10), 0, 0));
        root.addView(pc);

        setContentView(sv);

        // ── live data ──
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();

        // daily settings realtime
        cfgReg = db.collection("app_settings").document("daily_bonus").addSnapshotListener((d, e) -> {
            if (e != null) return;
            enabled = d != null && d.exists() && Boolean.TRUE.equals(d.getBoolean("enabled"));
            // A missing or non-numeric amount counts as 0, which paintDaily and claimDaily treat
            // as bonus off.
            amount = (d != null && d.get("amount") instanceof Number) ? ((Number) d.get("amount")).doubleValue() : 0;
            com.google.firebase.Timestamp ets = d == null ? null : d.getTimestamp("endsAt");
            endsAtMs = ets == null ? 0 : ets.toDate().getTime();
            String t = d == null ? null : d.getString("title");
            String m = d == null ? null : d.getString("message");
            // Blank or missing title and message fall back to built-in defaults.
            dTitle.setText(t == null || t.trim().isEmpty() ? "Daily Bonus" : t);
            dMsg.setText(m == null || m.trim().isEmpty() ? "প্রতিদিন একবার ফ্রি বোনাস নিন!" : m);
            paintDaily();
        });

        // user realtime (last bonus day)
        if (u != null) {
            // Only a snapshot of an existing user document updates lastDay; errors and missing
            // documents keep the last known value.
            userReg = db.collection("users").document(u.getUid()).addSnapshotListener((d, e) -> {
                if (e != null || d == null || !d.exists()) return;
                // A missing or non-numeric lastBonusDay is read as day 0, which is below any
                // current day number, so the bonus shows as claimable.
                lastDay = d.get("lastBonusDay") instanceof Number ? ((Number) d.get("lastBonusDay")).longValue() : 0;
                paintDaily();
            });
        }
    }

    // ── Daily paint ──
    private void paintDaily() {
        // Can run from either listener before the other has delivered data, so it works from
        // whatever the fields hold at that moment.
        dAmount.setText("৳ " + UiKit.money(amount));
        // Expiry is only checked when a non-zero end time was read. The settings listener does not
        // fire when the clock passes that time, so the button changes only on the next repaint.
        boolean expired = endsAtMs > 0 && endsAtMs < System.currentTimeMillis();
        // The disabled or expired state wins over already-claimed, and both dim the button.
        if (!enabled || expired || amount <= 0) {
            dBtn.setText(expired ? "Daily Bonus শেষ হয়ে গেছে" : "এখন Daily Bonus বন্ধ আছে");
            dBtn.setAlpha(0.6f);
        } else if (lastDay >= dayNum()) {
            dBtn.setText("✅ আজকের বোনাস নেওয়া হয়েছে — কাল আবার আসুন");
            dBtn.setAlpha(0.7f);
        } else {
            dBtn.setText("Claim ৳ " + UiKit.money(amount));
            dBtn.setAlpha(1f);
        }
    }

    /**
     * ABORTED exceptions carry the given message, so the failure listeners can show the reason the
     * transaction stopped.
     */
    private static FirebaseFirestoreException err(String msg) {
        return new FirebaseFirestoreException(msg, FirebaseFirestoreException.Code.ABORTED);
    }

    // ── DAILY claim transaction ──
    private void claimDaily() {
        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
        // A signed-out user or a running transaction makes the tap do nothing.
        if (u == null || busy) return;
        boolean expired = endsAtMs > 0 && endsAtMs < System.currentTimeMillis();
        // These pre-checks use the cached listener values and skip the transaction when it would
        // surely fail. The transaction below checks the same rules again against the documents it
        // reads.
        if (!enabled || expired || amount <= 0) { toast("এখন Daily Bonus বন্ধ আছে"); return; }
        if (lastDay >= dayNum()) { toast("আজকের বোনাস আপনি নিয়ে ফেলেছেন। কাল আবার আসুন।"); return; }
        busy = true;
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference ur = db.collection("users").document(u.getUid());
        DocumentReference cr = db.collection("app_settings").document("daily_bonus");
        db.runTransaction(t -> {
            // Both documents are read before any write, as Firestore transactions require all
            // reads before writes.
            com.google.firebase.firestore.DocumentSnapshot cfg = t.get(cr);
            com.google.firebase.firestore.DocumentSnapshot user = t.get(ur);
            // Unlike the local check, a missing settings document rejects the claim here.
            if (!cfg.exists() || !Boolean.TRUE.equals(cfg.getBoolean("enabled"))) throw err("এখন Daily Bonus বন্ধ আছে");
            com.google.firebase.Timestamp ets = cfg.getTimestamp("endsAt");
            if (ets != null && ets.toDate().getTime() < System.currentTimeMillis()) throw err("Daily Bonus শেষ হয়ে গেছে");
            double amt = BalanceUtil.num(cfg.get("amount"));
            if (amt <= 0) throw err("Bonus amount ঠিক নেই");
            // The day is computed again inside the transaction, so a claim begun near midnight is
            // judged by the time the transaction runs.
            long today = dayNum();
            long ld = user.get("lastBonusDay") instanceof Number ? ((Number) user.get("lastBonusDay")).longValue() : 0;
            if (ld >= today) throw err("আজকের বোনাস আপনি নিয়ে ফেলেছেন");

            // The balance fields from BalanceUtil and the new lastBonusDay go out in one update,
            // so the credit and the once-per-day mark are written together.
            Map<String, Object> upd = BalanceUtil.addDeposit(user, amt);
            upd.put("lastBonusDay", today);
            t.update(ur, upd);

            Map<String, Object> log = new HashMap<>(); log.put("uid", u.getUid()); log.put("userName", user.getString("name") == null ? "Player" : user.getString("name"));
            log.put("amount", amt); log.put("dayNum", today); log.put("createdAt", FieldValue.serverTimestamp());
            // document() creates a new auto-ID document, giving one log entry per successful
            // claim.
            t.set(db.collection("daily_claims").document(), log);
            // The returned amount is what the success listener shows in its toast.
            return amt;
        }).addOnSuccessListener(amt -> { busy = false; toast("🎉 ৳" + UiKit.money(amt) + " বোনাস আপনার ব্যালেন্সে যোগ হয়েছে"); })
          .addOnFailureListener(e -> { busy = false; toast(e.getMessage() == null ? "বোনাস নেওয়া যায়নি, আবার চেষ্টা করুন" : e.getMessage()); });
    }

    // ── PROMO CODE transaction ──
    private void applyPromo() {
        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
        if (u == null || busy) return;
        // Example: " ab c12 " is trimmed to "ab c12", upper-cased to "AB C12", and has its inner
        // space removed to give "ABC12".
        String code = codeInput.getText().toString().trim().toUpperCase().replaceAll("\\s", "");
        // Only 3 to 20 capital letters or digits pass, so the code can be used directly as a
        // document ID below.
        if (!code.matches("[A-Z0-9]{3,20}")) { toast("সঠিক প্রোমো কোড লিখুন"); return; }
        busy = true;
        pStatus.setText("যাচাই করা হচ্ছে..."); pStatus.setTextColor(Pal.fg(0xFF1A1A2E));
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference ur = db.collection("users").document(u.getUid());
        DocumentReference pr = db.collection("promos").document(code);
        // The redemption ID joins code and uid, so each user has at most one redemption document
        // per code, and its existence marks the code as used by that user.
        DocumentReference red = db.collection("promo_redemptions").document(code + "_" + u.getUid());
        db.runTransaction(t -> {
            com.google.firebase.firestore.DocumentSnapshot p = t.get(pr);
            if (!p.exists()) throw err("এই প্রোমো কোড সঠিক নয়");
            if (!Boolean.TRUE.equals(p.getBoolean("active"))) throw err("এই প্রোমো কোড এখন চালু নেই");
            com.google.firebase.Timestamp ex = p.getTimestamp("expiresAt");
            if (ex != null && ex.toDate().getTime() < System.currentTimeMillis()) throw err("এই প্রোমো কোডের মেয়াদ শেষ");
            // A missing or non-numeric maxUses is read as 0, which means no usage limit. With
            // maxUses 5 and usedCount 5 the code is rejected.
            long maxUses = p.get("maxUses") instanceof Number ? ((Number) p.get("maxUses")).longValue() : 0;
            long used = p.get("usedCount") instanceof Number ? ((Number) p.get("usedCount")).longValue() : 0;
            if (maxUses > 0 && used >= maxUses) throw err("এই প্রোমো কোড শেষ হয়ে গেছে");
            // All three documents are read before the first write at the update below.
            if (t.get(red).exists()) throw err("আপনি এই কোড আগেই ব্যবহার করেছেন");

            com.google.firebase.firestore.DocumentSnapshot user = t.get(ur);
            double amt = BalanceUtil.num(p.get("amount"));
            if (amt <= 0) throw err("এই প্রোমো কোডে কোনো বোনাস নেই");
            Map<String, Object> upd = BalanceUtil.addDeposit(user, amt);
            // Stores the code on the user document in the same update as the balance change.
            upd.put("lastPromo", code);
            t.update(ur, upd);

            Map<String, Object> redDoc = new HashMap<>(); redDoc.put("code", code); redDoc.put("uid", u.getUid());
            redDoc.put("userName", user.getString("name") == null ? "Player" : user.getString("name"));
            redDoc.put("amount", amt); redDoc.put("createdAt", FieldValue.serverTimestamp());
            t.set(red, redDoc);
            // The server-side increment keeps usedCount counting up within this transaction, which
            // already read the count for the limit check.
            t.update(pr, "usedCount", FieldValue.increment(1L));
            return amt;
        }).addOnSuccessListener(amt -> { busy = false; codeInput.setText("");
                pStatus.setText("✅ ৳" + UiKit.money(amt) + " বোনাস আপনার ব্যালেন্সে যোগ হয়েছে");
                pStatus.setTextColor(0xFF10B981); })
          .addOnFailureListener(e -> { busy = false; pStatus.setText("❌ " + (e.getMessage() == null ? "কোডটি ব্যবহার করা যায়নি" : e.getMessage()));
                pStatus.setTextColor(0xFFE53935); });
    }

    /**
     * The message passes through Lang.t before being shown in a long toast.
     */
    private void toast(String s) { Toast.makeText(this, Lang.t(s), Toast.LENGTH_LONG).show(); }

    @Override protected void onDestroy() {
        // Removing the registrations stops updates to the views of a destroyed activity.
        if (cfgReg != null) cfgReg.remove();
        if (userReg != null) userReg.remove();
        super.onDestroy();
    }
}
