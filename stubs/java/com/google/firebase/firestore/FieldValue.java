/* Stand-in for Firestore's FieldValue: sentinels that the in-memory server resolves when it writes. */
package com.google.firebase.firestore;

public final class FieldValue {
    /** null for the server's clock, else the amount to add to the stored number. */
    final Number delta;
    private FieldValue(Number delta) { this.delta = delta; }

    public static FieldValue serverTimestamp() { return new FieldValue(null); }
    public static FieldValue increment(long l) { return new FieldValue(l); }
    public static FieldValue increment(double d) { return new FieldValue(d); }
}
