/* Stand-in for Firestore's QuerySnapshot: the documents a query matched at one moment. */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

public class QuerySnapshot {
    private final List<DocumentSnapshot> docs;
    QuerySnapshot(List<DocumentSnapshot> docs) { this.docs = docs; }

    public List<DocumentSnapshot> getDocuments() { return new ArrayList<>(docs); }
    public int size() { return docs.size(); }
    public boolean isEmpty() { return docs.isEmpty(); }
}
