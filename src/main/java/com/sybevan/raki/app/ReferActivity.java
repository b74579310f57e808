/*
 * Refer & earn: the user's referral code with copy and share, and how many joined with it.
 * generateCode makes the code RegisterActivity gives each new user.
 */
package com.sybevan.raki.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.security.SecureRandom;

public class ReferActivity extends AppCompatActivity {
    /** No 0/O or 1/I, so a code read aloud is typed right. */
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /**
     * One shared generator for every code made in the process.
     */
    private static final SecureRandom RND = new SecureRandom();
    /**
     * Both listeners are removed in onDestroy.
     */
    private ListenerRegistration userReg, refReg;
    /**
     * Stays empty until the profile snapshot supplies a code; copy and share do nothing while it
     * is empty.
     */
    private String code = "";

    /**
     * Gives the fixed prefix "KH" followed by six symbols, eight characters in all; each symbol is
     * picked by nextInt(32), an index from 0 to 31, so there are 32^6 = 1,073,741,824 possible
     * codes.
     */
    static String generateCode() {
        StringBuilder s = new StringBuilder("KH");
        for (int i = 0; i < 6; i++) s.append(CODE_CHARS.charAt(RND.nextInt(CODE_CHARS.length())));
        return s.toString();
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout col = Page.open(this, "Refer & Earn");
        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user the screen closes before any listener is set, leaving both
        // registrations null.
        if (u == null) { finish(); return; }
        col.addView(UiKit.text(this, "Invite friends, win money!", 17, 0xFF1A1A2E, true));
        col.addView(UiKit.text(this, "Your referral code", 14, 0xFF555566, false), UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(this, 14), 0, 0));
        // Shows an ellipsis until the code arrives.
        TextView codeView = Lang.keep(UiKit.text(this, "…", 28, 0xFF6A3DE8, true));
        codeView.setGravity(Gravity.CENTER);
        codeView.setBackground(UiKit.round(this, 0xFFFFFFFF, 12, 0xFF6A3DE8, 2));
        codeView.setPadding(0, UiKit.dp(this, 12), 0, UiKit.dp(this, 12));
        col.addView(codeView, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(this, 6), 0, 0));
        Page.button(this, col, "⧉  Copy code", 0xFF6A3DE8).setOnClickListener(v -> {
            if (code.isEmpty()) return;
            // The clipboard gets the bare code under the label "code".
            getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("code", code));
            Page.toast(this, "Code copied");
        });
        Page.button(this, col, "⤴  Share", 0xFFFF6B18).setOnClickListener(v -> {
            if (code.isEmpty()) return;
            // Sends plain text made of a fixed prefix and the code, offered through the system
            // chooser.
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "KHELO ESPORT — Referral Code: " + code);
            startActivity(Intent.createChooser(send, Lang.t("Share the code")));
        });
        // Starts at zero and is replaced by the first referrals snapshot.
        TextView count = UiKit.text(this, "Total referrals: 0", 16, 0xFF1A1A2E, true);
        col.addView(count, UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(this, 18), 0, 0));
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // A snapshot without a referralCode leaves the ellipsis and the empty code, so both
        // buttons stay inert.
        userReg = db.collection("users").document(u.getUid()).addSnapshotListener((d, e) -> {
            if (d == null || d.getString("referralCode") == null) return;
            code = d.getString("referralCode");
            codeView.setText(code);
        });
        // The count is the number of referral documents whose referrerUid is this user, so three
        // such documents read "Total referrals: 3"; a null snapshot keeps the last count.
        refReg = db.collection("referrals").whereEqualTo("referrerUid", u.getUid()).addSnapshotListener((qs, e) -> {
            if (qs != null) count.setText(Lang.t("Total referrals") + ": " + qs.size());
        });
    }

    /**
     * Both registrations are null if onCreate closed early, hence the checks.
     */
    @Override protected void onDestroy() {
        if (userReg != null) userReg.remove();
        if (refReg != null) refReg.remove();
        super.onDestroy();
    }
}
