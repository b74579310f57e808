/* The signed-in user's `transactions`, newest first: type, amount, method, status and time. */
package com.sybevan.raki.app;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.List;

public class HistoryActivity extends AppCompatActivity {
    private ListenerRegistration reg;

    private static long millis(DocumentSnapshot d) {
        Timestamp t = d.getTimestamp("createdAt");
        return t == null ? 0 : t.toDate().getTime();
    }

    private static String cap(String s) { return s == null || s.isEmpty() ? "" : Character.toUpperCase(s.charAt(0)) + s.substring(1); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout col = Page.open(this, "Transaction History");
        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
        if (u == null) { finish(); return; }
        reg = FirebaseFirestore.getInstance().collection("transactions").whereEqualTo("uid", u.getUid()).addSnapshotListener((qs, e) -> {
            if (qs == null) return;
            col.removeAllViews();
            if (qs.isEmpty()) col.addView(UiKit.text(this, "No transactions", 16, 0xFF8A8A99, true));
            List<DocumentSnapshot> docs = qs.getDocuments();
            docs.sort((x, y) -> Long.compare(millis(y), millis(x)));
            for (DocumentSnapshot d : docs) {
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(UiKit.dp(this, 14), UiKit.dp(this, 10), UiKit.dp(this, 14), UiKit.dp(this, 10));
                row.setBackground(UiKit.round(this, 0xFFFFFFFF, 12, 0xFFEDEDF3, 2));
                boolean in = !"withdraw".equals(d.getString("type"));
                row.addView(UiKit.text(this, cap(d.getString("type")) + "  " + (in ? "+" : "-") + "৳" + UiKit.money(d.get("amount")), 16, in ? 0xFF10B981 : 0xFFE53935, true));
                String method = d.getString("method");
                row.addView(UiKit.text(this, (method == null ? "" : method + "  ·  ") + cap(d.getString("status")), 14, 0xFF333333, false));
                if (millis(d) > 0) row.addView(UiKit.text(this, UiKit.timeAgo(millis(d)), 12, 0xFF8A8A99, false));
                col.addView(row, UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, UiKit.dp(this, 10)));
            }
        });
    }

    @Override protected void onDestroy() { if (reg != null) reg.remove(); super.onDestroy(); }
}
