/* Stand-in for Firestore's WriteBatch: writes gathered, then committed together. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WriteBatch {
    private final FirebaseFirestore db;
    private final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore db) { this.db = db; }

    public WriteBatch set(DocumentReference ref, Map<String, Object> data) {
        writes.add(new FirebaseFirestore.Write(ref.path, FirebaseFirestore.Kind.SET, data)); return this;
    }
    public WriteBatch set(DocumentReference ref, Map<String, Object> data, SetOptions options) {
        writes.add(new FirebaseFirestore.Write(ref.path, FirebaseFirestore.Kind.MERGE, data)); return this;
    }
    public WriteBatch update(DocumentReference ref, Map<String, Object> data) {
        writes.add(new FirebaseFirestore.Write(ref.path, FirebaseFirestore.Kind.UPDATE, data)); return this;
    }

    /**
     * Commit may be called again here and applies the same writes again, while Firestore's batch
     * throws once it has been committed.
     */
    public Task<Void> commit() {
        try { db.commit(writes); return Task.done(null); } catch (FirebaseFirestoreException e) { return Task.failed(e); }
    }
}
