/*
 * Exercises the main menu's profile: showing and editing the name and email, the share and camera
 * entries, and setting the profile photo from the gallery or from a Facebook profile. The Facebook
 * answer comes from the socialcam.facebook.profile system property, which each test clears in
 * finally. The menu field is assigned by each test before the helpers use it.
 */
package com.solmetor.socialcam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.solmetor.socialcam.utils.SessionManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppTest {

    /**
     * The fixed bytes written as the photo, which are compared byte for byte after the upload.
     */
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    /**
     * Set by each test through openMenu; edit and assertPhotoStoredAndShown read it.
     */
    private MenuActivity menu;

    /** Taps a profile row, types the value and saves; returns the edit dialog. */
    private Dialog edit(int row, String value) {
        menu.findViewById(row).performClick();
        // The row tap opens this edit dialog as the newest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.layoutEditSingleValue_editText_value)).setText(value);
        dialog.findViewById(R.id.layoutEditSingleValue_linearLayout_yes).performClick();
        return dialog;
    }

    /**
     * Writes PHOTO to a new temporary file each call. The caller gets the file back and may delete
     * it.
     */
    private static File photoFile() throws IOException {
        File photo = File.createTempFile("photo", ".jpg");
        FileUtils.writeByteArrayToFile(photo, PHOTO);
        return photo;
    }

    /** The photo sent is stored, the session names it, and the menu shows it in place of the placeholder. */
    private void assertPhotoStoredAndShown() throws Exception {
        waitFor("the photo", () -> menu.findViewById(R.id.layoutAlertMainMenu_imageView_profilePicture).getBackground() == null);
        // Fetches the URL the session stores for the profile picture and requires exactly the
        // bytes that were sent.
        assertArrayEquals(PHOTO, IOUtils.toByteArray(new URL(new SessionManager(app()).getUserProfilePicture())));
    }

    @Test
    public void showsAndEditsTheProfileSharesTheAppAndOpensTheCamera() {
        logIn("Ann");
        menu = openMenu();
        assertEquals("Ann", text(menu, R.id.layoutAlertMainMenu_textView_name));
        assertEquals(new SessionManager(app()).getPhoneNumber(), text(menu, R.id.layoutAlertMainMenu_textView_number));

        final Dialog name = edit(R.id.layoutAlertMainMenu_linearLayout_name, "Ann Lee");
        // Each edit waits for its dialog to close before the next one starts.
        waitFor("the name", () -> !name.isShowing());
        final Dialog email = edit(R.id.layoutAlertMainMenu_linearLayout_email, "ann@example.com");
        waitFor("the email", () -> !email.isShowing());
        assertEquals("Ann Lee", text(menu, R.id.layoutAlertMainMenu_textView_name));
        assertEquals("ann@example.com", text(menu, R.id.layoutAlertMainMenu_textView_email));
        assertEquals("ann@example.com", new SessionManager(app()).getUserEmail());

        menu.findViewById(R.id.layoutAlertMainMenu_linearLayout_shareApp).performClick();
        // Sharing the app is started through the application, so its intent is read from the
        // application's shadow.
        assertEquals(Intent.ACTION_SEND, shadowOf(app()).getNextStartedActivity().getAction());
        menu.findViewById(R.id.layoutAlertMainMenu_linearLayout_camera).performClick();
        assertEquals(CameraActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // Opening the camera also finishes the menu.
        assertTrue(menu.isFinishing());
    }

    @Test
    public void badEmailIsRefused() {
        logIn("Ann");
        menu = openMenu();
        Dialog email = edit(R.id.layoutAlertMainMenu_linearLayout_email, "ann@example");
        // An address with no dot after the @ is refused.
        waitFor("the refusal", () -> text(menu, R.id.information_bar_textView).equals("Please enter a valid email address"));
        // The dialog stays open, and the session email stays at "not available".
        assertTrue(email.isShowing());
        assertEquals("not available", new SessionManager(app()).getUserEmail());
    }

    @Test
    public void photoPickedFromTheGalleryBecomesTheProfilePhoto() throws Exception {
        logIn("Ann");
        menu = openMenu();
        menu.findViewById(R.id.layoutAlertMainMenu_linearLayout_profilePicture).performClick();
        Intent chooser = shadowOf(menu).getNextStartedActivityForResult().intent;
        // The chooser's result is delivered with the temporary file's URI as its data.
        shadowOf(menu).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoFile())));
        assertPhotoStoredAndShown();
    }

    @Test
    public void profileIsImportedFromFacebook() throws Exception {
        logIn("Ann");
        // The JSON gives a name, an email and a picture that points at a local file.
        System.setProperty("socialcam.facebook.profile", "{\"name\":\"Ann Facebook\",\"email\":\"ann@facebook.example\","
                + "\"picture\":\"" + photoFile().toURI() + "\"}");
        try {
            menu = openMenu();
            menu.findViewById(R.id.menuActivity_facebook_login_button).performClick();
            waitFor("the name", () -> text(menu, R.id.layoutAlertMainMenu_textView_name).equals("Ann Facebook"));
            assertPhotoStoredAndShown();
            assertEquals("ann@facebook.example", text(menu, R.id.layoutAlertMainMenu_textView_email));
        } finally {
            System.clearProperty("socialcam.facebook.profile");
        }
    }

    @Test
    public void failedFacebookAnswerIsReported() {
        logIn("Ann");
        // An answer that is not JSON must produce the error message and leave the name as it was.
        System.setProperty("socialcam.facebook.profile", "no profile");
        try {
            menu = openMenu();
            menu.findViewById(R.id.menuActivity_facebook_login_button).performClick();
            waitFor("the message", () -> text(menu, R.id.information_bar_textView).equals("Something went wrong. Try again later"));
            assertEquals("Ann", text(menu, R.id.layoutAlertMainMenu_textView_name));
        } finally {
            System.clearProperty("socialcam.facebook.profile");
        }
    }

    @Test
    public void facebookPictureThatCannotBeFetchedLeavesNoDialogUp() throws Exception {
        logIn("Ann");
        File gone = photoFile();
        // Deleting the file leaves a picture URI that cannot be fetched.
        gone.delete();
        System.setProperty("socialcam.facebook.profile", "{\"name\":\"Ann Facebook\",\"picture\":\"" + gone.toURI() + "\"}");
        try {
            menu = openMenu();
            menu.findViewById(R.id.menuActivity_facebook_login_button).performClick();
            // The name is still imported, but the failed picture shows the error and no dialog is
            // left showing.
            waitFor("the name, the message and no dialog", () -> text(menu, R.id.layoutAlertMainMenu_textView_name).equals("Ann Facebook")
                    && text(menu, R.id.information_bar_textView).equals("Something went wrong. Try again later")
                    && !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            System.clearProperty("socialcam.facebook.profile");
        }
    }

    @Test
    public void photoTheServerRefusesLeavesNoDialogUp() throws Exception {
        logIn("Ann");
        // The server refuses the expired token, so uploading the picked photo fails.
        new SessionManager(app()).setAuthToken("expired");
        menu = openMenu();
        menu.findViewById(R.id.layoutAlertMainMenu_linearLayout_profilePicture).performClick();
        Intent chooser = shadowOf(menu).getNextStartedActivityForResult().intent;
        shadowOf(menu).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoFile())));
        waitFor("the message and no dialog", () -> text(menu, R.id.information_bar_textView).equals("Could not connect to server!")
                && !ShadowDialog.getLatestDialog().isShowing());
    }
}
