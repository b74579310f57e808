/*
 * Wallet's "Add money": the user picks a method, sends the money outside the app and enters the
 * amount, the sender number and the payment's transaction id. A pending `deposit` request, shaped
 * like WithdrawActivity's withdraw request, goes to `transactions` for the admin to approve.
 */
package com.sybevan.raki.app;

import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class DepositActivity extends AppCompatActivity {
    private static final String[] METHODS = {"bKash", "Nagad", "Rocket"};
    private int selected = 0;
    private EditText amount, sender, txnId;
    private TextView submit;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout col = Page.open(this, "Add Money");
        col.addView(UiKit.text(this, "Select a payment method", 15, 0xFF1A1A2E, true));
        LinearLayout chips = new LinearLayout(this);
        TextView[] chip = new TextView[METHODS.length];
        for (int i = 0; i < METHODS.length; i++) {
            final int n = i;
            chip[i] = UiKit.chip(this, METHODS[i], i == selected);
            chip[i].setOnClickListener(v -> {
                selected = n;
                for (int k = 0; k < chip.length; k++) chip[k].setBackground(UiKit.chip(this, METHODS[k], k == n).getBackground());
            });
            chips.addView(chip[i], UiKit.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(this, 8), UiKit.dp(this, 8), 0));
        }
        col.addView(UiKit.chipScroller(this, chips));
        col.addView(UiKit.text(this, "After sending the money, submit the details below. When the admin verifies and approves, the money is added to your deposit balance.",
                13, 0xFF555566, false), UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, UiKit.dp(this, 12), 0, 0));
        amount = Page.input(this, col, "Deposit amount", InputType.TYPE_CLASS_NUMBER);
        sender = Page.input(this, col, "Number you sent from (e.g. 01XXXXXXXXX)", InputType.TYPE_CLASS_PHONE);
        txnId = Page.input(this, col, "Transaction ID (TrxID)", InputType.TYPE_CLASS_TEXT);
        submit = Page.button(this, col, "Verify", 0xFFFF6B18);
        submit.setOnClickListener(v -> submit());
    }

    private void submit() {
        long amt;
        try { amt = Long.parseLong(amount.getText().toString().trim()); } catch (NumberFormatException e) { amt = 0; }
        String from = sender.getText().toString().trim();
        String id = txnId.getText().toString().trim().toUpperCase();
        if (amt <= 0) { amount.setError(Lang.t("Enter a valid Amount")); return; }
        if (!from.matches("01\\d{9}")) { sender.setError(Lang.t("Enter a valid 11-digit mobile number")); return; }
        if (!id.matches("[A-Z0-9]{6,30}")) { txnId.setError(Lang.t("Enter a valid Transaction ID")); return; }
        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
        if (u == null) return;
        submit.setEnabled(false);
        Map<String, Object> tx = new HashMap<>();
        tx.put("uid", u.getUid());
        tx.put("type", "deposit");
        tx.put("method", METHODS[selected]);
        tx.put("accountNumber", from);
        tx.put("txnId", id);
        tx.put("amount", amt);
        tx.put("status", "pending");
        tx.put("createdAt", FieldValue.serverTimestamp());
        FirebaseFirestore.getInstance().collection("transactions").add(tx)
                .addOnSuccessListener(r -> { Page.toast(this, "✅ Request submitted"); finish(); })
                .addOnFailureListener(e -> { submit.setEnabled(true); Page.toast(this, "Could not send the request"); });
    }
}
