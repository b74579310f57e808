/*
 * Builds a withdrawal screen in code and keeps it in sync with two Firestore listeners. One
 * listener watches the signed-in user's document and refreshes the withdrawable and total
 * balances. The other watches the withdraw settings document and updates limits, per-method
 * switches, logos and notice text. Tapping a tile sets the selected index. submit() validates the
 * form against the latest listener values, then counts today's non-rejected withdrawals before
 * sendWithdraw deducts the amount and writes a pending record in one Firestore transaction. Both
 * listeners are removed in onDestroy.
 */
package com.sybevan.raki.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Manual withdrawal: choose method, mobile number, amount. The request is recorded with
 *  status=pending and the winning balance is deducted at request time. */
public class WithdrawActivity extends AppCompatActivity {

    /**
     * Index order is shared by COLORS, methodOn, tiles, tileImg, tileLab, imgSeen and the settings
     * keys in onCreate. A new method needs an entry in each, and the loops hard-code 3.
     */
    private static final String[] METHODS = {"bKash", "Nagad", "Rocket"};
    private static final int[] COLORS = {0xFFE2136E, 0xFFF6921E, 0xFF8C3494}; // bkash / nagad / rocket

    /**
     * Withdrawable balance taken from the user listener. It stays 0 until the first snapshot
     * arrives, so submit rejects any positive amount before then.
     */
    private double balance = 0;
    /**
     * These defaults apply until the settings snapshot arrives. A snapshot missing minAmount,
     * maxAmount or dailyLimit keeps the previous value. dailyAmountLimit instead resets to 0,
     * which turns the daily amount check off.
     */
    private long minAmount = 100, maxAmount = 505, dailyAmountLimit = 0, dailyLimit = 1;
    private boolean wEnabled = true;
    private final boolean[] methodOn = {true, true, true};
    private String wNotice = "", wOff = "";
    private double totalMoney = 0;
    /**
     * Index into METHODS of the chosen tile, or -1 for none. It is reset to -1 when the settings
     * switch its method off.
     */
    private int selected = -1;

    private EditText number, amount;
    private TextView balanceView, totalView, minNote, submit;
    private final View[] tiles = new View[3];
    private final ImageView[] tileImg = new ImageView[3];
    private final TextView[] tileLab = new TextView[3];
    /**
     * Starts null, so a field missing on the first snapshot counts as unchanged and that logo
     * stays hidden.
     */
    private final String[] imgSeen = new String[3];      // last-seen image data per method
    private ListenerRegistration userReg, setReg;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Pal.bg(0xFF000000));
        scroll.setFillViewport(true);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(UiKit.dp(this, 14), UiKit.dp(this, 14), UiKit.dp(this, 14), UiKit.dp(this, 30));
        scroll.addView(page);

        // title row (back + title)
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = UiKit.text(this, "‹", 36, 0xFFFFFFFF, false);
        back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(UiKit.dp(this, 40), ViewGroup.LayoutParams.WRAP_CONTENT));
        top.addView(UiKit.text(this, "Withdraw Money", 24, 0xFFFFFFFF, false));
        page.addView(top, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(this, 6), 0, UiKit.dp(this, 14)));

        // ----- winning balance card -----
        LinearLayout bal = new LinearLayout(this);
        bal.setOrientation(LinearLayout.VERTICAL);
        bal.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF6D28D9, 0xFF2563EB, 0xFF06B6D4});
        bg.setCornerRadius(UiKit.dp(this, 26));
        bal.setBackground(bg);
        bal.setPadding(UiKit.dp(this, 20), UiKit.dp(this, 26), UiKit.dp(this, 20), UiKit.dp(this, 26));

        TextView icon = UiKit.text(this, "👛", 40, 0xFF000000, false);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(UiKit.round(this, 0x33FFFFFF, 40, 0x66FFFFFF, 2));
        bal.addView(icon, new LinearLayout.LayoutParams(UiKit.dp(this, 76), UiKit.dp(this, 76)));

        bal.addView(UiKit.text(this, "Winning Balance (উইথড্র করা যাবে)", 18, 0xFFE0E7FF, true),
                UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(this, 10), 0, 0));
        balanceView = UiKit.text(this, "BDT 0", 42, 0xFFFFFFFF, true);
        bal.addView(balanceView);
        totalView = UiKit.text(this, "Total Money: ৳ 0", 15, 0xFFE0E7FF, false);
        bal.addView(totalView, UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(this, 6), 0, 0));

        TextView winNote = UiKit.text(this, "শুধু Winning Balance থেকে উইথড্র করা যায়। Deposit ও Bonus ব্যালেন্স উইথড্র হয় না।",
                13, 0xFFE0E7FF, false);
        winNote.setGravity(Gravity.CENTER);
        bal.addView(winNote, UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(this, 8), 0, 0));

        page.addView(bal, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, UiKit.dp(this, 14)));

        // ----- choose payment method -----
        LinearLayout methodCard = card();
        methodCard.addView(UiKit.text(this, "🏦  Select Payment Method", 20, 0xFF1A1A2E, true));
        LinearLayout tileRow = new LinearLayout(this);
        // Each tile captures its own index in idx for the click handler. Tapping a switched-off
        // method only shows a toast and leaves the current selection as it was.
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            LinearLayout tile = new LinearLayout(this);
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setGravity(Gravity.CENTER);
            tile.setPadding(0, UiKit.dp(this, 12), 0, UiKit.dp(this, 12));

            // tiny logo (set at runtime from the Firestore image, or hidden)
            ImageView logo = new ImageView(this);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setVisibility(View.GONE);
            tile.addView(logo, new LinearLayout.LayoutParams(UiKit.dp(this, 56), UiKit.dp(this, 56)));
            TextView label = UiKit.text(this, "●\n" + METHODS[i], 16, COLORS[i], true);
            label.setGravity(Gravity.CENTER);
            tile.addView(label);
            tileImg[i] = logo;
            tileLab[i] = label;
            tile.setOnClickListener(v -> {
                if (!methodOn[idx]) { toast("এই মেথডে এখন উইথড্র বন্ধ আছে"); return; }
                selected = idx;
                paintTiles();
            });
            tiles[i] = tile;
            // Zero width with weight 1 splits the row into three equal tiles. Only the inner edges
            // get a 5dp margin, so the outer tiles line up with the card padding.
            LinearLayout.LayoutParams lp = UiKit.margins(0, ViewGroup.LayoutParams.WRAP_CONTENT,
                    UiKit.dp(this, i == 0 ? 0 : 5), 0, UiKit.dp(this, i == 2 ? 0 : 5), 0);
            lp.weight = 1;
            tileRow.addView(tile, lp);
        }
        // Draws the unselected state before any settings snapshot has arrived.
        paintTiles();
        methodCard.addView(tileRow, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(this, 14), 0, 0));
        page.addView(methodCard, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, UiKit.dp(this, 14)));

        // ----- details card -----
        LinearLayout form = card();
        form.addView(UiKit.text(this, "💳  Withdrawal Details", 20, 0xFF1A1A2E, true));

        number = input("📞  Mobile Number", InputType.TYPE_CLASS_PHONE);
        amount = input("৳  Amount to Withdraw", InputType.TYPE_CLASS_NUMBER);
        form.addView(number, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(this, 54), 0, UiKit.dp(this, 14), 0, 0));
        form.addView(amount, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(this, 54), 0, UiKit.dp(this, 10), 0, 0));

        // Placeholder text; the settings listener replaces it with the live limits or the disabled
        // message.
        minNote = UiKit.text(this, "ⓘ  MINIMUM WITHDRAW 100 TK", 16, 0xFF9A4A0C, true);
        minNote.setBackgroundColor(Pal.bg(0xFFFDEEDC));
        minNote.setPadding(UiKit.dp(this, 14), UiKit.dp(this, 14), UiKit.dp(this, 14), UiKit.dp(this, 14));
        form.addView(minNote, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(this, 14), 0, 0));

        submit = UiKit.text(this, "Withdraw Money", 20, 0xFFFFFFFF, true);
        submit.setGravity(Gravity.CENTER);
        submit.setBackground(UiKit.round(this, 0xFF10B981, 16, 0, 0));
        submit.setOnClickListener(v -> submit());
        form.addView(submit, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(this, 58), 0, UiKit.dp(this, 16), 0, 0));

        page.addView(form);
        setContentView(scroll);

        // ----- live data -----
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
        if (u != null) {
            // Registered only when a user is signed in. With no user the balance stays 0, so
            // submit rejects amounts at the balance check.
            userReg = db.collection("users").document(u.getUid()).addSnapshotListener((ds, e) -> {
                if (e == null && ds != null && ds.exists()) {
                    // Index 1 of the returned array is treated as the withdrawable balance, and
                    // the total adds index 0. For example, {50, 120} shows 120 as the balance and
                    // 170 as the total.
                    double[] bd = BalanceUtil.split(ds);
                    balance = bd[1];
                    totalMoney = bd[0] + bd[1];
                    balanceView.setText("BDT " + UiKit.money(balance));
                    totalView.setText("Total Money: ৳ " + UiKit.money(totalMoney));
                }
            });
        }
        setReg = db.collection("app_settings").document("withdraw")
                .addSnapshotListener((ds, e) -> {
                    if (e == null && ds != null && ds.exists()) {
                        // A missing or non-numeric field leaves the current limit in place.
                        // longValue truncates fractions, so 99.9 becomes 99.
                        if (ds.get("minAmount") instanceof Number) minAmount = ((Number) ds.get("minAmount")).longValue();
                        if (ds.get("maxAmount") instanceof Number) maxAmount = ((Number) ds.get("maxAmount")).longValue();
                        if (ds.get("dailyLimit") instanceof Number) dailyLimit = ((Number) ds.get("dailyLimit")).longValue();
                        dailyAmountLimit = ds.get("dailyAmountLimit") instanceof Number ? ((Number) ds.get("dailyAmountLimit")).longValue() : 0;
                        // A missing field yields null, which counts as enabled; only an explicit
                        // false turns withdrawal or a method off.
                        wEnabled = !Boolean.FALSE.equals(ds.getBoolean("enabled"));
                        methodOn[0] = !Boolean.FALSE.equals(ds.getBoolean("bkashEnabled"));
                        methodOn[1] = !Boolean.FALSE.equals(ds.getBoolean("nagadEnabled"));
                        methodOn[2] = !Boolean.FALSE.equals(ds.getBoolean("rocketEnabled"));
                        // per-method logo images (base64 inline, set at runtime)
                        String[] keys = {"bkashImg", "nagadImg", "rocketImg"};
                        for (int i = 0; i < 3; i++) {
                            String val = ds.getString(keys[i]);
                            // Decodes only when the field differs from the string last seen, so
                            // unchanged logos are not decoded again on every snapshot.
                            if (!Objects.equals(val, imgSeen[i])) {
                                imgSeen[i] = val;
                                Bitmap bmp = null;
                                if (val != null && !val.isEmpty()) {
                                    try {
                                        // Invalid base64 is caught and treated like an empty
                                        // value. A null result from decodeByteArray also falls
                                        // back to the dot-and-name label.
                                        byte[] bb = Base64.decode(val, Base64.DEFAULT);
                                        bmp = BitmapFactory.decodeByteArray(bb, 0, bb.length);
                                    } catch (Exception ex) { bmp = null; }
                                }
                                tileImg[i].setImageBitmap(bmp);
                                tileImg[i].setVisibility(bmp != null ? View.VISIBLE : View.GONE);
                                // With a logo shown the label is just the name; without one it
                                // keeps the dot line above the name.
                                tileLab[i].setText(bmp != null ? METHODS[i] : ("●\n" + METHODS[i]));
                            }
                        }
                        wNotice = ds.getString("notice") == null ? "" : ds.getString("notice").trim();
                        wOff = ds.getString("disabledMessage") == null ? "" : ds.getString("disabledMessage").trim();
                        // Drops a selection whose method was just switched off, so submit cannot
                        // use it. This must run before paintTiles so the highlight is cleared too.
                        if (selected >= 0 && !methodOn[selected]) selected = -1;
                        paintTiles();
                        if (!wEnabled) {
                            minNote.setText("⛔  " + (wOff.isEmpty()
                                    ? "এখন উইথড্র বন্ধ আছে। পরে আবার চেষ্টা করুন।" : wOff));
                            // The button stays clickable and is only dimmed; submit() repeats the
                            // enabled check itself.
                            submit.setAlpha(0.45f);
                        } else {
                            // In English mode this gives, for example, "MINIMUM 100 TK · MAXIMUM
                            // 505 TK · 1 per day". The daily amount cap is appended only when it
                            // is above 0, and the notice goes on its own line when it is
                            // non-empty.
                            minNote.setText("ⓘ  MINIMUM " + minAmount + " TK  ·  MAXIMUM " + maxAmount
                                    + (Lang.isBn() ? " TK  ·  দিনে " + dailyLimit + " বার" : " TK  ·  " + dailyLimit + " per day")
                                    + (dailyAmountLimit > 0
                                    ? (Lang.isBn() ? "  ·  দিনে মোট " + dailyAmountLimit + " TK" : "  ·  " + dailyAmountLimit + " TK total/day") : "")
                                    + (wNotice.isEmpty() ? "" : "\n" + wNotice));
                            submit.setAlpha(1f);
                        }
                    }
                });
    }

    // ---------- UI helpers ----------

    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(UiKit.round(this, 0xFFFFFFFF, 24, 0, 0));
        c.setPadding(UiKit.dp(this, 18), UiKit.dp(this, 18), UiKit.dp(this, 18), UiKit.dp(this, 18));
        return c;
    }

    /**
     * Horizontal padding only, so the field's height comes from the 54dp layout params set in
     * onCreate.
     */
    private EditText input(String hint, int inputType) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setInputType(inputType);
        e.setSingleLine(true);
        e.setTextSize(18);
        e.setTextColor(Pal.fg(0xFF1A1A2E));
        e.setHintTextColor(Pal.fg(0xFF8A8A99));
        e.setBackground(UiKit.round(this, 0xFFF3F4F8, 14, 0, 0));
        e.setPadding(UiKit.dp(this, 16), 0, UiKit.dp(this, 16), 0);
        return e;
    }

    /**
     * Dims switched-off tiles to 30% and gives the selected tile a tinted fill with a 4-width
     * border in its method colour; the others get a grey 2-width border. Called after every
     * selection or settings change.
     */
    private void paintTiles() {
        for (int i = 0; i < 3; i++) {
            boolean sel = (i == selected);
            tiles[i].setAlpha(methodOn[i] ? 1f : 0.3f);
            tiles[i].setBackground(UiKit.round(this,
                    sel ? 0xFFF3EEFF : 0xFFFFFFFF, 14,
                    sel ? COLORS[i] : 0xFFDDDDE5, sel ? 4 : 2));
        }
    }

    // ---------- submit ----------

    private void submit() {
        // Checks run in a fixed order and stop at the first failure with a toast: enabled, method
        // chosen, number format, amount parse, min, max, balance.
        if (!wEnabled) {
            toast(wOff.isEmpty() ? "এখন উইথড্র বন্ধ আছে। পরে আবার চেষ্টা করুন।" : wOff);
            return;
        }
        if (selected < 0) { toast("পেমেন্ট মেথড সিলেক্ট করুন"); return; }

        String accNum = number.getText().toString().trim();
        // The number must be exactly 11 digits beginning with 01. A 10-digit string or one with a
        // + prefix fails.
        if (!accNum.matches("01\\d{9}")) { toast("সঠিক ১১ ডিজিটের মোবাইল নম্বর দিন"); return; }

        long amt;
        // Accepts whole numbers only. Decimals, empty text or values beyond long range land in the
        // catch.
        try { amt = Long.parseLong(amount.getText().toString().trim()); }
        catch (Exception e) { toast("সঠিক Amount দিন"); return; }
        if (amt < minAmount) { toast("সর্বনিম্ন উইথড্র " + minAmount + " TK"); return; }
        if (amt > maxAmount) { toast("একবারে সর্বোচ্চ " + maxAmount + " TK উইথড্র করা যাবে"); return; }
        // Compares against the balance last pushed by the user listener. sendWithdraw checks again
        // against the stored document inside the transaction.
        if (amt > balance) {
            toast("আপনার Winning Balance (৳" + UiKit.money(balance) + ") যথেষ্ট নয়। "
                    + "শুধু Winning Balance উইথড্র করা যায়।");
            return;
        }

        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
        if (u == null) return;
        // Blocks repeat taps while the query and transaction run. Every failure path below
        // re-enables the button, and success closes the screen.
        submit.setEnabled(false);

        // Copied into locals before the async query, so the request uses the values seen at
        // validation even if the selection or fields change meanwhile.
        String method = METHODS[selected];
        long requestedAmount = amt;
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        // check today's withdraw requests (count and total amount) first
        db.collection("transactions").whereEqualTo("uid", u.getUid()).get()
                .addOnSuccessListener(snap -> {
                    // Start of the current day in the device's local time zone. The query fetches
                    // all of the user's transactions, and those created before this moment are
                    // skipped.
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);
                    long startOfDay = c.getTimeInMillis();

                    int today = 0;
                    long todayAmount = 0;
                    for (DocumentSnapshot d : snap.getDocuments()) {
                        // Rejected withdrawals count toward neither daily limit; pending ones and
                        // any other status do.
                        if (!"withdraw".equals(d.getString("type")) || "rejected".equals(d.getString("status"))) continue;
                        Timestamp t = d.getTimestamp("createdAt");
                        // A missing createdAt is counted as today.
                        if (t != null && t.toDate().getTime() < startOfDay) continue;
                        today++;
                        // A missing or non-numeric amount adds 0.
                        todayAmount += d.get("amount") instanceof Number ? ((Number) d.get("amount")).longValue() : 0;
                    }
                    // Example: with a cap of 1000, 700 already today and a request of 400, the
                    // total of 1100 exceeds the cap. The request is refused and the toast reports
                    // 300 remaining. max() keeps the remainder at 0 if today's total is already
                    // over the cap.
                    if (dailyAmountLimit > 0 && todayAmount + requestedAmount > dailyAmountLimit) {
                        submit.setEnabled(true);
                        long remaining = Math.max(dailyAmountLimit - todayAmount, 0);
                        toast("আজকের উইথড্র লিমিট " + dailyAmountLimit + " TK। আজ আর সর্বোচ্চ "
                                + remaining + " TK উইথড্র করা যাবে।");
                        return;
                    }
                    // The amount cap is checked before the count. With dailyLimit 1, one earlier
                    // non-rejected withdrawal today blocks this request.
                    if (today >= dailyLimit) {
                        submit.setEnabled(true);
                        toast("আজ আপনি ইতিমধ্যে উইথড্র রিকোয়েস্ট দিয়েছেন। প্রতিদিন শুধু "
                                + dailyLimit + " বার উইথড্র করা যায়।");
                        return;
                    }
                    sendWithdraw(db, u, method, accNum, requestedAmount);
                })
                .addOnFailureListener(e -> { submit.setEnabled(true);
                    toast("চেক করা যায়নি, আবার চেষ্টা করুন"); });
    }

    /**
     * Only here are the balance check and the writes atomic; the checks in submit() merely filter
     * requests before this point.
     */
    private void sendWithdraw(FirebaseFirestore db, FirebaseUser u, String method, String accountNumber, long amt) {
        DocumentReference userRef = db.collection("users").document(u.getUid());
        db.runTransaction(t -> {
            // Reads the user document inside the transaction, so the deduction uses the stored
            // balance. A null map aborts the whole transaction, so no transaction document is
            // written either.
            Map<String, Object> deduct = BalanceUtil.deductWinning(t.get(userRef), amt);
            if (deduct == null) throw new FirebaseFirestoreException("আপনার Winning Balance যথেষ্ট নয়",
                    FirebaseFirestoreException.Code.ABORTED);
            // The deduction and the pending record are committed together or not at all.
            t.update(userRef, deduct);
            Map<String, Object> tx = new HashMap<>();
            tx.put("uid", u.getUid());
            tx.put("type", "withdraw");
            tx.put("method", method);
            tx.put("accountNumber", accountNumber);
            tx.put("txnId", "");            // withdrawals carry no transaction id
            tx.put("amount", amt);
            tx.put("status", "pending");
            tx.put("createdAt", FieldValue.serverTimestamp());
            t.set(db.collection("transactions").document(), tx);
            return null;
        }).addOnSuccessListener(r -> { toast("উইথড্র রিকোয়েস্ট পাঠানো হয়েছে ✓"); finish(); })
          .addOnFailureListener(e -> { submit.setEnabled(true);
              // Shows the exception's message when it has one, such as the insufficient-balance
              // abort thrown above.
              toast(e.getMessage() == null ? "রিকোয়েস্ট পাঠানো যায়নি" : e.getMessage()); });
    }

    /**
     * Every message passes through Lang.t before it is shown.
     */
    private void toast(String m) { Toast.makeText(this, Lang.t(m), Toast.LENGTH_LONG).show(); }

    @Override
    protected void onDestroy() {
        // Stops both listeners from updating views after the activity is gone. userReg stays null
        // when no user was signed in at creation.
        if (userReg != null) userReg.remove();
        if (setReg != null) setReg.remove();
        super.onDestroy();
    }
}
