/*
 * Stand-in for Firebase Auth's GetTokenResult (see FirebaseAuth). The app reads nothing from it.
 */
package com.google.firebase.auth;

public class GetTokenResult {
}
