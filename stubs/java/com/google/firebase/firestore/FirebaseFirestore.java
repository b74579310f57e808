/*
 * Stand-in for the Firestore client and its server: the documents live in memory in the app's
 * process, one store per started application. Writes resolve FieldValue sentinels, batches and
 * transactions apply all their writes or none, and every snapshot listener whose result changed
 * is called on the main looper. When the system property khelo.seed names a JSON file
 * ({"collection/doc": {fields}}, {"$ts": "+3600"} or {"$ts": epochSeconds} for a Timestamp), the
 * store starts with its documents.
 */
package com.google.firebase.firestore;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private final Object app;
    final Map<String, Map<String, Object>> docs = new TreeMap<>();
    private final List<Watch> watches = new ArrayList<>();

    private FirebaseFirestore(Object app) { this.app = app; }

    /**
     * Each application object gets its own store, seeded afresh, so a new Robolectric application
     * starts from the seed again; Firestore keeps one instance per FirebaseApp.
     */
    public static synchronized FirebaseFirestore getInstance() {
        Object app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) {
            instance = new FirebaseFirestore(app);
            String seed = System.getProperty("khelo.seed");
            if (seed != null) instance.seed(seed);
        }
        return instance;
    }

    public CollectionReference collection(String path) { return new CollectionReference(this, path); }
    public WriteBatch batch() { return new WriteBatch(this); }

    /**
     * The function runs once, holding the store's lock, and is never retried; Firestore may run a
     * transaction function several times when documents change under it.
     */
    public synchronized <T> Task<T> runTransaction(Transaction.Function<T> fn) {
        Transaction t = new Transaction(this);
        try {
            T result = fn.apply(t);
            commit(t.writes);
            return Task.done(result);
        } catch (Exception e) {
            return Task.failed(e);
        }
    }

    // ---- writes ----
    enum Kind { SET, MERGE, UPDATE, DELETE }

    static final class Write {
        final String path; final Kind kind; final Map<String, Object> data;
        Write(String path, Kind kind, Map<String, Object> data) { this.path = path; this.kind = kind; this.data = data; }
    }

    /** Applies all writes or, when one updates a missing document, none of them. */
    synchronized void commit(List<Write> writes) throws FirebaseFirestoreException {
        Map<String, Map<String, Object>> next = new TreeMap<>(docs);
        for (Write w : writes) {
            Map<String, Object> old = next.get(w.path);
            if (w.kind == Kind.DELETE) { next.remove(w.path); continue; }
            if (w.kind == Kind.UPDATE && old == null)
                throw new FirebaseFirestoreException("No document to update: " + w.path, FirebaseFirestoreException.Code.NOT_FOUND);
            Map<String, Object> doc = w.kind == Kind.SET || old == null ? new LinkedHashMap<>() : copyMap(old);
            for (Map.Entry<String, Object> e : w.data.entrySet()) {
                if (w.kind == Kind.UPDATE) putPath(doc, e.getKey().split("\\."), 0, e.getValue());
                else if (w.kind == Kind.MERGE) merge(doc, e.getKey(), e.getValue());
                else doc.put(e.getKey(), value(e.getValue(), null));
            }
            next.put(w.path, doc);
        }
        docs.clear();
        docs.putAll(next);
        for (Watch w : new ArrayList<>(watches)) w.check();
    }

    Task<Void> write(String path, Kind kind, Map<String, Object> data) {
        List<Write> one = new ArrayList<>();
        one.add(new Write(path, kind, data));
        try { commit(one); return Task.done(null); } catch (FirebaseFirestoreException e) { return Task.failed(e); }
    }

    private static void putPath(Map<String, Object> m, String[] parts, int i, Object v) {
        if (i == parts.length - 1) { m.put(parts[i], value(v, m.get(parts[i]))); return; }
        Object child = m.get(parts[i]);
        if (!(child instanceof Map)) { child = new LinkedHashMap<String, Object>(); m.put(parts[i], child); }
        @SuppressWarnings("unchecked") Map<String, Object> cm = (Map<String, Object>) child;
        putPath(cm, parts, i + 1, v);
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> m, String key, Object v) {
        Object old = m.get(key);
        if (v instanceof Map && old instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) merge((Map<String, Object>) old, (String) e.getKey(), e.getValue());
        } else {
            m.put(key, value(v, old));
        }
    }

    /** The stored form of a written value: sentinels resolved, whole numbers as Long, maps and lists copied. */
    static Object value(Object v, Object old) {
        if (v instanceof FieldValue) {
            Number d = ((FieldValue) v).delta;
            if (d == null) return Timestamp.now();
            Number base = old instanceof Number ? (Number) old : 0L;
            if (d instanceof Double || base instanceof Double) return base.doubleValue() + d.doubleValue();
            // Long sums wrap around on overflow here; Firestore caps an overflowing integer
            // increment at the largest or smallest integer.
            return base.longValue() + d.longValue();
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        if (v instanceof java.util.Date) return new Timestamp((java.util.Date) v);
        if (v instanceof Map) return copyMap((Map<?, ?>) v);
        if (v instanceof List) { List<Object> l = new ArrayList<>(); for (Object o : (List<?>) v) l.add(value(o, null)); return l; }
        return v;
    }

    static Map<String, Object> copyMap(Map<?, ?> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), value(e.getValue(), null));
        return out;
    }

    // ---- listeners ----
    /** A registered listener with the result it was last given. */
    final class Watch implements ListenerRegistration {
        private final java.util.function.Supplier<Object> read;
        private final java.util.function.Function<Object, Object> key;
        private final EventListener<Object> listener;
        private Object last;
        private boolean first = true;

        Watch(java.util.function.Supplier<Object> read, java.util.function.Function<Object, Object> key, EventListener<Object> listener) {
            this.read = read; this.key = key; this.listener = listener;
        }

        void check() {
            Object snap = read.get();
            Object k = key.apply(snap);
            if (!first && Objects.equals(k, last)) return;
            first = false;
            last = k;
            new Handler(Looper.getMainLooper()).post(() -> { if (watches.contains(this)) listener.onEvent(snap, null); });
        }

        @Override public void remove() { synchronized (FirebaseFirestore.this) { watches.remove(this); } }
    }

    @SuppressWarnings("unchecked")
    synchronized <T> ListenerRegistration watch(java.util.function.Supplier<T> read, java.util.function.Function<T, Object> key, EventListener<T> l) {
        Watch w = new Watch((java.util.function.Supplier<Object>) read, (java.util.function.Function<Object, Object>) key, (EventListener<Object>) l);
        watches.add(w);
        w.check();
        return w;
    }

    // ---- seed ----
    private void seed(String file) {
        try {
            JSONObject all = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                String path = it.next();
                @SuppressWarnings("unchecked") Map<String, Object> doc = (Map<String, Object>) json(all.get(path));
                docs.put(path, doc);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read seed file " + file + ": " + e.getMessage(), e);
        }
    }

    private static Object json(Object v) throws org.json.JSONException {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.has("$ts")) {
                String s = o.getString("$ts");
                long sec = s.startsWith("+") || s.startsWith("-")
                        ? System.currentTimeMillis() / 1000 + Long.parseLong(s.replace("+", "")) : Long.parseLong(s);
                return new Timestamp(sec, 0);
            }
            Map<String, Object> m = new LinkedHashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) { String k = it.next(); m.put(k, json(o.get(k))); }
            return m;
        }
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) l.add(json(((JSONArray) v).get(i)));
            return l;
        }
        if (v == JSONObject.NULL) return null;
        return value(v, null);
    }
}
