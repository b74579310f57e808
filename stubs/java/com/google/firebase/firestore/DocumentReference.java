/* Stand-in for Firestore's DocumentReference: one document's path in the in-memory store. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore db;
    final String path;

    DocumentReference(FirebaseFirestore db, String path) { this.db = db; this.path = path; }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }
    public String getPath() { return path; }
    public CollectionReference collection(String name) { return new CollectionReference(db, path + "/" + name); }

    DocumentSnapshot read() { synchronized (db) { return new DocumentSnapshot(this, db.docs.get(path)); } }

    public Task<DocumentSnapshot> get() { return Task.done(read()); }
    public Task<Void> set(Map<String, Object> data) { return db.write(path, FirebaseFirestore.Kind.SET, data); }
    /**
     * The options argument is ignored: every call merges, as SetOptions.merge() does in Firestore.
     */
    public Task<Void> set(Map<String, Object> data, SetOptions options) { return db.write(path, FirebaseFirestore.Kind.MERGE, data); }
    public Task<Void> update(Map<String, Object> data) { return db.write(path, FirebaseFirestore.Kind.UPDATE, data); }
    public Task<Void> update(String field, Object value) {
        Map<String, Object> m = new HashMap<>();
        m.put(field, value);
        return update(m);
    }
    public Task<Void> delete() { return db.write(path, FirebaseFirestore.Kind.DELETE, null); }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> l) {
        return db.watch(this::read, s -> s.data() == null ? "" : FirebaseFirestore.copyMap(s.data()), l);
    }
}
