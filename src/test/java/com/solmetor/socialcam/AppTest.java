package com.solmetor.socialcam;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solmetor.socialcam.models.Event;
import com.solmetor.socialcam.services.BackgroundUploadService;
import com.solmetor.socialcam.utils.SessionManager;
import com.solmetor.socialcam.utils.Utils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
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

    /**
     * As in a fresh process, no upload service runs or is queued: Robolectric never destroys a service that
     * stopped itself, and an earlier test's running flag would hold EventActivity's wait for uploads forever.
     */
    @Before
    public void noUploadServiceYet() {
        BackgroundUploadService.isUploadServiceRunning = false;
        BackgroundUploadService.uploadRequestList.clear();
    }

    /**
     * As in a fresh process, FileProvider has no roots cached: it keeps them per authority for the process, so
     * the storage folder of the earlier test that first used the provider would refuse this test's files.
     */
    @Before
    public void noFileProviderRootsYet() throws Exception {
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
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

    /** The user's device pings from (latitude, longitude) with these contacts: it joins the live event there or starts one; returns its id. */
    protected static long ping(String token, double latitude, double longitude, String... contacts) {
        try {
            String payload = Base64.encodeToString(Utils.compress(TextUtils.join(",", contacts)), Base64.NO_WRAP);
            String answer = call("POST", "pings", "{\"eventId\":0,\"eventName\":\"Party\",\"latitude\":" + latitude
                    + ",\"longitude\":" + longitude + ",\"contactPayload\":\"" + payload + "\"}", token);
            return new JsonParser().parse(answer.substring(4)).getAsJsonObject().getAsJsonObject("event").get("id").getAsLong();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The user's device pings from a fresh place with these contacts: a live event starts there; returns its id. */
    protected static long startEvent(String token, String... contacts) {
        return ping(token, Math.random() * 120 - 60, Math.random() * 340 - 170, contacts);
    }

    /** What the camera's ping stores for the live event with this id. */
    protected static void goLive(long eventId) {
        SessionManager session = new SessionManager(app());
        session.setLiveEventId(String.valueOf(eventId));
        session.setLiveEventLastActivityTime(System.currentTimeMillis());
    }

    /**
     * This device pinged from (latitude, longitude) and is live in the event there, stored as CameraActivity stores it;
     * synced: that ping sent the contacts, so the camera forces no ping when it opens. Returns the event id.
     */
    protected static long goLive(String token, double latitude, double longitude, boolean synced) {
        long eventId = ping(token, latitude, longitude);
        goLive(eventId);
        SessionManager session = new SessionManager(app());
        session.setLiveEventName("Party");
        session.setLatitude(String.valueOf(latitude));
        session.setLongitude(String.valueOf(longitude));
        session.setForcePing(!synced);
        return eventId;
    }

    /** The device's contacts provider holds these contacts: name, number, name, number... */
    protected static void deviceContacts(final String... nameAndNumber) {
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                String sortOrder) {
                MatrixCursor cursor = new MatrixCursor(new String[]{
                        ContactsContract.Data._ID, ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER});
                for (int i = 0; i < nameAndNumber.length; i += 2) {
                    cursor.addRow(new Object[]{i / 2 + 1, nameAndNumber[i], nameAndNumber[i + 1]});
                }
                return cursor;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        });
    }

    /** Another user's device pings into the live event with this id. */
    protected static void joinEvent(String token, long eventId) {
        call("POST", "pings", "{\"eventId\":" + eventId + ",\"latitude\":0,\"longitude\":0}", token);
    }

    /** The user uploads a photo to the event as the app does (the file to storage, then POST media); returns its id. */
    protected static long postPhoto(String token, long eventId, int privacyType) {
        String name = java.util.UUID.randomUUID() + ".jpg";
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        frame.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, jpeg);
        Request put = new Request.Builder().url("http://127.0.0.1:" + server.getPort() + "/storage/images/" + name)
                .put(RequestBody.create(MediaType.parse("image/jpeg"), jpeg.toByteArray())).build();
        try (Response response = client.newCall(put).execute()) {
            response.body().close();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        call("POST", "events/" + eventId + "/media", "{\"path\":\"images/" + name + "\",\"timeDifference\":0,\"privacyType\":"
                + privacyType + "}", token);
        return newestPhoto(token, eventId);
    }

    /** The id of the event's newest photo, as the user's album lists it. */
    protected static long newestPhoto(String token, long eventId) {
        String newest = call("GET", "events/" + eventId + "/media?count=1", null, token);
        return new JsonParser().parse(newest.substring(4)).getAsJsonObject().getAsJsonArray("mediaList").get(0)
                .getAsJsonObject().get("id").getAsLong();
    }

    /** The user's newest event, as the events list gets it with its first page of photos. */
    protected static Event newestEvent(String token) {
        String list = call("GET", "events?count=6", null, token).substring(4);
        return new Gson().fromJson(new JsonParser().parse(list).getAsJsonObject().getAsJsonArray("eventList").get(0), Event.class);
    }

    /** Delivers the connectivity state to the activity's receivers as Android does when they register: with the activity as context. */
    protected static void deliverConnectivity(android.app.Activity activity) {
        for (org.robolectric.shadows.ShadowApplication.Wrapper receiver : shadowOf(app()).getRegisteredReceivers()) {
            if (receiver.context == activity.getBaseContext()
                    && receiver.intentFilter.hasAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                receiver.broadcastReceiver.onReceive(activity, new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
    }

    /** The intent as Android hands it to the activity it starts: parceled and read back, so the extras are copies. */
    protected static android.content.Intent delivered(android.content.Intent intent) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return android.content.Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** The device has a connected Wi-Fi network, or none. */
    protected static void online(boolean connected) {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    protected static CameraActivity openCamera() {
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo()); // the shutter sound plays
        return Robolectric.buildActivity(CameraActivity.class).setup().get();
    }

    /** Presses the shutter while online; returns the intent that starts the upload of the saved photo. */
    protected static Intent takePhoto(CameraActivity camera) {
        deliverConnectivity(camera);
        camera.findViewById(R.id.cameraCapture).performClick();
        waitFor("the photo saved", () -> shadowOf(app()).peekNextStartedService() != null);
        return shadowOf(app()).getNextStartedService();
    }

    /** Opens the viewer settings with this view, picks the choice (a radio button) and saves; returns the dialog. */
    protected static Dialog viewerSettings(View opener, int choice) {
        opener.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(choice).performClick();
        dialog.findViewById(R.id.layoutAlertViewerSettings_linearLayout_save).performClick();
        return dialog;
    }

    /** The menu as the events list opens it. */
    protected static MenuActivity openMenu() {
        return Robolectric.buildActivity(MenuActivity.class,
                new Intent(app(), MenuActivity.class).putExtra("EXTRA_CALLED_FROM", "EventActivity")).setup().get();
    }

    /** A tab's page, once the pager shows it with its users listed in the list with this id. */
    protected static View tab(FragmentActivity activity, int list, int position, final int users) {
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(position);
        View page = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + position).getView();
        final ListView listed = (ListView) page.findViewById(list);
        waitFor("tab " + position, () -> listed.getVisibility() == View.VISIBLE && listed.getCount() == users);
        return page;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
