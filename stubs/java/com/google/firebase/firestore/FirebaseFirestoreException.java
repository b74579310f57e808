/* Stand-in for Firestore's error, with its code. */
package com.google.firebase.firestore;

/**
 * Only three of Firestore's error codes exist here.
 */
public class FirebaseFirestoreException extends Exception {
    public enum Code { ABORTED, NOT_FOUND, INVALID_ARGUMENT }

    private final Code code;
    public FirebaseFirestoreException(String message, Code code) { super(message); this.code = code; }
    public Code getCode() { return code; }
}
