// Stand-in for Firebase Cloud Messaging's FirebaseInstanceId: the real one needs Google Play
// services and Google's server to hand out a token. This one makes a random token once per run.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Always returns the same token at once, never null; the real getToken can return null while
     * the token has not been generated yet.
     */
    public String getToken() {
        return token;
    }
}
