/*
 * E-mail and password sign-in. A verified account goes on to the home screen, an unverified one
 * to the verification screen; new users go to registration.
 */
package com.sybevan.raki.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Signs in with the two fields, then picks the next screen from the account's verified flag; the
 * fields are kept for the click handler and the button so it can be turned off while a request
 * runs.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText email, password;
    private TextView signIn;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout col = Page.open(this, "Welcome Back");
        col.addView(UiKit.text(this, "Sign in to your account", 15, 0xFF555566, false));
        email = Page.input(this, col, "Email Address", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        password = Page.input(this, col, "Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        signIn = Page.button(this, col, "SIGN IN", 0xFFFF6B18);
        signIn.setOnClickListener(v -> signIn());
        TextView register = UiKit.text(this, "I'm a new user. Register", 15, 0xFF6A3DE8, true);
        register.setGravity(Gravity.CENTER);
        register.setPadding(0, UiKit.dp(this, 18), 0, 0);
        register.setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));
        col.addView(register, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void signIn() {
        // The e-mail is trimmed before it is checked and sent, while the password is sent exactly
        // as typed, spaces included.
        String e = email.getText().toString().trim();
        String p = password.getText().toString();
        // Checks run e-mail first, then password; the first failure marks its field, moves focus
        // there and stops before any network call.
        if (!Patterns.EMAIL_ADDRESS.matcher(e).matches()) { email.setError(Lang.t("Enter a valid email")); email.requestFocus(); return; }
        if (p.isEmpty()) { password.setError(Lang.t("Enter your password")); password.requestFocus(); return; }
        // Turned off so a second tap cannot start another sign-in; only the failure branch turns
        // it back on, because success leaves the screen.
        signIn.setEnabled(false);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signInWithEmailAndPassword(e, p).addOnCompleteListener(task -> {
            // A failed task and a missing current user are handled the same way, so the toast is
            // the only feedback for a wrong password or a network error.
            FirebaseUser u = auth.getCurrentUser();
            if (!task.isSuccessful() || u == null) {
                signIn.setEnabled(true);
                Page.toast(this, "Login failed. Please try again.");
                return;
            }
            // The user is reloaded so the verified flag reflects a verification done elsewhere;
            // the listener runs whether the reload succeeds or fails, and after a failure the
            // cached flag decides.
            u.reload().addOnCompleteListener(r -> {
                Intent next = new Intent(this, u.isEmailVerified() ? HomeActivity.class : VerifyEmailActivity.class);
                next.putExtra("email", u.getEmail());
                startActivity(next);
                // Closes this screen and every one below it in the task, so Back from the next
                // screen leaves the app instead of returning here.
                finishAffinity();
            });
        });
    }
}
