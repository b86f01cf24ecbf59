package com.solmetor.socialcam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.view.View;
import android.widget.TextView;

import com.solmetor.socialcam.services.BackgroundUploadService;
import com.solmetor.socialcam.utils.Globals;
import com.solmetor.socialcam.utils.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CaptureUploadTest extends AppTest {

    @Before
    public void freshStaticState() {
        BackgroundUploadService.uploadRequestList.clear(); // an upload an earlier test left would hold the queue
    }

    @Test
    public void photoTakenWhileLiveIsRotatedUploadedAndCounted() {
        String[] me = logIn("Ann");
        deviceContacts();
        long event = goLive(me[0], Math.random() * 340 - 170);
        Globals.deviceOrientation = ExifInterface.ORIENTATION_NORMAL; // held in landscape
        CameraActivity camera = openCamera();
        Intent upload = takePhoto(camera);
        File photo = new File(app().getExternalFilesDir("images"), upload.getStringExtra("fileName"));
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(960, saved.getWidth());
        assertEquals(1280, saved.getHeight());

        Robolectric.buildService(BackgroundUploadService.class, upload).create().startCommand(0, 1);
        final TextView badge = (TextView) camera.findViewById(R.id.dotPhotoCount_textView);
        waitFor("the unseen badge", () -> "1".equals(badge.getText().toString()));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.dotPhotoCount_linearLayout).getVisibility());
        String album = call("GET", "events/" + event + "/media?count=15", null, me[0]);
        assertTrue(album, album.contains("images/" + photo.getName()));
        assertTrue(call("GET", "../storage/images/" + photo.getName(), null, null).startsWith("200"));
    }

    @Test
    public void photoSentAfterTheUserLeftTheEventEndsTheLiveState() {
        String[] me = logIn("Ann");
        deviceContacts();
        long event = goLive(me[0], Math.random() * 340 - 170);
        call("DELETE", "events/" + event, null, me[0]);
        Robolectric.buildService(BackgroundUploadService.class, takePhoto(openCamera())).create().startCommand(0, 1);
        SessionManager session = new SessionManager(app());
        waitFor("live state dropped", () -> "not available".equals(session.getLiveEventId()));
        assertTrue(session.needLocation());
    }

    private static CameraActivity openCamera() {
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo()); // the shutter sound plays
        return Robolectric.buildActivity(CameraActivity.class).setup().get();
    }

    /** Presses the shutter while online; returns the intent that starts the upload of the saved photo. */
    private static Intent takePhoto(CameraActivity camera) {
        LiveEventTest.networkUp(camera);
        camera.findViewById(R.id.cameraCapture).performClick();
        waitFor("the photo saved", () -> shadowOf(app()).peekNextStartedService() != null);
        return shadowOf(app()).getNextStartedService();
    }

    /** The user's device pings at (10.5, longitude): it joins the live event there or starts one; returns its id. */
    static long ping(String token, double longitude) {
        String answer = call("POST", "pings", "{\"eventId\":0,\"eventName\":\"Picnic\",\"latitude\":10.5,\"longitude\":"
                + longitude + "}", token);
        return Long.parseLong(answer.replaceAll(".*\"event\":\\{\"id\":(\\d+).*", "$1"));
    }

    /** This device pinged at (10.5, longitude) and is live there, stored as CameraActivity stores it; returns the event id. */
    static long goLive(String token, double longitude) {
        long event = ping(token, longitude);
        SessionManager session = new SessionManager(app());
        session.setLiveEventId(String.valueOf(event));
        session.setLiveEventName("Picnic");
        session.setLiveEventLastActivityTime(System.currentTimeMillis());
        session.setLatitude("10.5");
        session.setLongitude(String.valueOf(longitude));
        session.setForcePing(false);
        return event;
    }
}
