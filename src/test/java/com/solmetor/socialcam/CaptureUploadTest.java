/*
 * Follows a photo from the shutter to the backend. Each test logs in, goes live, opens the camera
 * and presses the shutter. One test checks the saved file's size, runs the upload service on the
 * intent the camera started, and waits for the unseen badge, the album entry and the stored file.
 * One makes the save fail by putting a file where the images folder goes. One deletes the event
 * before the photo is taken and expects the live state to be dropped.
 */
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

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CaptureUploadTest extends AppTest {

    @Test
    public void photoTakenWhileLiveIsRotatedUploadedAndCounted() {
        String[] me = logIn("Ann");
        deviceContacts();
        // A random longitude keeps this ping from joining an event that another test started at
        // latitude 10.5.
        long event = goLive(me[0], 10.5, Math.random() * 340 - 170, true);
        Globals.deviceOrientation = ExifInterface.ORIENTATION_NORMAL; // held in landscape
        CameraActivity camera = openCamera();
        Intent upload = takePhoto(camera);
        File photo = new File(app().getExternalFilesDir("images"), upload.getStringExtra("fileName"));
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        // The saved image is 960 wide by 1280 high, portrait, even though the orientation set
        // above is landscape.
        assertEquals(960, saved.getWidth());
        assertEquals(1280, saved.getHeight());

        // Robolectric only records started services, so the service is built and started here by
        // hand with the queued intent.
        Robolectric.buildService(BackgroundUploadService.class, upload).create().startCommand(0, 1);
        final TextView badge = (TextView) camera.findViewById(R.id.dotPhotoCount_textView);
        waitFor("the unseen badge", () -> "1".equals(badge.getText().toString()));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.dotPhotoCount_linearLayout).getVisibility());
        String album = call("GET", "events/" + event + "/media?count=15", null, me[0]);
        assertTrue(album, album.contains("images/" + photo.getName()));
        // The ".." climbs from the api path to the server's storage path, so this checks that the
        // file itself arrived and not just the album entry.
        assertTrue(call("GET", "../storage/images/" + photo.getName(), null, null).startsWith("200"));
    }

    @Test
    public void aPhotoThatCannotBeSavedIsReportedAndTheShutterWorksAgain() throws Exception {
        String[] me = logIn("Ann");
        deviceContacts();
        goLive(me[0], 10.5, Math.random() * 340 - 170, true);
        CameraActivity camera = openCamera();
        File images = app().getExternalFilesDir("images");
        assertTrue(images.delete() && images.createNewFile()); // a file where the folder goes: the write fails
        deliverConnectivity(camera);
        camera.findViewById(R.id.cameraCapture).performClick();
        waitFor("the error", () -> "Could not save the photo!".equals(text(camera, R.id.information_bar_textView)));

        // With the blocking file gone the folder can be made again, and a second press must save
        // normally, which shows the failure left the shutter usable.
        assertTrue(images.delete());
        assertTrue(new File(images, takePhoto(camera).getStringExtra("fileName")).isFile());
    }

    @Test
    public void photoSentAfterTheUserLeftTheEventEndsTheLiveState() {
        String[] me = logIn("Ann");
        deviceContacts();
        long event = goLive(me[0], 10.5, Math.random() * 340 - 170, true);
        // The event is deleted as this user before the photo is taken, so the upload goes to an
        // event the user has left.
        call("DELETE", "events/" + event, null, me[0]);
        Robolectric.buildService(BackgroundUploadService.class, takePhoto(openCamera())).create().startCommand(0, 1);
        SessionManager session = new SessionManager(app());
        // After the drop the stored live event id reads "not available", and needLocation must
        // then hold.
        waitFor("live state dropped", () -> "not available".equals(session.getLiveEventId()));
        assertTrue(session.needLocation());
    }
}
