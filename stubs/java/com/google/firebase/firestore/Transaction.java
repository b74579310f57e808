/* Stand-in for Firestore's Transaction: reads now, writes kept until the function returns. */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Transaction {
    public interface Function<T> { T apply(Transaction transaction) throws FirebaseFirestoreException; }

    private final FirebaseFirestore db;
    final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    Transaction(FirebaseFirestore db) { this.db = db; }

    /**
     * Reads are allowed after writes here, while Firestore fails a transaction that reads after it
     * writes.
     */
    public DocumentSnapshot get(DocumentReference ref) throws FirebaseFirestoreException { return ref.read(); }

    public Transaction set(DocumentReference ref, Map<String, Object> data) {
        writes.add(new FirebaseFirestore.Write(ref.path, FirebaseFirestore.Kind.SET, data)); return this;
    }
    public Transaction set(DocumentReference ref, Map<String, Object> data, SetOptions options) {
        writes.add(new FirebaseFirestore.Write(ref.path, FirebaseFirestore.Kind.MERGE, data)); return this;
    }
    public Transaction update(DocumentReference ref, Map<String, Object> data) {
        writes.add(new FirebaseFirestore.Write(ref.path, FirebaseFirestore.Kind.UPDATE, data)); return this;
    }
    public Transaction update(DocumentReference ref, String field, Object value) {
        Map<String, Object> m = new HashMap<>();
        m.put(field, value);
        return update(ref, m);
    }
}
