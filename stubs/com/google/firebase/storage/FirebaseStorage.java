/*
 * Stand-in for Firebase Storage (com.google.firebase.storage): the entry point. References name files
 * on the stand-in server, which keeps them under <root>/storage/<path>; <root> is the system property
 * "socialcam.api" (the API base) without its trailing "api/".
 */
package com.google.firebase.storage;

import okhttp3.OkHttpClient;

public class FirebaseStorage {

    private static final String API_BASE = System.getProperty("socialcam.api", "https://api.service.example/api/");
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    final OkHttpClient client = new OkHttpClient();
    final String storageUrl = API_BASE.substring(0, API_BASE.length() - "api/".length()) + "storage/";

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /**
     * Takes a "gs://<bucket>[/<path>]" URL. The bucket is not used: the server holds one store, and a
     * reference is its path after the bucket.
     */
    public StorageReference getReferenceFromUrl(String url) {
        String rest = url.substring("gs://".length());
        int slash = rest.indexOf('/');
        return new StorageReference(this, slash < 0 ? "" : rest.substring(slash + 1));
    }
}
