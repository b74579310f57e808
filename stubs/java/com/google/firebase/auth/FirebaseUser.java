/* Stand-in for Firebase Authentication's user: the verified flag is read anew on reload(). */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    final String email;
    private String displayName;
    private boolean verified;
    boolean verifiedOnServer;

    FirebaseUser(FirebaseAuth auth, String uid, String email) { this.auth = auth; this.uid = uid; this.email = email; }

    public String getUid() { return uid; }
    public String getEmail() { return email; }
    public String getDisplayName() { return displayName; }
    public boolean isEmailVerified() { return verified; }

    public Task<Void> reload() { verified = verifiedOnServer; return Task.done(null); }
    /**
     * Sends no mail here, unlike Firebase, which e-mails a link; it only records the address for
     * followVerificationLink.
     */
    public Task<Void> sendEmailVerification() { auth.sentLinks.add(email); return Task.done(null); }
    public Task<Void> updateProfile(UserProfileChangeRequest r) { displayName = r.displayName; return Task.done(null); }

    public Task<Void> delete() {
        auth.byEmail.remove(email);
        auth.passwords.remove(email);
        if (auth.getCurrentUser() == this) auth.signOut();
        return Task.done(null);
    }
}
