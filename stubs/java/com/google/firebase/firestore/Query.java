/* Stand-in for Firestore's Query: equality filters, ordering and a limit over one collection. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String path;
    private final List<Object[]> filters;
    private final List<Object[]> orders;
    private final int limit;

    Query(FirebaseFirestore db, String path, List<Object[]> filters, List<Object[]> orders, int limit) {
        this.db = db; this.path = path; this.filters = filters; this.orders = orders; this.limit = limit;
    }

    private static List<Object[]> plus(List<Object[]> l, Object... item) { List<Object[]> n = new ArrayList<>(l); n.add(item); return n; }

    public Query whereEqualTo(String field, Object value) { return new Query(db, path, plus(filters, field, FirebaseFirestore.value(value, null)), orders, limit); }
    public Query orderBy(String field) { return orderBy(field, Direction.ASCENDING); }
    public Query orderBy(String field, Direction d) { return new Query(db, path, filters, plus(orders, field, d), limit); }
    /**
     * A limit of zero or less returns every match here; Firestore rejects a limit that is not
     * positive.
     */
    public Query limit(long n) { return new Query(db, path, filters, orders, (int) n); }

    /** Firestore's order across types: null, booleans, numbers, timestamps, strings, then the rest. */
    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return Objects.equals(a, b) ? 0 : String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof Timestamp ? 3 : v instanceof String ? 4 : 5;
    }

    QuerySnapshot run() {
        List<DocumentSnapshot> out = new ArrayList<>();
        synchronized (db) {
            for (Map.Entry<String, Map<String, Object>> e : db.docs.entrySet()) {
                String p = e.getKey();
                if (!p.startsWith(path + "/") || p.indexOf('/', path.length() + 1) >= 0) continue;
                DocumentSnapshot d = new DocumentSnapshot(new DocumentReference(db, p), e.getValue());
                boolean ok = true;
                for (Object[] f : filters) {
                    Object v = d.get((String) f[0]);
                    // A filter on null also matches documents that lack the field, since a missing
                    // field reads as null; Firestore matches only a field stored as null.
                    ok &= (v != null || f[1] == null) && compare(v, f[1]) == 0;
                }
                // Documents without an ordered field are left out, as Firestore leaves them out.
                for (Object[] o : orders) ok &= d.get((String) o[0]) != null;
                if (ok) out.add(d);
            }
        }
        // No index is needed here to filter on one field and order by another; Firestore fails
        // such a query until a composite index exists.
        out.sort((x, y) -> {
            for (Object[] o : orders) {
                int c = compare(x.get((String) o[0]), y.get((String) o[0]));
                if (c != 0) return o[1] == Direction.DESCENDING ? -c : c;
            }
            return x.getId().compareTo(y.getId());
        });
        return new QuerySnapshot(limit > 0 && out.size() > limit ? out.subList(0, limit) : out);
    }

    public Task<QuerySnapshot> get() { return Task.done(run()); }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> l) {
        return db.watch(this::run, s -> {
            List<Object> key = new ArrayList<>();
            for (DocumentSnapshot d : s.getDocuments()) { key.add(d.getReference().path); key.add(FirebaseFirestore.copyMap(d.data())); }
            return key;
        }, l);
    }
}
