/*
 * Builds the wallet screen entirely in code and keeps it in sync with Firestore through two
 * snapshot listeners. onCreate lays out a balance card, deposited and winning totals, deposit and
 * withdraw buttons, quick-action rows and a learn-and-support box. When a user is signed in, one
 * listener rewrites the three amount labels from that user's document. The other listener rebuilds
 * the learn box from app_settings/learn; it first shows built-in defaults through showLearn(null).
 * Both registrations are kept in fields so onDestroy can detach them.
 */
package com.sybevan.raki.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.List;
import java.util.Map;

public class WalletActivity extends AppCompatActivity {
    /**
     * Kept as fields because the user-document listener rewrites all three labels on every
     * snapshot; deposited and winning are created in onCreate and styled by statCol.
     */
    private TextView balance, deposited, winning;
    /**
     * Container that showLearn clears and refills with exactly three rows on every call.
     */
    private LinearLayout learnBox;
    /**
     * Held so onDestroy can remove the listeners; userReg stays null when nobody is signed in.
     */
    private ListenerRegistration userReg, learnReg;

    /**
     * Builds the view tree top to bottom, sets it as content, shows default learn rows, then
     * attaches the Firestore listeners that update the amount labels and the learn box.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fillViewport stretches the content to at least the screen height when it is shorter than
        // the viewport.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Pal.bg(0xFF1B1B1B));
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(UiKit.dp(this, 14), UiKit.dp(this, 14), UiKit.dp(this, 14), UiKit.dp(this, 30));
        scroll.addView(content);

        // Back + title
        TextView back = UiKit.text(this, "←  Wallet", 20, Color.WHITE, true);
        back.setPadding(UiKit.dp(this, 4), 0, 0, UiKit.dp(this, 12));
        // The title text doubles as the back control; finish returns to whatever activity started
        // this one.
        back.setOnClickListener(v -> finish());
        content.addView(back);

        // Wallet card
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        android.graphics.drawable.GradientDrawable grad = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF5B2A86, 0xFF3A4FBF, 0xFF0A0A2A});
        grad.setCornerRadius(UiKit.dp(this, 22));
        grad.setStroke(2, Pal.bg(0x99FFFFFF));
        card.setBackground(grad);
        card.setPadding(UiKit.dp(this, 20), UiKit.dp(this, 22), UiKit.dp(this, 20), UiKit.dp(this, 18));

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView brand = UiKit.text(this, "💳  ARENA PLAY", 20, Color.WHITE, true);
        brand.setLetterSpacing(0.1f);
        head.addView(brand, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView wal = UiKit.text(this, "WALLET", 17, 0xFFFFF176, true);
        wal.setLetterSpacing(0.2f);
        head.addView(wal);
        card.addView(head);

        card.addView(UiKit.text(this, "Available Balance", 18, 0xFFE6EE9C, false),
                UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(this, 22), 0, 0));
        // Shows a zero placeholder until the first user snapshot arrives, and keeps it if none
        // ever does.
        balance = UiKit.text(this, "৳ 0", 44, Color.WHITE, true);
        card.addView(balance);

        LinearLayout valRow = new LinearLayout(this);
        TextView valid = UiKit.text(this, "VALID", 12, 0xFFFFF176, true);
        valRow.addView(valid, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        valRow.addView(UiKit.text(this, "GAMING", 12, 0xCCFFFFFF, true));
        card.addView(valRow, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(this, 6), 0, 0));
        content.addView(card, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, UiKit.dp(this, 16)));

        // Deposited | Winning row
        LinearLayout stats = new LinearLayout(this);
        stats.setBackground(UiKit.round(this, Color.WHITE, 24, 0, 0));
        stats.setPadding(0, UiKit.dp(this, 24), 0, UiKit.dp(this, 24));
        // Plain TextViews are created here so the fields exist before statCol styles them and
        // places each in its column.
        deposited = new TextView(this); winning = new TextView(this);
        stats.addView(statCol("👛", "DEPOSITED", 0xFF4338CA, deposited), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        stats.addView(statCol("🏆", "WINNING", 0xFF059669, winning), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(stats, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, UiKit.dp(this, 16)));

        // Action buttons
        LinearLayout act = new LinearLayout(this);
        TextView addMoney = bigButton("＋  Add Money", 0xFF4F46E5);
        TextView withdraw = bigButton("Withdraw", 0xFF059669);
        addMoney.setOnClickListener(v -> startActivity(new android.content.Intent(this, DepositActivity.class)));
        withdraw.setOnClickListener(v -> startActivity(new android.content.Intent(this, WithdrawActivity.class)));
        act.addView(addMoney, UiKit.margins(0, UiKit.dp(this, 56), 0, 0, UiKit.dp(this, 8), 0));
        act.addView(withdraw, UiKit.margins(0, UiKit.dp(this, 56), UiKit.dp(this, 8), 0, 0, 0));
        ((LinearLayout.LayoutParams) addMoney.getLayoutParams()).weight = 1;
        ((LinearLayout.LayoutParams) withdraw.getLayoutParams()).weight = 1;
        content.addView(act, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, UiKit.dp(this, 16)));

        // Quick Actions
        LinearLayout qa = new LinearLayout(this);
        qa.setOrientation(LinearLayout.VERTICAL);
        qa.setBackground(UiKit.round(this, Color.WHITE, 24, 0, 0));
        qa.setPadding(UiKit.dp(this, 20), UiKit.dp(this, 18), UiKit.dp(this, 20), UiKit.dp(this, 18));
        qa.addView(UiKit.text(this, "Quick Actions", 22, 0xFF1A1A2E, true));
        qa.addView(row("📈", "Transaction History", "View all your transactions", v ->
                startActivity(new android.content.Intent(this, HistoryActivity.class))),
                UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(this, 10), 0, 0));
        qa.addView(row("🏷", "Bonus & Promo Code", "Daily bonus, promo code", v ->
                        startActivity(new android.content.Intent(this, BonusActivity.class))),
                UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(this, 10), 0, 0));
        content.addView(qa, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, UiKit.dp(this, 20)));

        // Learn and Support heading
        content.addView(UiKit.text(this, "ⓘ  Learn and Support", 22, Color.WHITE, true),
                UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, UiKit.dp(this, 4), 0, 0, UiKit.dp(this, 12)));
        learnBox = new LinearLayout(this);
        learnBox.setOrientation(LinearLayout.VERTICAL);
        learnBox.setBackground(UiKit.round(this, Color.WHITE, 24, 0, 0));
        learnBox.setPadding(UiKit.dp(this, 20), UiKit.dp(this, 8), UiKit.dp(this, 20), UiKit.dp(this, 8));
        content.addView(learnBox);

        setContentView(scroll);

        // Default items until the remote settings arrive
        showLearn(null);

        // With no signed-in user the balance listener is never attached, so all three amounts stay
        // at "৳ 0".
        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        if (u != null) {
            userReg = db.collection("users").document(u.getUid()).addSnapshotListener((s, e) -> {
                // Errors, a null snapshot or a missing document leave the last shown values
                // unchanged.
                if (e != null || s == null || !s.exists()) return;
                // b[0] is used as the deposited part and b[1] as the winning part. For example, b
                // = {150, 50} shows 200 as the balance, 150 as deposited and 50 as winning, each
                // formatted by UiKit.money.
                double[] b = BalanceUtil.split(s);
                balance.setText("৳ " + UiKit.money(b[0] + b[1]));
                deposited.setText("৳ " + UiKit.money(b[0]));
                winning.setText("৳ " + UiKit.money(b[1]));
            });
        }
        // Attached whether or not a user is signed in, because the learn content does not depend
        // on the account.
        learnReg = db.collection("app_settings").document("learn").addSnapshotListener((s, e) -> {
            // On an error the current rows stay as they are. A missing document, or an items field
            // that is absent or not a list, passes null and restores the defaults.
            if (e != null) return;
            Object raw = s == null ? null : s.get("items");
            showLearn(raw instanceof List ? (List<?>) raw : null);
        });
    }

    /**
     * Stacks emoji, coloured label and the given value view vertically, and resets the value to "৳
     * 0" in bold dark text.
     */
    private View statCol(String emoji, String label, int color, TextView value) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.addView(UiKit.text(this, emoji, 30, Color.BLACK, false));
        TextView lab = UiKit.text(this, label, 19, color, true);
        lab.setLetterSpacing(0.12f);
        lab.setPadding(0, UiKit.dp(this, 12), 0, UiKit.dp(this, 6));
        col.addView(lab);
        value.setText("৳ 0");
        value.setTextSize(30);
        value.setTextColor(Pal.fg(0xFF1A1A2E));
        value.setTypeface(null, android.graphics.Typeface.BOLD);
        col.addView(value);
        return col;
    }

    /**
     * Centred white bold text on a rounded coloured background; sizing and weight are left to the
     * caller.
     */
    private TextView bigButton(String text, int color) {
        TextView b = UiKit.text(this, text, 18, Color.WHITE, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(UiKit.round(this, color, 28, 0, 0));
        return b;
    }

    /**
     * Builds a tappable row with a fixed 44dp icon cell, a title over a subtitle, and a chevron at
     * the end; the whole row receives the click listener.
     */
    private View row(String icon, String title, String sub, View.OnClickListener click) {
        LinearLayout r = new LinearLayout(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, UiKit.dp(this, 12), 0, UiKit.dp(this, 12));
        TextView ic = UiKit.text(this, icon, 26, Color.BLACK, false);
        ic.setGravity(Gravity.CENTER);
        r.addView(ic, new LinearLayout.LayoutParams(UiKit.dp(this, 44), UiKit.dp(this, 44)));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(UiKit.text(this, title, 20, 0xFF1A1A2E, true));
        col.addView(UiKit.text(this, sub, 15, 0xFF777777, false));
        r.addView(col, UiKit.margins(0, ViewGroup.LayoutParams.WRAP_CONTENT, UiKit.dp(this, 10), 0, 0, 0));
        ((LinearLayout.LayoutParams) col.getLayoutParams()).width = 0;
        ((LinearLayout.LayoutParams) col.getLayoutParams()).weight = 1;
        r.addView(UiKit.text(this, "›", 26, 0xFF888888, false));
        r.setOnClickListener(click);
        return r;
    }

    /**
     * Starts from three default rows and overrides them index by index from the remote list, then
     * replaces every row in learnBox.
     */
    private void showLearn(List<?> rawList) {
        String[] titles = {"How to add money?", "How to join a match?", "How to join in a room?"};
        String[] subs = {
                "\u0995\u09bf\u09ad\u09be\u09ac\u09c7 \u099f\u09be\u0995\u09be \u0985\u09cd\u09af\u09be\u09a1 \u0995\u09b0\u09ac\u09c7\u09a8",
                "\u0995\u09bf\u09ad\u09be\u09ac\u09c7 \u09ae\u09cd\u09af\u09be\u099a\u09c7 \u099c\u09af\u09bc\u09c7\u09a8 \u0995\u09b0\u09ac\u09c7\u09a8",
                "\u0995\u09bf\u09ad\u09be\u09ac\u09c7 \u09b0\u09c1\u09ae\u09c7 \u099c\u09af\u09bc\u09c7\u09a8 \u0995\u09b0\u09ac\u09c7\u09a8"};
        String[] icons = {"🎮", "🎧", "👥"};
        String[] links = {"", "", ""};
        if (rawList != null) {
            // Only the first three entries count. With a two-entry list, rows 0 and 1 may change
            // and row 2 keeps its defaults; extra entries are ignored.
            for (int i = 0; i < 3 && i < rawList.size(); i++) {
                Object o = rawList.get(i);
                // An entry that is not a map leaves every default at that index unchanged.
                if (!(o instanceof Map)) continue;
                Map<?, ?> m = (Map<?, ?>) o;
                // Blank or whitespace-only titles and subtitles keep the defaults; accepted values
                // are stored untrimmed.
                if (m.get("title") != null && !String.valueOf(m.get("title")).trim().isEmpty())
                    titles[i] = String.valueOf(m.get("title"));
                if (m.get("subtitle") != null && !String.valueOf(m.get("subtitle")).trim().isEmpty())
                    subs[i] = String.valueOf(m.get("subtitle"));
                // Any non-null link replaces the default. A blank one trims to empty and falls
                // into the toast branch on tap.
                if (m.get("link") != null) links[i] = String.valueOf(m.get("link")).trim();
            }
        }
        // Clearing first keeps repeated snapshots from piling up rows.
        learnBox.removeAllViews();
        for (int i = 0; i < 3; i++) {
            // Copied into a final local so each row's lambda captures its own link.
            final String link = links[i];
            View r = row(icons[i], titles[i], subs[i], v -> {
                if (link.isEmpty()) {
                    Toast.makeText(this, Lang.t("\u09b2\u09bf\u0982\u0995 \u09b6\u09c0\u0998\u09cd\u09b0\u0987 \u0986\u09b8\u099b\u09c7"), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    String url = link.startsWith("http") ? link : "https://" + link;
                    startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                            android.net.Uri.parse(url)));
                } catch (Exception e) {
                    Toast.makeText(this, Lang.t("Could not open this link."), Toast.LENGTH_SHORT).show();
                }
            });
            learnBox.addView(r);
        }
    }

    /**
     * Shows a short toast with the given name followed by a fixed suffix, passed through Lang.t.
     */
    private void soon(String n) { Toast.makeText(this, Lang.t(n + " — Coming Soon"), Toast.LENGTH_SHORT).show(); }
    /**
     * Removes both listeners before the activity is torn down so no snapshot callback touches its
     * views afterwards; each null check covers a listener that was never attached.
     */
    @Override protected void onDestroy() { if (userReg != null) userReg.remove(); if (learnReg != null) learnReg.remove(); super.onDestroy(); }
}
