/*
 * Screen shown after sign-up that waits for the user to confirm their email address. "Continue"
 * reloads the Firebase user to get a fresh verification flag; when the address is verified, it
 * marks the Firestore users document and moves to Home. Resending the link and going back to login
 * are the other actions. Every exit clears the back stack with finishAffinity.
 */
package com.sybevan.raki.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

// Email verification screen: user verifies the email, then taps continue.
public class VerifyEmailActivity extends AppCompatActivity {

    private FirebaseAuth auth;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_verify_email);
        auth = FirebaseAuth.getInstance();

        // The address comes from the launching intent; without it the layout's own text stays in
        // place.
        String email = getIntent().getStringExtra("email");
        if (email != null) {
            ((TextView) findViewById(R.id.verifyInfo)).setText(
                    "A verification link has been sent to " + email
                            + ". Please verify your email, then tap continue.");
        }

        findViewById(R.id.continueButton).setOnClickListener(v -> checkVerification());
        findViewById(R.id.resendButton).setOnClickListener(v -> resendEmail());
        findViewById(R.id.backToLogin).setOnClickListener(v -> {
            auth.signOut();
            startActivity(new Intent(this, LoginActivity.class));
            // Signs out before leaving, so Login does not find the half-verified session still
            // active.
            finishAffinity();
        });
    }

    private void checkVerification() {
        FirebaseUser u = auth.getCurrentUser();
        // With no signed-in user there is nothing to verify, so the screen returns to login.
        if (u == null) { goLogin(); return; }
        // reload() refreshes emailVerified from the server
        u.reload().addOnCompleteListener(t -> {
            // Read again after reload instead of reusing u. Verification is accepted only when the
            // reload succeeded and the refreshed user reports a verified email; a failed reload
            // gets the same "not verified" toast.
            FirebaseUser fresh = auth.getCurrentUser();
            boolean ok = t.isSuccessful() && fresh != null && fresh.isEmailVerified();
            if (ok) {
                String uid = fresh.getUid();
                // The Firestore flag update is not awaited: Home opens straight away, whether or
                // not the write succeeds.
                FirebaseFirestore.getInstance().collection("users").document(uid)
                        .update("emailVerified", true);
                startActivity(new Intent(this, HomeActivity.class));
                finishAffinity();
            } else {
                Toast.makeText(this, Lang.t("Email is not verified yet. Check your inbox."),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void resendEmail() {
        FirebaseUser u = auth.getCurrentUser();
        if (u == null) { goLogin(); return; }
        // One toast reports either outcome; no retry is attempted.
        u.sendEmailVerification().addOnCompleteListener(t ->
                Toast.makeText(this,
                        Lang.t(t.isSuccessful() ? "Verification email sent again."
                                : "Could not send email. Please try again."),
                        Toast.LENGTH_LONG).show());
    }

    private void goLogin() {
        auth.signOut();
        startActivity(new Intent(this, LoginActivity.class));
        finishAffinity();
    }
}
