/* Edits the user's name and mobile number, checked as at registration, and the avatar. */
package com.sybevan.raki.app;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Map;

public class MyProfileActivity extends AppCompatActivity {
    private ListenerRegistration reg;
    /**
     * Last avatar read from the profile document, empty until the first snapshot; the picker is
     * opened with it.
     */
    private String avatar = "";
    /**
     * Set by the first snapshot so the two fields are filled only once.
     */
    private boolean filled;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout col = Page.open(this, "My Profile");
        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user the screen closes before any listener is registered, so reg
        // stays null and onDestroy skips it.
        if (u == null) { finish(); return; }
        TextView face = AvatarPicker.view(this, "🧑", "", 84, 40);
        face.setOnClickListener(v -> AvatarPicker.show(this, avatar));
        col.addView(face);
        EditText name = Page.input(this, col, "Your name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        EditText mobile = Page.input(this, col, "Mobile Number", InputType.TYPE_CLASS_PHONE);
        TextView save = Page.button(this, col, "SAVE", 0xFFFF6B18);
        // Listens to the user's own profile document; every change reaches this callback until
        // onDestroy removes it.
        reg = FirebaseFirestore.getInstance().collection("users").document(u.getUid()).addSnapshotListener((d, e) -> {
            // A missing document leaves the default face and empty fields.
            if (d == null || !d.exists()) return;
            avatar = d.getString("avatar") == null ? "" : d.getString("avatar");
            // The avatar is rebound on every snapshot, so a choice saved through the picker shows
            // at once; an empty value falls back to the default face.
            AvatarPicker.bind(face, avatar.isEmpty() ? "🧑" : avatar, d.getString("name"), UiKit.dp(this, 3), 0xFFFF6B18);
            // Later snapshots, including the one the save below causes, must not overwrite what
            // the user is typing, so the fields are filled once and then left alone.
            if (filled) return;
            filled = true;
            name.setText(d.getString("name"));
            mobile.setText(d.getString("mobile"));
        });
        save.setOnClickListener(v -> {
            // Both values are trimmed, so a name or number made only of spaces counts as empty.
            String n = name.getText().toString().trim(), m = mobile.getText().toString().trim();
            if (n.isEmpty()) { name.setError(Lang.t("Enter your name")); name.requestFocus(); return; }
            if (m.isEmpty()) { mobile.setError(Lang.t("Enter your mobile number")); mobile.requestFocus(); return; }
            Map<String, Object> upd = new HashMap<>();
            upd.put("name", n);
            upd.put("mobile", m);
            // The display name is sent without waiting for its result; only the document write
            // below decides the toast and whether the screen closes.
            u.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(n).build());
            // A merge writes only name and mobile and keeps every other field of the document.
            FirebaseFirestore.getInstance().collection("users").document(u.getUid()).set(upd, SetOptions.merge())
                    .addOnSuccessListener(r -> { Page.toast(this, "Saved ✓"); finish(); })
                    .addOnFailureListener(e -> Page.toast(this, e.getMessage()));
        });
    }

    /**
     * Stops the listener so it no longer touches this screen's views once the screen is gone.
     */
    @Override protected void onDestroy() { if (reg != null) reg.remove(); super.onDestroy(); }
}
