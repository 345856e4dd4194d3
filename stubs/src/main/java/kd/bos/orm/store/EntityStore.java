/*
 * Stand-in: the one process-wide in-memory store of entity rows, entity number -> rows by id.
 * A row is a map of raw values: ids for references, lists of ids for multi-select references,
 * lists of row maps for entries, language -> text maps for multilingual text. Writes made inside
 * a transaction are logged so that a rollback can undo them.
 */
package kd.bos.orm.store;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class EntityStore {

    private static final EntityStore INSTANCE = new EntityStore();

    private final Map<String, Map<Long, Map<String, Object>>> tables = new TreeMap<>();
    private final ThreadLocal<Deque<Frame>> frames = ThreadLocal.withInitial(ArrayDeque::new);

    private EntityStore() {
    }

    public static EntityStore get() {
        return INSTANCE;
    }

    /** Empties the store (tests start from here). */
    public synchronized void reset() {
        tables.clear();
        frames.get().clear();
    }

    public synchronized Map<String, Object> row(String entity, Object id) {
        Map<Long, Map<String, Object>> table = tables.get(entity);
        Long key = toId(id);
        return table == null || key == null ? null : table.get(key);
    }

    public synchronized List<Map<String, Object>> rows(String entity) {
        Map<Long, Map<String, Object>> table = tables.get(entity);
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    public synchronized void put(String entity, Map<String, Object> row) {
        Long id = toId(row.get("id"));
        Map<String, Object> old = tables.computeIfAbsent(entity, key -> new LinkedHashMap<>()).put(id, row);
        logUndo(entity, id, old);
    }

    public synchronized void delete(String entity, Object id) {
        Map<Long, Map<String, Object>> table = tables.get(entity);
        Long key = toId(id);
        if (table != null && table.containsKey(key)) {
            logUndo(entity, key, table.remove(key));
        }
    }

    /** A deep enough copy of every table: entity -> id -> row (rows are replaced, never changed in place). */
    public synchronized Map<String, Map<Long, Map<String, Object>>> snapshot() {
        Map<String, Map<Long, Map<String, Object>>> copy = new TreeMap<>();
        tables.forEach((entity, table) -> copy.put(entity, new LinkedHashMap<>(table)));
        return copy;
    }

    private void logUndo(String entity, Long id, Map<String, Object> old) {
        Frame frame = frames.get().peek();
        if (frame != null && frame.active) {
            frame.undo.add(new Object[] {entity, id, old});
        }
    }

    private static Long toId(Object id) {
        if (id == null) {
            return null;
        }
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString().trim());
    }

    /** Starts a scope: a transaction (active) or a suspended one (not active). */
    public Frame push(boolean active) {
        Frame frame = new Frame(active);
        frames.get().push(frame);
        return frame;
    }

    /** The innermost scope, or null outside any. */
    public Frame current() {
        return frames.get().peek();
    }

    /** Ends a scope; a scope marked for rollback undoes its writes. */
    public synchronized void pop(Frame frame) {
        frames.get().remove(frame);
        if (frame.rollback) {
            for (int i = frame.undo.size() - 1; i >= 0; i--) {
                Object[] undo = frame.undo.get(i);
                @SuppressWarnings("unchecked")
                Map<String, Object> old = (Map<String, Object>) undo[2];
                Map<Long, Map<String, Object>> table = tables.computeIfAbsent((String) undo[0], key -> new LinkedHashMap<>());
                if (old == null) {
                    table.remove((Long) undo[1]);
                } else {
                    table.put((Long) undo[1], old);
                }
            }
        }
    }

    /** One transaction scope. */
    public static final class Frame {

        private final boolean active;
        private final List<Object[]> undo = new ArrayList<>();
        private boolean rollback;

        private Frame(boolean active) {
            this.active = active;
        }

        public boolean isActive() {
            return active;
        }

        public void markRollback() {
            rollback = true;
        }
    }
}
