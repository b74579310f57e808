/* All rules: the text of app_settings/rules, or the standing rules until the admin sets one. */
package com.sybevan.raki.app;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

public class RulesActivity extends AppCompatActivity {
    private ListenerRegistration reg;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout col = Page.open(this, "All Rules");
        // Standing rules, shown at once and kept until an admin text arrives.
        TextView body = UiKit.text(this, "• Join with your own in-game name.\n• Room ID and password come a few minutes before the start.\n"
                + "• Hacks, teaming and emulators are not allowed; prizes are withheld.\n• Results and prizes are added after the admin checks the match.", 15, 0xFF333333, false);
        col.addView(body);
        reg = FirebaseFirestore.getInstance().collection("app_settings").document("rules").addSnapshotListener((d, e) -> {
            // A null snapshot, a missing field or a blank text leaves the current text in place,
            // so clearing the admin text keeps the last one on screen rather than bringing back
            // the standing rules.
            String t = d == null ? null : d.getString("text");
            if (t != null && !t.trim().isEmpty()) body.setText(t);
        });
    }

    /**
     * Stops the listener when the screen goes.
     */
    @Override protected void onDestroy() { if (reg != null) reg.remove(); super.onDestroy(); }
}
