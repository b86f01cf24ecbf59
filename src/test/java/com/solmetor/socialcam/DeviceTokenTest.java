/*
 * Checks when the Firebase device token reaches the backend. A token refreshed before login is
 * only stored, and the camera sends it once it opens; a token refreshed while logged in is sent
 * straight away. Both tests wait for the session's should-send flag to clear, which marks the send
 * as done.
 */
package com.solmetor.socialcam;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solmetor.socialcam.firebase.service.MyFirebaseInstanceIDService;
import com.solmetor.socialcam.utils.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class DeviceTokenTest extends AppTest {

    @Test
    public void tokenRefreshedBeforeLoginIsStoredAndSentByTheCamera() {
        // The refresh callback is called directly on the built service, so the test controls when
        // it runs relative to login.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        SessionManager session = new SessionManager(app());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), session.getDeviceToken());

        logIn("Tok");
        Robolectric.buildActivity(CameraActivity.class).setup();
        waitFor("the token sent", () -> !session.getShouldSendDeviceTokenToServer());
    }

    @Test
    public void tokenRefreshedWhileLoggedInIsSentAtOnce() {
        logIn("Tok");
        SessionManager session = new SessionManager(app());
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        waitFor("the token sent", () -> !session.getShouldSendDeviceTokenToServer());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), session.getDeviceToken());
    }
}
