/*
 * Builds the app's HTTP setup: endpoint URL strings formed from one base URL, and a lazily created
 * singleton that owns one OkHttpClient with 30-second connect and read timeouts, plus a Retrofit
 * instance built on that same client. The delete, post and patch helpers each build an OkHttp
 * request, add an "Auth-Token" header only when a token is given, and enqueue it so the outcome
 * reaches the caller's Callback asynchronously. Templates such as {eventId} are plain text that
 * callers replace before passing the URL in.
 */
package com.solmetor.socialcam.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Contains all the API Urls and helper methods.
 */
public class ApiUtils {

    /**
     * Read once at class load, and every URL below is concatenated from it at that moment, so
     * changing the property later has no effect. Retrofit requires this base to end with '/', so
     * "…/api/" + "registrations" gives "…/api/registrations".
     */
    private static String APIURL_BASE = System.getProperty("socialcam.api", "https://api.service.example/api/");
    public static String APIURL_REGISTRATIONS = APIURL_BASE + "registrations";
    /**
     * Callers swap the literal "{eventId}" with String.replace before use; EventUtils.leaveEvent
     * does this with the session's live event id.
     */
    public static String APIURL_EVENTS = APIURL_BASE + "events/{eventId}";
    public static String APIURL_EVENT_MEDIA_DELETE = APIURL_BASE + "events/{eventId}/media/{mediaId}";
    public static String APIURL_BLOCKLIST = APIURL_BASE + "blocklist";
    public static String APIURL_MEDIA_BLOCKLIST = APIURL_BASE + "media_blocklist";
    public static String APIURL_EVENT_BLOCKLIST = APIURL_BASE + "event_blocklist";
    public static String APIURL_PROFILES = APIURL_BASE + "profiles/{profileId}";

    /**
     * Media type given to every JSON body built by the helpers below.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static ApiUtils instance;

    private Retrofit retrofit = null;
    private OkHttpClient client;

    /**
     * The first call creates the instance and later calls return it, so every request shares one
     * OkHttpClient and its connection pool.
     */
    public static ApiUtils getInstance() {
        if (instance == null) {
            instance = new ApiUtils();
        }
        return instance;
    }

    private ApiUtils() {
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Built on first use with the shared client, so the same timeouts apply. Callbacks run on a
     * single background thread rather than the Android main thread, which is why callers post UI
     * work with runOnUiThread.
     */
    public Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(APIURL_BASE)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(Executors.newSingleThreadExecutor())
                    .client(client)
                    .build();
        }
        return retrofit;
    }

    public void deleteApiCall(String url, String authToken, Callback callback) {
        Request request;
        // A null token sends the request with no auth header at all; each helper below follows the
        // same rule.
        if (authToken != null) {
            request = new Request.Builder()
                    .url(url)
                    .addHeader("Auth-Token", authToken)
                    .delete()
                    .build();
        } else {
            request = new Request.Builder()
                    .url(url)
                    .delete()
                    .build();
        }
        // enqueue returns at once, and OkHttp invokes the callback on its own dispatcher thread,
        // not the caller's.
        client.newCall(request).enqueue(callback);
    }

    public void deleteApiCall(String url, String json, String authToken, Callback callback) {
        RequestBody body = RequestBody.create(JSON, json);
        Request request;
        if (authToken != null) {
            request = new Request.Builder()
                    .url(url)
                    .addHeader("Auth-Token", authToken)
                    .delete(body)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(url)
                    .delete(body)
                    .build();
        }
        client.newCall(request).enqueue(callback);
    }

    public void postApiCall(String url, String json, String authToken, Callback callback) {
        RequestBody body = RequestBody.create(JSON, json);
        Request request;
        if (authToken != null) {
            request = new Request.Builder()
                    .url(url)
                    .addHeader("Auth-Token", authToken)
                    .post(body)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
        }
        client.newCall(request).enqueue(callback);
    }

    public void patchApiCall(String url, String json, String authToken, Callback callback) {
        RequestBody body = RequestBody.create(JSON, json);
        Request request;
        if (authToken != null) {
            request = new Request.Builder()
                    .url(url)
                    .addHeader("Auth-Token", authToken)
                    .patch(body)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(url)
                    .patch(body)
                    .build();
        }
        client.newCall(request).enqueue(callback);
    }
}
