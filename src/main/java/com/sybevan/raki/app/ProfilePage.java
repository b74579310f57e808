/*
 * Builds a scrollable profile screen into a given container: avatar, name, short uid, balance and
 * winning cards, a totals line, played and refer counts, a menu of navigation rows and a logout
 * button. The constructor builds every view once and keeps the text views whose content changes
 * later. setUserDoc fills name, uid, avatar and money from a Firestore document, and setStats
 * fills the played count. A Firestore snapshot listener on referrals whose referrerUid matches the
 * signed-in user keeps the refer count live until release() removes it. Copying the uid does
 * nothing until setUserDoc has run.
 */
package com.sybevan.raki.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

public class ProfilePage {
    /**
     * Shared accent passed to the avatar border, the uid pill stroke, both stat icons and numbers,
     * and the NEW badge.
     */
    private static final int RED = 0xFFE53935;
    private final Activity activity;
    /**
     * Defaults until setUserDoc overwrites them; name is reused whenever the avatar is rebound,
     * and an empty fullUid makes copyUid return early.
     */
    private String avatar = "", name = "Player", fullUid = "";
    /**
     * Kept as fields because setUserDoc, setStats and the referral listener rewrite their text
     * after construction.
     */
    private final TextView avatarView, nameView, uidView, tDepositBal, tWinning, totalLine, joinedView, referView;
    /**
     * Null when no user was signed in at construction, or after release().
     */
    private ListenerRegistration referReg;

    /**
     * root receives the whole page as one full-size ScrollView; openSupport may be null, and then
     * the Support row does nothing.
     */
    public ProfilePage(Activity activity, ViewGroup root, Runnable openSupport) {
        this.activity = activity;

        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(Pal.bg(0xFFFCFCFE));
        // Fill-viewport stretches wrap to at least the screen height, so short content still
        // covers the background.
        scroll.setFillViewport(true);
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER_HORIZONTAL);
        wrap.setPadding(UiKit.dp(activity, 16), UiKit.dp(activity, 24), UiKit.dp(activity, 16), UiKit.dp(activity, 110));
        scroll.addView(wrap);

        FrameLayout avatarBox = new FrameLayout(activity);
        avatarView = new TextView(activity);
        avatarView.setTextSize(56);
        // First bind uses a placeholder emoji and the default name "Player"; setUserDoc binds
        // again once the document arrives.
        AvatarPicker.bind(avatarView, "🧑", name, UiKit.dp(activity, 4), RED);
        avatarBox.addView(avatarView, new FrameLayout.LayoutParams(UiKit.dp(activity, 124), UiKit.dp(activity, 124), Gravity.CENTER));
        TextView camera = UiKit.textRaw(activity, "📷", 15, Color.WHITE, true);
        camera.setGravity(Gravity.CENTER);
        camera.setBackground(UiKit.round(activity, 0xFFFF4D4D, 16, Color.WHITE, UiKit.dp(activity, 2)));
        avatarBox.addView(camera, new FrameLayout.LayoutParams(UiKit.dp(activity, 34), UiKit.dp(activity, 34), Gravity.BOTTOM | Gravity.END));
        // Passes the current avatar value, which is "" until setUserDoc has run.
        avatarBox.setOnClickListener(v -> AvatarPicker.show(activity, avatar));
        wrap.addView(avatarBox, new LinearLayout.LayoutParams(UiKit.dp(activity, 136), UiKit.dp(activity, 136)));

        nameView = UiKit.text(activity, name, 24, 0xFF111111, true);
        nameView.setGravity(Gravity.CENTER);
        wrap.addView(nameView, UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(activity, 12), 0, 0));

        // Placeholder until setUserDoc; a tap copies the full uid, not this shortened text.
        uidView = UiKit.text(activity, "Uid  #--", 14, 0xFF111111, true);
        uidView.setGravity(Gravity.CENTER);
        uidView.setPadding(UiKit.dp(activity, 16), UiKit.dp(activity, 6), UiKit.dp(activity, 16), UiKit.dp(activity, 6));
        uidView.setBackground(UiKit.round(activity, Color.WHITE, 18, RED, UiKit.dp(activity, 1)));
        uidView.setOnClickListener(v -> copyUid());
        wrap.addView(uidView, UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(activity, 10), 0, UiKit.dp(activity, 22)));

        LinearLayout balanceRow = new LinearLayout(activity);
        // The balance card keeps a 12dp right margin and the winning card, marked last, has none,
        // so the two weighted cards split the row evenly with one gap between.
        tDepositBal = bigCard(balanceRow, "Balance", "💳", 0xFFEEEAFB, 0xFF4527A0, 0xFF3F2FC0, false);
        tWinning = bigCard(balanceRow, "Winning", "🏦", 0xFFE8F5E9, 0xFF1B5E20, 0xFF2E7D32, true);
        wrap.addView(balanceRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Left empty until setUserDoc writes both totals.
        totalLine = UiKit.text(activity, "", 12, 0xFF8A8A99, false);
        totalLine.setGravity(Gravity.CENTER);
        wrap.addView(totalLine, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(activity, 8), 0, 0));

        LinearLayout statsRow = new LinearLayout(activity);
        statsRow.setGravity(Gravity.CENTER_VERTICAL);
        statsRow.setPadding(0, UiKit.dp(activity, 14), 0, UiKit.dp(activity, 14));
        statsRow.setBackground(UiKit.round(activity, Color.WHITE, 22, 0xFF3F2FC0, UiKit.dp(activity, 1)));
        // Both start at "0": joinedView is set by setStats and referView by the referral listener.
        joinedView = UiKit.text(activity, "0", 26, 0xFF111111, true);
        referView = UiKit.text(activity, "0", 26, 0xFF111111, true);
        // Zero width with weight 1 makes the two cells share the space left over after the 1dp
        // divider equally.
        statsRow.addView(statCell("🎮", joinedView, "Played"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View divider = new View(activity);
        divider.setBackgroundColor(Pal.bg(0xFFD8D8E0));
        statsRow.addView(divider, new LinearLayout.LayoutParams(UiKit.dp(activity, 1), UiKit.dp(activity, 56)));
        statsRow.addView(statCell("🎁", referView, "Total Refer"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        wrap.addView(statsRow, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(activity, 14), 0, 0));

        // Rows appear in the order of these calls; passing true adds a NEW badge to the title.
        addItem(wrap, "👛", "Wallet", "Manage payment & deposit", false,
                v -> activity.startActivity(new Intent(activity, WalletActivity.class)));
        addItem(wrap, "💸", "Withdraw", "Cash out your winning balance", false,
                v -> activity.startActivity(new Intent(activity, WithdrawActivity.class)));
        addItem(wrap, "🎁", "Refer & Earn", "Invite friends and earn rewards", true,
                v -> activity.startActivity(new Intent(activity, ReferActivity.class)));
        addItem(wrap, "🎵", "TikTok Income", "Make videos and earn by views", true,
                v -> activity.startActivity(new Intent(activity, TikTokActivity.class)));
        addItem(wrap, "🏷", "Bonus & Promo Code", "Daily bonus and promo codes", true,
                v -> activity.startActivity(new Intent(activity, BonusActivity.class)));
        addItem(wrap, "🔊", "Sound On / Off", "Turn app sounds on or off", false, v -> {
            // toggleUser returns the state after the toggle, and the toast message is chosen from
            // it.
            boolean on = SoundManager.toggleUser();
            Toast.makeText(activity, on ? "Sound \u099a\u09be\u09b2\u09c1 \u09b9\u09af\u09bc\u09c7\u099b\u09c7"
                            : "Sound \u09ac\u09a8\u09cd\u09a7 \u09b9\u09af\u09bc\u09c7\u099b\u09c7",
                    Toast.LENGTH_SHORT).show();
        });
        addItem(wrap, "🎧", "Support", "Our support team", false,
                v -> { if (openSupport != null) openSupport.run(); });
        addItem(wrap, "👤", "My Profile", "Edit your account details", false,
                v -> activity.startActivity(new Intent(activity, MyProfileActivity.class)));
        addItem(wrap, "📋", "All Rules", "Read the match rules", false,
                v -> activity.startActivity(new Intent(activity, RulesActivity.class)));
        addItem(wrap, "📈", "Top Players", "See the leaderboard", false,
                v -> activity.startActivity(new Intent(activity, LeaderboardActivity.class)));
        addItem(wrap, "💻", "Developer Profile", "About the developer", false,
                v -> activity.startActivity(new Intent(activity, DeveloperActivity.class)));
        addItem(wrap, "🌐", "Language / \u09ad\u09be\u09b7\u09be", "Change the app language", false,
                v -> Sheets.language(activity));

        TextView logout = UiKit.textRaw(activity, "Logout", 18, Color.WHITE, true);
        logout.setGravity(Gravity.CENTER);
        GradientDrawable lg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFFF5F5F, 0xFFB71C1C});
        lg.setCornerRadius(UiKit.dp(activity, 30));
        logout.setBackground(lg);
        logout.setOnClickListener(v -> {
            // Sign-out happens before navigation so the login screen starts with no current user.
            FirebaseAuth.getInstance().signOut();
            Intent i = new Intent(activity, LoginActivity.class);
            // CLEAR_TASK only takes effect together with NEW_TASK; combined, they empty the task
            // so Back cannot return to this screen.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
            activity.finish();
        });
        wrap.addView(logout, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 54), 0, UiKit.dp(activity, 20), 0, 0));

        root.addView(scroll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The listener is attached only for a signed-in user; otherwise the refer count stays at
        // "0".
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            referReg = FirebaseFirestore.getInstance().collection("referrals")
                    .whereEqualTo("referrerUid", user.getUid())
                    .addSnapshotListener((qs, e) -> {
                        // Each snapshot carries the full current result set, so its size is the
                        // live total; an error or null snapshot leaves the last shown value.
                        if (e == null && qs != null) referView.setText(String.valueOf(qs.size()));
                    });
        }
    }

    /**
     * Call when the page is discarded, or the listener keeps writing to its views; a second call
     * does nothing because the field is cleared.
     */
    public void release() {
        if (referReg != null) { referReg.remove(); referReg = null; }
    }

    private void copyUid() {
        // Guards the time before setUserDoc has supplied an id.
        if (fullUid.isEmpty()) return;
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("uid", fullUid));
        Toast.makeText(activity, "Uid copied", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds one weighted money card in row and returns its amount view so setUserDoc can update
     * it; bg, fg and stroke colour the card, label and amount.
     */
    private TextView bigCard(LinearLayout row, String label, String emoji, int bg, int fg, int stroke, boolean last) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(UiKit.dp(activity, 14), UiKit.dp(activity, 14), UiKit.dp(activity, 14), UiKit.dp(activity, 16));
        card.setBackground(UiKit.round(activity, bg, 22, stroke, UiKit.dp(activity, 1)));
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(UiKit.textRaw(activity, emoji, 20, Color.BLACK, false));
        head.addView(UiKit.textRaw(activity, label, 17, fg, false),
                UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, UiKit.dp(activity, 8), 0, 0, 0));
        card.addView(head);
        // Shows ৳0 until setUserDoc writes the real amount.
        TextView val = UiKit.textRaw(activity, "৳0", 30, fg, true);
        card.addView(val, UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(activity, 22), 0, 0));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(0, 0, last ? 0 : UiKit.dp(activity, 12), 0);
        row.addView(card, lp);
        return val;
    }

    /**
     * Changes the passed number view's gravity and colour in place, so the caller's field keeps
     * this styling when its text is later replaced.
     */
    private View statCell(String emoji, TextView number, String label) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView icon = UiKit.textRaw(activity, emoji, 20, RED, false);
        icon.setGravity(Gravity.CENTER);
        box.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        number.setGravity(Gravity.CENTER);
        number.setTextColor(RED);
        box.addView(number, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView cap = UiKit.text(activity, label, 15, 0xFF555566, false);
        cap.setGravity(Gravity.CENTER);
        box.addView(cap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return box;
    }

    /**
     * Builds one tappable menu row (round icon, title with an optional NEW badge, subtitle,
     * chevron) and appends it to wrap with 12dp top spacing.
     */
    private void addItem(LinearLayout wrap, String emoji, String title, String sub, boolean isNew,
                         View.OnClickListener click) {
        LinearLayout item = new LinearLayout(activity);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(UiKit.dp(activity, 14), UiKit.dp(activity, 14), UiKit.dp(activity, 16), UiKit.dp(activity, 14));
        item.setBackground(UiKit.round(activity, Color.WHITE, 18, 0xFFF1C4C4, UiKit.dp(activity, 1)));

        TextView icon = UiKit.textRaw(activity, emoji, 22, Color.BLACK, false);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(UiKit.round(activity, Color.WHITE, 30, 0xFFE57373, UiKit.dp(activity, 1)));
        item.addView(icon, new LinearLayout.LayoutParams(UiKit.dp(activity, 58), UiKit.dp(activity, 58)));

        LinearLayout left = new LinearLayout(activity);
        left.setOrientation(LinearLayout.VERTICAL);
        LinearLayout titleRow = new LinearLayout(activity);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(UiKit.text(activity, title, 18, 0xFF111111, true));
        if (isNew) {
            TextView nw = UiKit.textRaw(activity, "NEW", 10, Color.WHITE, true);
            nw.setPadding(UiKit.dp(activity, 7), UiKit.dp(activity, 2), UiKit.dp(activity, 7), UiKit.dp(activity, 2));
            nw.setBackground(UiKit.round(activity, RED, 10, 0, 0));
            titleRow.addView(nw, UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, UiKit.dp(activity, 8), 0, 0, 0));
        }
        left.addView(titleRow);
        left.addView(UiKit.text(activity, sub, 14, 0xFF8A8A99, false),
                UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(activity, 2), 0, 0));
        // Zero width with weight 1 lets the text column take everything between the 58dp icon and
        // the chevron, which keeps its natural width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMarginStart(UiKit.dp(activity, 14));
        item.addView(left, lp);
        item.addView(UiKit.text(activity, "›", 28, 0xFF111111, false));
        item.setOnClickListener(click);
        wrap.addView(item, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(activity, 12), 0, 0));
    }

    /**
     * Anything that is not a Number, including null, counts as 0.
     */
    private static double num(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : 0;
    }

    /**
     * d must be non-null, since its id and fields are read without a check.
     */
    public void setUserDoc(DocumentSnapshot d, String accountName) {
        // A null or blank accountName keeps the previous name rather than clearing it.
        if (accountName != null && !accountName.trim().isEmpty()) {
            name = accountName;
            nameView.setText(accountName);
        }
        fullUid = d.getId();
        // A 28-character id keeps only its first 8 characters, upper-cased; an id of 8 or fewer is
        // shown whole.
        String shortUid = fullUid.length() > 8 ? fullUid.substring(0, 8) : fullUid;
        uidView.setText("Uid  #" + shortUid.toUpperCase() + "  ⧉");
        String a = d.getString("avatar");
        avatar = a == null ? "" : a;
        // Binds again so an avatar chosen elsewhere and any new name both show; an empty avatar
        // falls back to the placeholder emoji.
        AvatarPicker.bind(avatarView, avatar.isEmpty() ? "🧑" : avatar, name, UiKit.dp(activity, 4), RED);
        // Index 0 is taken as the balance and index 1 as the winning amount.
        double[] bw = BalanceUtil.split(d);
        double bal = bw[0], win = bw[1], total = bal + win;
        // Uses totalDeposited only when it is numeric; otherwise it falls back to the balance, so
        // bal 150 with no such field shows Total Deposit ৳150.
        double dep = d.get("totalDeposited") instanceof Number ? num(d.get("totalDeposited")) : bal;
        tDepositBal.setText("৳" + UiKit.money(bal));
        tWinning.setText("৳" + UiKit.money(win));
        // For example, bal 100 and win 50 give Total Money ৳ of money(150), next to the deposit
        // figure.
        totalLine.setText("Total Money ৳" + UiKit.money(total)
                + "   •   Total Deposit ৳" + UiKit.money(dep));
    }

    /**
     * Writes the played count into the Played cell.
     */
    public void setStats(int played, int winning) {
        joinedView.setText(String.valueOf(played));
    }
}
