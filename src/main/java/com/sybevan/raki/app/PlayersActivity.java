/* The players recorded on the match given by extra "matchId", in joining order. */
package com.sybevan.raki.app;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;

public class PlayersActivity extends AppCompatActivity {
    private ListenerRegistration reg;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout col = Page.open(this, "Registered Participants");
        String matchId = getIntent().getStringExtra("matchId");
        // Without a match id there is nothing to query, so the screen closes and reg stays null.
        if (matchId == null) { finish(); return; }
        // Ordered by createdAt ascending; player documents lacking that field are left out of such
        // a query.
        reg = FirebaseFirestore.getInstance().collection("matches").document(matchId).collection("players")
                .orderBy("createdAt", Query.Direction.ASCENDING).addSnapshotListener((qs, e) -> {
                    // A null snapshot comes with an error, and the list then keeps what it showed.
                    if (qs == null) return;
                    // Each snapshot rebuilds the list from scratch, so removed players disappear
                    // and the numbers stay consecutive.
                    col.removeAllViews();
                    if (qs.isEmpty()) col.addView(UiKit.text(this, "No one has joined yet", 16, 0xFF8A8A99, true));
                    // Numbers start at 1 through the pre-increment, giving rows such as "1.  "
                    // followed by the name, or "Player" when the name is missing.
                    int i = 0;
                    for (DocumentSnapshot d : qs.getDocuments()) {
                        String n = d.getString("name");
                        col.addView(Lang.keep(UiKit.text(this, (++i) + ".  " + (n == null ? "Player" : n), 16, 0xFF1A1A2E, false)),
                                UiKit.margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, UiKit.dp(this, 8)));
                    }
                });
    }

    @Override protected void onDestroy() { if (reg != null) reg.remove(); super.onDestroy(); }
}
