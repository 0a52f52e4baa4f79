/*
 * Stand-in for Firebase Auth (firebase-auth is not served here, and a sign-in service is not
 * rebuilt): anonymous sign-in makes a user with its own uid in this process, and keeps it.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** Null until someone has signed in. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs in a new anonymous user, or keeps the one already signed in. */
    public Task<AuthResult> signInAnonymously() {
        if (currentUser == null) {
            currentUser = new FirebaseUser(UUID.randomUUID().toString());
        }
        FirebaseUser user = currentUser;
        return Tasks.forResult(() -> user);
    }
}
