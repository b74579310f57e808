/* Stand-in for Firestore's DocumentSnapshot: one document's data as read at one moment. */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentSnapshot {
    public enum ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

    private final DocumentReference ref;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference ref, Map<String, Object> data) { this.ref = ref; this.data = data; }

    public String getId() { return ref.getId(); }
    public DocumentReference getReference() { return ref; }
    public boolean exists() { return data != null; }
    public Map<String, Object> getData() { return data == null ? null : new LinkedHashMap<>(data); }

    /** A dotted name reads a field inside a map field. */
    public Object get(String field) {
        Object v = data;
        for (String part : field.split("\\.")) v = v instanceof Map ? ((Map<?, ?>) v).get(part) : null;
        return v;
    }

    public String getString(String field) { return (String) get(field); }
    public Boolean getBoolean(String field) { return (Boolean) get(field); }
    public Long getLong(String field) { Number n = (Number) get(field); return n == null ? null : n.longValue(); }
    public Double getDouble(String field) { Number n = (Number) get(field); return n == null ? null : n.doubleValue(); }
    public Timestamp getTimestamp(String field) { return (Timestamp) get(field); }
    /** Server timestamps are filled in when written here, so every behaviour reads the same value. */
    public Timestamp getTimestamp(String field, ServerTimestampBehavior behavior) { return getTimestamp(field); }

    Map<String, Object> data() { return data; }
}
