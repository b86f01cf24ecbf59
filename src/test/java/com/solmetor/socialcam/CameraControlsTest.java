/*
 * Checks the camera screen's flash and facing controls, reading the flash setting back from
 * SessionManager after each tap. Both tests register two camera infos so that a second facing
 * exists. The first test declares the flash feature and rebuilds the activity to show that the
 * stored setting carries over. The second test declares no flash and shows that the setting stays
 * off while facing still toggles.
 */
package com.solmetor.socialcam;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;

import com.solmetor.socialcam.utils.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CameraControlsTest extends AppTest {

    @Test
    public void flashCyclesAndIsKeptAndFacingToggles() {
        logIn("Ann");
        // An empty contacts provider is registered, so any contact read the camera makes gets an
        // empty cursor.
        deviceContacts();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        SessionManager session = new SessionManager(app());

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Two different views, the layout around the flash and the flash icon itself, advance the
        // same setting: first to "on", then to "auto".
        camera.findViewById(R.id.cameraActivity_linearLayout_flash).performClick();
        assertEquals("on", session.getFlashSetting());
        camera.findViewById(R.id.cameraFlash).performClick();
        assertEquals("auto", session.getFlashSetting());

        // The second activity reads the stored "auto", so after facing returns to the first camera
        // one more tap gives "off".
        camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        camera.findViewById(R.id.cameraToggle).performClick();
        // currentCamera is static on CameraActivity, so it can be read directly after the click.
        assertEquals(CameraActivity.CAMERA_TWO, CameraActivity.currentCamera);
        // The flash button is disabled while the second camera is active and is enabled again on
        // the first.
        assertFalse(camera.findViewById(R.id.cameraFlash).isEnabled());
        camera.findViewById(R.id.cameraToggle).performClick();
        assertEquals(CameraActivity.CAMERA_ONE, CameraActivity.currentCamera);
        assertTrue(camera.findViewById(R.id.cameraFlash).isEnabled());
        camera.findViewById(R.id.cameraFlash).performClick();
        assertEquals("off", session.getFlashSetting());
    }

    @Test
    public void withoutAFlashFacingTogglesAndTheFlashStaysOff() {
        logIn("Ann");
        deviceContacts();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        View toggle = camera.findViewById(R.id.cameraToggle);
        shadowOf(toggle).checkedPerformClick(); // a tap, which a disabled view ignores
        assertEquals(CameraActivity.CAMERA_TWO, CameraActivity.currentCamera);
        shadowOf(toggle).checkedPerformClick();
        assertEquals(CameraActivity.CAMERA_ONE, CameraActivity.currentCamera);
        // Without the flash feature, the tap leaves the setting at "off".
        camera.findViewById(R.id.cameraFlash).performClick();
        assertEquals("off", new SessionManager(app()).getFlashSetting());
    }
}
