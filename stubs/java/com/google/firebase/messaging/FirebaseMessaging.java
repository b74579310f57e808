/* Stand-in for Firebase Cloud Messaging: one random push token for this install, no pushes. */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = java.util.UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() { return INSTANCE; }
    public Task<String> getToken() { return Task.done(token); }
}
