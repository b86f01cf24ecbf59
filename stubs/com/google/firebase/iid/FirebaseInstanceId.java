/*
 * Stand-in for Firebase Instance ID's FirebaseInstanceId: no push service is reachable here, so the
 * device token is a random UUID made once and kept for the life of the process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String TOKEN = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return TOKEN;
    }
}
