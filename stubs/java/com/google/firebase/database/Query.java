/*
 * Stand-in for Firebase Realtime Database's Query (see FirebaseDatabase): the children of one
 * location in key order, optionally only those whose child orderKey equals a value.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    private final String orderKey;
    private final Object equalValue;

    Query(FirebaseDatabase database, List<String> path, String orderKey, Object equalValue) {
        this.database = database;
        this.path = path;
        this.orderKey = orderKey;
        this.equalValue = equalValue;
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>(Arrays.asList(path.split("/")));
        keys.removeIf(String::isEmpty);
        return keys;
    }

    /**
     * This stub only records the key, so children stay in key order; Firebase orders them by this
     * child's value.
     */
    public Query orderByChild(String key) {
        return new Query(database, path, key, null);
    }

    public Query equalTo(boolean value) {
        return new Query(database, path, orderKey, value);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    /** The children the query keeps, by key. */
    private Map<String, Object> children() {
        Map<String, Object> children = new TreeMap<>();
        Object node = database.read(path);
        if (node instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
                if (equalValue == null || (child.getValue() instanceof Map
                        && equalValue.equals(((Map<?, ?>) child.getValue()).get(orderKey)))) {
                    children.put((String) child.getKey(), child.getValue());
                }
            }
        }
        return children;
    }

    private DataSnapshot snapshot() {
        if (equalValue == null) {
            return new DataSnapshot(getRef(), database.read(path));
        }
        Map<String, Object> children = children();
        return new DataSnapshot(getRef(), children.isEmpty() ? null : children);
    }

    private DataSnapshot child(String key, Object value) {
        return new DataSnapshot(getRef().child(key), value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot = snapshot();
        database.deliver(null, () -> listener.onDataChange(snapshot));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.add(new Registration(listener, null));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.add(new Registration(null, listener));
        return listener;
    }

    /**
     * Drops the listener from every query in this database, whereas Firebase removes it only from
     * this query's location.
     */
    public void removeEventListener(ValueEventListener listener) {
        database.remove(registration -> registration.valueListener == listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.remove(registration -> registration.childListener == listener);
    }

    /** One listener on this query, of values or of children, with what it was last told. */
    class Registration {

        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        private Map<String, Object> lastChildren = new TreeMap<>();
        private DataSnapshot lastValue;

        Registration(ValueEventListener valueListener, ChildEventListener childListener) {
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        /** Tells the listener what changed since it was last told, as the database's events do. */
        void update() {
            if (valueListener != null) {
                DataSnapshot value = snapshot();
                if (lastValue == null || !Objects.equals(lastValue.getValue(), value.getValue())) {
                    lastValue = value;
                    database.deliver(this, () -> valueListener.onDataChange(value));
                }
                return;
            }
            Map<String, Object> children = children();
            for (Map.Entry<String, Object> old : lastChildren.entrySet()) {
                if (!children.containsKey(old.getKey())) {
                    DataSnapshot removed = child(old.getKey(), old.getValue());
                    database.deliver(this, () -> childListener.onChildRemoved(removed));
                }
            }
            String previousKey = null;
            for (Map.Entry<String, Object> entry : children.entrySet()) {
                DataSnapshot snapshot = child(entry.getKey(), entry.getValue());
                String previous = previousKey;
                if (!lastChildren.containsKey(entry.getKey())) {
                    database.deliver(this, () -> childListener.onChildAdded(snapshot, previous));
                } else if (!lastChildren.get(entry.getKey()).equals(entry.getValue())) {
                    database.deliver(this, () -> childListener.onChildChanged(snapshot, previous));
                }
                previousKey = entry.getKey();
            }
            lastChildren = children;
        }
    }
}
