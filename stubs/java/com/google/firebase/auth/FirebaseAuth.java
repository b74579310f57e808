/*
 * Stand-in for the Firebase Authentication sign-in service: accounts kept in memory for the
 * started application. Creating an account signs it in; signing in fails on an unknown e-mail or
 * a wrong password. followVerificationLink marks an address verified, as opening the link of
 * sendEmailVerification's mail would.
 */
package com.google.firebase.auth;

import android.app.ActivityThread;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private final Object app;
    final Map<String, FirebaseUser> byEmail = new HashMap<>();
    final Map<String, String> passwords = new HashMap<>();
    final java.util.Set<String> sentLinks = new java.util.HashSet<>();
    private FirebaseUser current;

    private FirebaseAuth(Object app) { this.app = app; }

    public static synchronized FirebaseAuth getInstance() {
        Object app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) instance = new FirebaseAuth(app);
        return instance;
    }

    public FirebaseUser getCurrentUser() { return current; }
    public void signOut() { current = null; }

    private static String key(String email) { return email == null ? "" : email.trim().toLowerCase(Locale.US); }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String k = key(email);
        if (!k.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Task.failed(new Exception("The email address is badly formatted."));
        if (password == null || password.length() < 6) return Task.failed(new Exception("The given password is invalid. [ Password should be at least 6 characters ]"));
        if (byEmail.containsKey(k)) return Task.failed(new Exception("The email address is already in use by another account."));
        FirebaseUser u = new FirebaseUser(this, java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 28), k);
        byEmail.put(k, u);
        passwords.put(k, password);
        current = u;
        return Task.done(new AuthResult(u));
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String k = key(email);
        FirebaseUser u = byEmail.get(k);
        if (u == null) return Task.failed(new Exception("There is no user record corresponding to this identifier."));
        if (!passwords.get(k).equals(password)) return Task.failed(new Exception("The password is invalid or the user does not have a password."));
        current = u;
        return Task.done(new AuthResult(u));
    }

    /** Opens the verification link mailed to this address; false when none was sent. */
    public boolean followVerificationLink(String email) {
        FirebaseUser u = byEmail.get(key(email));
        if (u == null || !sentLinks.contains(u.email)) return false;
        u.verifiedOnServer = true;
        return true;
    }
}
