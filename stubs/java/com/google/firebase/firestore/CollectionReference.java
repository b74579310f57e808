/* Stand-in for Firestore's CollectionReference: documents by id, new ids and add(). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;

/**
 * Ids name documents in one in-memory store, and add() writes the new document before it returns.
 */
public class CollectionReference extends Query {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RND = new SecureRandom();

    CollectionReference(FirebaseFirestore db, String path) { super(db, path, new ArrayList<>(), new ArrayList<>(), 0); }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }
    public DocumentReference document(String id) { return new DocumentReference(db, path + "/" + id); }

    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(CHARS.charAt(RND.nextInt(CHARS.length())));
        return document(id.toString());
    }

    public Task<DocumentReference> add(Map<String, Object> data) {
        DocumentReference ref = document();
        Task<Void> t = ref.set(data);
        return t.isSuccessful() ? Task.done(ref) : Task.failed(t.getException());
    }
}
