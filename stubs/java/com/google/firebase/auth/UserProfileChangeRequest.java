/* Stand-in for Firebase Authentication's profile change. */
package com.google.firebase.auth;

/**
 * Only a display name is kept here; Firebase's builder can also set a photo URI.
 */
public class UserProfileChangeRequest {
    final String displayName;
    private UserProfileChangeRequest(String displayName) { this.displayName = displayName; }

    public static class Builder {
        private String displayName;
        public Builder setDisplayName(String name) { displayName = name; return this; }
        public UserProfileChangeRequest build() { return new UserProfileChangeRequest(displayName); }
    }
}
