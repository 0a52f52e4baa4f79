/*
 * Stand-in for Firebase Realtime Database's DatabaseError (see FirebaseDatabase). The in-memory
 * database cancels no listener, so nothing makes one; FirebaseUI's adapters name it.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
