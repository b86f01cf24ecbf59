/*
 * Robolectric tests of the two screens that follow verification: saving a profile name, and the
 * permission intro that asks for permissions page by page. The first test builds a session by hand
 * and checks the saved name both in the session and on the server. The second answers each
 * permission request itself, as the system dialog would, and checks the order of the groups asked
 * for.
 */
package com.solmetor.socialcam;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.solmetor.socialcam.utils.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileAndPermissionTest extends AppTest {

    @Test
    public void nameIsPatchedThenPermissionsAreAsked() {
        String phone = newPhone();
        String[] user = newUser(phone, null);
        SessionManager session = new SessionManager(app());
        session.setAuthToken(user[0]);
        // The screen is built only after the session holds the new user's token and login.
        session.createNewLoginSession(user[1], phone);

        ProfileUpdateActivity activity = Robolectric.buildActivity(ProfileUpdateActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.activityProfileUpdateEditTextName)).setText(" Ada ");
        // The name is typed with spaces around it, yet both the session and the server then hold
        // "Ada", so it is trimmed before saving.
        activity.findViewById(R.id.activityProfileUpdateButtonDone).performClick();

        waitFor("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(PermissionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ada", session.getUserName());
        // Registering and confirming the same phone again returns the profile, which shows the
        // name reached the server and not just the session.
        call("POST", "registrations", "{\"phoneNumber\":\"" + phone + "\"}", null);
        assertTrue(call("POST", "confirm_registrations", "{\"phoneNumber\":\"" + phone + "\",\"confirmationCode\":\""
                + server.codeFor(phone) + "\"}", null).contains("\"displayName\":\"Ada\""));
    }

    @Test
    public void permissionsAreAskedPageByPageThenTheCameraOpens() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.intro_viewPager);
        // One expected permission group per intro page, in order. The loop fails if a page asks
        // for a different set or the pager does not move on after a grant.
        String[][] asked = {{Manifest.permission.CAMERA},
                {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                {Manifest.permission.WRITE_EXTERNAL_STORAGE}};
        for (int page = 0; page < asked.length; page++) {
            assertEquals(page, pager.getCurrentItem());
            pager.findViewById(R.id.layoutIntro_linearLayout_next).performClick();
            // The host's permission dialog answers: all granted.
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertArrayEquals(asked[page], request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
            // The grant is recorded on the application so later permission checks pass, and the
            // result below drives the activity's callback. Each answer lists every name as
            // granted.
            shadowOf(app()).grantPermissions(asked[page]);
            int[] granted = new int[asked[page].length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked[page])
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted));
        }
        // After the last page, the activity starts the camera and finishes itself.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
