/*
 * Registers a new account in steps chained through Firebase callbacks. register validates the form
 * and creates the Firebase Auth user. guardDevice reads the security settings and counts other
 * users stored with the same device id. saveProfile writes users/{uid}, and applyReferral
 * optionally links a referrer. Each step starts the next from its completion listener, so the
 * order is fixed and later steps rely on the user signed in by the first. setLoading(true) is set
 * once before the chain and reset to false on every ending path, and most endings leave through
 * goHome.
 */
package com.sybevan.raki.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RegisterActivity extends AppCompatActivity {

    private EditText nameInput, emailInput, mobileInput, passwordInput, referralInput;
    private CheckBox termsCheck;
    private Button registerButton;
    private FirebaseAuth auth;
    private FirebaseFirestore db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();

        nameInput = findViewById(R.id.nameInput);
        emailInput = findViewById(R.id.emailInput);
        mobileInput = findViewById(R.id.mobileInput);
        passwordInput = findViewById(R.id.passwordInput);
        referralInput = findViewById(R.id.referralInput);
        termsCheck = findViewById(R.id.termsCheck);
        registerButton = findViewById(R.id.registerButton);

        registerButton.setOnClickListener(v -> register());
        // Both links only finish this activity, returning to whatever activity sits below it in
        // the back stack.
        findViewById(R.id.goLogin).setOnClickListener(v -> finish());
        findViewById(R.id.backToLogin).setOnClickListener(v -> finish());
    }

    private void register() {
        String name = nameInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        String mobile = mobileInput.getText().toString().trim();
        // The password is the only field left untrimmed, so leading or trailing spaces count
        // toward the six-character minimum and become part of the password.
        String password = passwordInput.getText().toString();
        // Uppercasing with Locale.ROOT keeps the result independent of the device language, for
        // example so a lowercase i does not become a dotted capital in a Turkish locale.
        String referral = referralInput.getText().toString().trim().toUpperCase(Locale.ROOT);

        // Checks run in form order and stop at the first failure, which marks that field with an
        // error and focuses it; nothing asynchronous starts until all pass.
        if (TextUtils.isEmpty(name)) {
            nameInput.setError(Lang.t("Enter your name")); nameInput.requestFocus(); return;
        }
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError(Lang.t("Enter a valid email")); emailInput.requestFocus(); return;
        }
        if (TextUtils.isEmpty(mobile)) {
            mobileInput.setError(Lang.t("Enter your mobile number")); mobileInput.requestFocus(); return;
        }
        if (password.length() < 6) {
            passwordInput.setError(Lang.t("Password must be at least 6 characters")); passwordInput.requestFocus(); return;
        }
        if (!termsCheck.isChecked()) {
            Toast.makeText(this, Lang.t("Please accept Terms and Conditions"), Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the button keeps a second tap from starting another sign-up while the callback
        // chain below is in flight.
        setLoading(true);
        auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                setLoading(false);
                // When the task carries no exception a fixed message is shown; otherwise the
                // exception's localized message is passed through Lang.t.
                Toast.makeText(this, Lang.t(task.getException() == null ? "Registration failed" : task.getException().getLocalizedMessage()), Toast.LENGTH_LONG).show();
                return;
            }
            // A successful create normally leaves the new user signed in; with no current user the
            // activity closes instead of running the device and profile steps.
            if (auth.getCurrentUser() == null) {
                setLoading(false);
                Toast.makeText(this, Lang.t("Account created. Please login."), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // Multi-account guard: the device's existing accounts are checked against
            // the configured per-device limit; whitelisted accounts bypass it.
            guardDevice(auth.getCurrentUser().getUid(), name, email, mobile, referral);
        });
    }

    /** Stamp the device on the new account and block duplicate-account abuse. */
    private void guardDevice(String uid, String name, String email, String mobile, String referral) {
        String deviceId = BanGuard.deviceId(this);
        // With an empty device id the guard is skipped: the profile is saved at once with zero
        // prior accounts and, per saveProfile, without a deviceId field.
        if (deviceId.isEmpty()) { saveProfile(uid, name, email, mobile, referral, deviceId, 0); return; }
        // Device limit is admin-controlled via app_settings/security.
        db.collection("app_settings").document("security").get().addOnCompleteListener(sc -> {
            // These defaults apply when the settings read fails or the document is missing:
            // blocking on, and a limit of one other account.
            boolean block = true; long maxAcc = 1;
            if (sc.isSuccessful() && sc.getResult() != null && sc.getResult().exists()) {
                // Blocking stays on unless the field is exactly false, so a missing field counts
                // as on; the limit is floored at 1, so 0 or a negative value behaves as 1.
                block = !Boolean.FALSE.equals(sc.getResult().getBoolean("blockMultiAccount"));
                if (sc.getResult().get("maxAccountsPerDevice") instanceof Number)
                    maxAcc = Math.max(1, ((Number) sc.getResult().get("maxAccountsPerDevice")).longValue());
            }
            final boolean fBlock = block; final long fMax = maxAcc;
            // The query reads at least 20 documents, or limit plus one when that is larger: a
            // limit of 1 reads up to 20, a limit of 30 up to 31, enough to decide others >= limit.
            db.collection("users").whereEqualTo("deviceId", deviceId).limit(Math.max(20, fMax + 1)).get()
                .addOnCompleteListener(task -> {
                    // If the query fails, others stays 0 and whitelisted stays false, so the check
                    // below lets the account through.
                    int others = 0; boolean whitelisted = false;
                    if (task.isSuccessful() && task.getResult() != null) {
                        for (DocumentSnapshot d : task.getResult().getDocuments()) {
                            // The new user's own document is skipped in case it already exists, so
                            // only other accounts count; one whitelisted account among them lifts
                            // the block for the whole device.
                            if (d.getId().equals(uid)) continue;
                            others++;
                            if (Boolean.TRUE.equals(d.getBoolean("deviceWhitelisted"))) whitelisted = true;
                        }
                    }
                    // Existing account(s) on this device, not trusted, at/above the admin limit → block.
                    if (fBlock && !whitelisted && others >= fMax) {
                        // Worked case: with a limit of 2 and two other non-whitelisted accounts,
                        // others is 2 and the block applies; the just-created Auth user is deleted
                        // and then signed out, and the activity stays open showing the toast.
                        if (auth.getCurrentUser() != null) auth.getCurrentUser().delete().addOnCompleteListener(d -> auth.signOut());
                        else auth.signOut();
                        setLoading(false);
                        Toast.makeText(this, Lang.t("এই ফোনে ইতিমধ্যে অ্যাকাউন্ট আছে। একটি ফোনে একাধিক অ্যাকাউন্ট খোলা যাবে না — আগের অ্যাকাউন্টে লগইন করুন।"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Below the limit the count goes on so the profile can be flagged; a limit of
                    // 2 with one other account saves priorAccounts 1.
                    saveProfile(uid, name, email, mobile, referral, deviceId, others);
                });
        });
    }

    /**
     * set without merge replaces any existing users/{uid} document; afterwards the flow either
     * ends or hands over to applyReferral.
     */
    private void saveProfile(String uid, String name, String email, String mobile, String referral, String deviceId, int priorAccounts) {
        UserProfileChangeRequest request = new UserProfileChangeRequest.Builder().setDisplayName(name).build();
        // The Auth display-name update is started but not awaited; the profile write below
        // proceeds independently of it.
        auth.getCurrentUser().updateProfile(request);
        Map<String, Object> profile = new HashMap<>();
        profile.put("uid", uid);
        profile.put("name", name);
        profile.put("email", email);
        profile.put("mobile", mobile);
        profile.put("role", "user");
        // The new user's own referral code is stored in the referralCode field, the same field
        // applyReferral queries when someone else enters a code.
        profile.put("referralCode", ReferActivity.generateCode());
        // createdAt is client-clock milliseconds, unlike the server timestamp used in the referral
        // record.
        profile.put("createdAt", System.currentTimeMillis());
        if (!deviceId.isEmpty()) profile.put("deviceId", deviceId);
        // deviceAccounts counts this account too: one prior account gives 2.
        if (priorAccounts > 0) { profile.put("multiAccount", true); profile.put("deviceAccounts", priorAccounts + 1); }

        db.collection("users").document(uid).set(profile).addOnCompleteListener(task -> {
            // A failed write still sends the user home, since the Auth account already exists at
            // this point.
            if (!task.isSuccessful()) {
                setLoading(false);
                Toast.makeText(this, Lang.t("Account created, but profile could not be saved. Check Firestore rules."), Toast.LENGTH_LONG).show();
                goHome();
                return;
            }
            if (referral.isEmpty()) {
                setLoading(false);
                Toast.makeText(this, Lang.t("Account created successfully!"), Toast.LENGTH_SHORT).show();
                goHome();
                return;
            }
            applyReferral(uid, name, referral, deviceId, priorAccounts);
        });
    }

    /**
     * Links the new user to the owner of the entered code unless the code is invalid or the device
     * rules refuse it; every outcome ends at goHome.
     */
    private void applyReferral(String uid, String name, String referral, String deviceId, int priorAccounts) {
        db.collection("users").whereEqualTo("referralCode", referral).limit(1).get().addOnCompleteListener(lookup -> {
            // Only the first exact referralCode match is used; a failed lookup, no match, or a
            // match that is the new user's own document all count as invalid.
            boolean valid = lookup.isSuccessful() && lookup.getResult() != null && !lookup.getResult().isEmpty()
                    && !lookup.getResult().getDocuments().get(0).getId().equals(uid);
            if (!valid) {
                setLoading(false);
                Toast.makeText(this, Lang.t("Account created. Referral code সঠিক নয়, তাই যুক্ত হয়নি।"), Toast.LENGTH_LONG).show();
                goHome();
                return;
            }
            String referrerUid = lookup.getResult().getDocuments().get(0).getId();
            // Multi-account referral guard — a phone that already has an account can't
            // earn fresh referral bonuses (unless the referrer is whitelisted).
            String referrerDevice = lookup.getResult().getDocuments().get(0).getString("deviceId");
            boolean referrerWhitelisted = Boolean.TRUE.equals(lookup.getResult().getDocuments().get(0).getBoolean("deviceWhitelisted"));
            // Example: a non-whitelisted referrer on a different device is still refused when
            // priorAccounts is 1, while a whitelisted referrer always passes; an empty device id
            // never matches the referrer's.
            boolean deviceBlocked = !referrerWhitelisted && ((!deviceId.isEmpty() && deviceId.equals(referrerDevice)) || priorAccounts > 0);
            if (deviceBlocked) {
                setLoading(false);
                Map<String, Object> flag = new HashMap<>();
                flag.put("referralBlocked", true);
                // The referralBlocked flag is merged into the profile without waiting for the
                // write, and the flow ends whatever its outcome.
                db.collection("users").document(uid).set(flag, SetOptions.merge());
                Toast.makeText(this, Lang.t("Account created. একই ফোনের রেফারাল কোড প্রযোজ্য নয়, তাই রেফারাল যুক্ত হয়নি।"), Toast.LENGTH_LONG).show();
                goHome();
                return;
            }
            // The batch commits both writes or neither: referredBy is merged into the new profile,
            // and a pending referral record is written under the new user's uid, so each new user
            // has at most one such record.
            WriteBatch batch = db.batch();
            Map<String, Object> user = new HashMap<>();
            user.put("referredBy", referrerUid);
            batch.set(db.collection("users").document(uid), user, SetOptions.merge());
            Map<String, Object> referralData = new HashMap<>();
            referralData.put("referrerUid", referrerUid);
            referralData.put("friendUid", uid);
            referralData.put("friendName", name);
            referralData.put("status", "pending");
            referralData.put("createdAt", FieldValue.serverTimestamp());
            batch.set(db.collection("referrals").document(uid), referralData);
            // Either commit result sends the user home; only the toast text differs.
            batch.commit().addOnCompleteListener(commit -> {
                setLoading(false);
                Toast.makeText(this, Lang.t(commit.isSuccessful() ? "Account created! Referral যুক্ত হয়েছে 🎉" : "Account created, কিন্তু referral যুক্ত করা যায়নি।"), Toast.LENGTH_LONG).show();
                goHome();
            });
        });
    }

    private void goHome() {
        startActivity(new Intent(this, HomeActivity.class));
        // finishAffinity closes this activity and the ones below it in the same task, so Back from
        // HomeActivity does not return to registration.
        finishAffinity();
    }

    private void setLoading(boolean loading) {
        // Only the button reflects the busy state; the input fields stay editable.
        registerButton.setEnabled(!loading);
        registerButton.setText(loading ? "CREATING ACCOUNT..." : "Create Account");
    }
}
