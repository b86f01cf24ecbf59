/*
 * Stand-in for Firebase Authentication's FirebaseUser: the local anonymous user. The app only tests
 * whether there is one.
 */
package com.google.firebase.auth;

public class FirebaseUser {

    FirebaseUser() {
    }
}
