/*
 * Stand-in for Firebase Realtime Database (firebase-database is not served here): a small working
 * replacement that keeps the whole database as a tree of maps in this process. Writes are stored
 * as the database stores them, and listeners hear of each write on the main thread.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

public class FirebaseDatabase {

    /** Turns objects into the database's maps, lists, strings, booleans and whole numbers, and back. */
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private static FirebaseDatabase instance;

    private Object root;
    private final List<Query.Registration> registrations = new ArrayList<>();
    private long lastPushTime;
    private int pushCount;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Query.split(path));
    }

    /** The node at this path: a map of children, a value, or null where nothing is stored. */
    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    synchronized void write(List<String> path, Object value) {
        root = with(root, path, value);
        for (Query.Registration registration : new ArrayList<>(registrations)) {
            registration.update();
        }
    }

    /**
     * A copy of node with value at path; the nodes a listener was last shown stay as they were.
     * Empty nodes vanish, as in the database.
     */
    @SuppressWarnings("unchecked")
    private static Object with(Object node, List<String> path, Object value) {
        if (path.isEmpty()) {
            return value;
        }
        Map<String, Object> copy = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        Object child = with(copy.get(path.get(0)), path.subList(1, path.size()), value);
        if (child == null) {
            copy.remove(path.get(0));
        } else {
            copy.put(path.get(0), child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** Keys that are unique and sort in the order they were made, as push keys do. */
    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        pushCount = now == lastPushTime ? pushCount + 1 : 0;
        lastPushTime = now;
        return String.format("-%013d%04d", now, pushCount);
    }

    synchronized void add(Query.Registration registration) {
        registrations.add(registration);
        registration.update();
    }

    synchronized void remove(Predicate<Query.Registration> which) {
        registrations.removeIf(which);
    }

    /** Runs a callback on the main thread, unless its listener has been removed by then. */
    void deliver(Query.Registration registration, Runnable callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (registration != null && !registrations.contains(registration)) {
                    return;
                }
            }
            callback.run();
        });
    }
}
