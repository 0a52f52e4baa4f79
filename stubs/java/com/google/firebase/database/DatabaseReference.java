/*
 * Stand-in for Firebase Realtime Database's DatabaseReference (see FirebaseDatabase): one location
 * of the in-memory tree.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    /**
     * Unlike Firebase, this stub checks no key for forbidden characters.
     */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(split(pathString));
        return new DatabaseReference(database, childPath);
    }

    public DatabaseReference push() {
        return child(database.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Stores the object's fields, with each ServerValue.TIMESTAMP made the write's time. */
    public Task<Void> setValue(Object value) {
        Object data = FirebaseDatabase.GSON.fromJson(FirebaseDatabase.GSON.toJsonTree(value), Object.class);
        database.write(path, stored(data, System.currentTimeMillis()));
        // The task has already succeeded here; in Firebase it completes once the server
        // acknowledges the write.
        return Tasks.forResult(null);
    }

    private static Object stored(Object value, long now) {
        if (ServerValue.TIMESTAMP.equals(value)) {
            return now;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), stored(entry.getValue(), now));
            }
            return map;
        }
        return value;
    }
}
