/*
 * Stand-in for Firebase Realtime Database's DataSnapshot (see FirebaseDatabase): what one location
 * held when an event was made.
 */
package com.google.firebase.database;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public Object getValue() {
        return value;
    }

    /** The stored fields read back into a new object of this class. */
    public <T> T getValue(Class<T> valueType) {
        return FirebaseDatabase.GSON.fromJson(FirebaseDatabase.GSON.toJsonTree(value), valueType);
    }
}
