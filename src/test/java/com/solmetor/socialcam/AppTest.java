package com.solmetor.socialcam;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solmetor.socialcam.utils.SessionManager;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import backend.BackendServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: one stand-in backend for the whole run, on a free loopback port, and the
 * app pointed at it through the socialcam.api setting before the app's classes first read it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final BackendServer server = startServer();
    private static final OkHttpClient client = new OkHttpClient();
    private static int numbers = (int) (System.nanoTime() % 9000);

    private static BackendServer startServer() {
        BackendServer s = BackendServer.start(0);
        System.setProperty("socialcam.api", "http://127.0.0.1:" + s.getPort() + "/api/");
        return s;
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh valid US number for each user a test makes. */
    protected static synchronized String newPhone() {
        return String.format("+1650555%04d", numbers++ % 10000);
    }

    /** Runs the main looper until the condition holds, while the app's background calls go on. */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the stand-in backend directly, to set up what another user did; returns the body. */
    protected static String call(String method, String path, String json, String token) {
        RequestBody body = json == null ? null : RequestBody.create(MediaType.parse("application/json"), json);
        Request.Builder request = new Request.Builder()
                .url("http://127.0.0.1:" + server.getPort() + "/api/" + path).method(method, body);
        if (token != null) request.addHeader("Auth-Token", token);
        try (Response response = client.newCall(request.build()).execute()) {
            return response.code() + " " + response.body().string();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Registers a user on the backend; returns {token, user id}. */
    protected static String[] newUser(String phone, String name) {
        call("POST", "registrations", "{\"phoneNumber\":\"" + phone + "\"}", null);
        String answer = call("POST", "confirm_registrations", "{\"phoneNumber\":\"" + phone
                + "\",\"confirmationCode\":\"" + server.codeFor(phone) + "\"}", null);
        JsonObject json = new JsonParser().parse(answer.substring(4)).getAsJsonObject();
        String[] user = {json.get("token").getAsString(), json.getAsJsonObject("user").get("id").getAsString()};
        if (name != null) call("PATCH", "profiles/" + user[1], "{\"displayName\":\"" + name + "\"}", user[0]);
        return user;
    }

    /** A registered, named user logged in on this device with every permission granted. */
    protected static String[] logIn(String name) {
        String phone = newPhone();
        String[] user = newUser(phone, name);
        SessionManager session = new SessionManager(app());
        session.setAuthToken(user[0]);
        session.createNewLoginSession(user[1], phone);
        session.setUserName(name);
        session.setTutorialShown();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return user;
    }
}
