/*
 * Robolectric tests of phone registration and code verification against the test server.
 * registration() and verification() open each screen; verification() first posts a registration so
 * the server holds a code for the number. Tests type into the screens and wait for either a
 * started activity or a message on the information bar, then check the session and the server. The
 * last test shows a token the server rejects ending the session.
 */
package com.solmetor.socialcam;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.solmetor.socialcam.utils.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegistrationTest extends AppTest {

    /**
     * Text of the information bar, where the screens show their messages.
     */
    private static String bar(Activity activity) {
        return text(activity, R.id.information_bar_textView);
    }

    private static RegistrationActivity registration() {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class,
                new Intent(app(), RegistrationActivity.class)).setup().get();
        shadowOf(activity).getNextStartedActivity(); // the intro over it
        return activity;
    }

    private static RegistrationVerificationActivity verification(String phone) {
        // The server needs a pending registration for the number before a code can be confirmed.
        // userName carries the phone number, just as the registration screen sends it.
        call("POST", "registrations", "{\"phoneNumber\":\"" + phone + "\"}", null);
        Intent intent = new Intent(app(), RegistrationVerificationActivity.class).putExtra("userName", phone);
        return Robolectric.buildActivity(RegistrationVerificationActivity.class, intent).setup().get();
    }

    @Test
    public void pickedCountryAndValidNumberPostRegistrationAndOpenVerification() {
        RegistrationActivity activity = registration();
        activity.findViewById(R.id.registrationTextViewCode).performClick();
        // The picker is a DialogFragment tagged COUNTRY_PICKER. Its view holds the search box at
        // child 0 and the country list at child 1.
        waitFor("the country picker", () -> activity.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER") != null);
        ViewGroup picker = (ViewGroup) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("COUNTRY_PICKER")).getView();
        ((EditText) picker.getChildAt(0)).setText("United Kingdom");
        ListView countries = (ListView) picker.getChildAt(1);
        // Searching "United Kingdom" leaves it as item 0, and clicking it sets the shown code to
        // +44.
        countries.performItemClick(countries.getAdapter().getView(0, null, countries), 0, 0);
        assertEquals("+44", text(activity, R.id.registrationTextViewCode));

        // Prefix 74001 plus newPhone's tail from index 7 gives a fresh local number each run, so
        // the server holds no code for it beforehand.
        String local = "74001" + newPhone().substring(7);
        ((EditText) activity.findViewById(R.id.regisrationEditTextPhone)).setText(local);
        activity.findViewById(R.id.registrationButtonContinue).performClick();

        waitFor("verification", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegistrationVerificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("+44" + local, next.getStringExtra("userName"));
        // A code stored under the full +44 number proves the registration was posted in
        // international form.
        assertNotNull(server.codeFor("+44" + local));
    }

    @Test
    public void invalidNumberIsRefusedWithoutCallingTheServer() {
        RegistrationActivity activity = registration();
        // A UK mobile number is not valid in the default region, the US.
        ((EditText) activity.findViewById(R.id.regisrationEditTextPhone)).setText("7400123456");
        activity.findViewById(R.id.registrationButtonContinue).performClick();
        waitFor("the message", () -> bar(activity).equals("Invalid phone number"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Nothing is stored under the US form +1 plus the digits, so no request reached the
        // server.
        assertNull(server.codeFor("+17400123456"));
    }

    /**
     * The code is only typed and Enter is never pressed, so the screen submits on input.
     */
    @Test
    public void printedCodeStoresTheSessionAndAsksForAName() {
        String phone = newPhone();
        RegistrationVerificationActivity activity = verification(phone);
        ((EditText) activity.findViewById(R.id.registrationVerificationEditTextCode)).setText(server.codeFor(phone));

        waitFor("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ProfileUpdateActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SessionManager session = new SessionManager(app());
        assertTrue(session.isUserLoggedIn());
        assertEquals(phone, session.getPhoneNumber());
        // newUser on the same phone yields the id the session must hold.
        String[] user = newUser(phone, null);
        assertEquals(user[1], session.getUserId());
        // The stored token is accepted for a profile PATCH, so the session holds a token the
        // server honours.
        assertTrue(call("PATCH", "profiles/" + user[1], "{\"email\":\"a@b.cd\"}", session.getAuthToken()).startsWith("200"));
    }

    @Test
    public void wrongCodeShowsInvalidCode() {
        String phone = newPhone();
        RegistrationVerificationActivity activity = verification(phone);
        String code = server.codeFor(phone);
        // Only the first digit changes: a leading 1 becomes 2, anything else becomes 1, so 1234
        // turns into 2234 and 5678 into 1678. The length stays the same and only the value is
        // wrong.
        String wrong = (code.charAt(0) == '1' ? "2" : "1") + code.substring(1);
        ((EditText) activity.findViewById(R.id.registrationVerificationEditTextCode)).setText(wrong);

        waitFor("the message", () -> bar(activity).equals("Invalid code"));
        assertTrue(activity.findViewById(R.id.registrationVerificationButtonEnter).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After a refusal no token is stored, and Enter stays usable.
        assertEquals(SessionManager.NOT_AVAILABLE, new SessionManager(app()).getAuthToken());
    }

    @Test
    public void serverErrorOnTheCodeIsShownAndEnterWorksAgain() {
        String phone = newPhone();
        RegistrationVerificationActivity activity = verification(phone);
        // Only the next confirm call answers 503, so the retry with Enter goes through.
        server.failNext("POST confirm_registrations", 503);
        ((EditText) activity.findViewById(R.id.registrationVerificationEditTextCode)).setText(server.codeFor(phone));

        waitFor("the message", () -> bar(activity).equals("Could not connect to server!"));
        assertTrue(activity.findViewById(R.id.registrationVerificationButtonEnter).isEnabled());
        activity.findViewById(R.id.registrationVerificationButtonEnter).performClick();
        waitFor("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    @Test
    public void resendAsksForANewCodeAndWrongNumberGoesBack() {
        String phone = newPhone();
        RegistrationVerificationActivity activity = verification(phone);
        ((EditText) activity.findViewById(R.id.registrationVerificationEditTextCode)).setText("12");

        // Resend asks for confirmation. Yes requests a new code and clears the partly typed "12".
        activity.findViewById(R.id.registrationVerificationLinearLayoutResend).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the new code", () -> bar(activity).equals("A new code has been sent"));
        assertEquals("", ((EditText) activity.findViewById(R.id.registrationVerificationEditTextCode)).getText().toString());

        activity.findViewById(R.id.registrationVerificationLinearLayoutResend).performClick();
        // No on the same dialog returns to registration, flagged as coming from resend, and
        // finishes this screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("registration", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra(RegistrationActivity.EXTRA_FROM_RESEND, false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tokenTheServerRejectsLogsOutToRegistration() {
        // A user is logged in, then the token is replaced by one the server does not know, so
        // EventActivity's first authenticated call is rejected.
        logIn("Gone");
        SessionManager session = new SessionManager(app());
        session.setAuthToken("unknown");
        Robolectric.buildActivity(EventActivity.class).setup();

        // logoutUser clears the session first and starts RegistrationActivity after it.
        waitFor("the logout", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(SessionManager.NOT_AVAILABLE, session.getUserId());
        // The registration start is looked for on the application, not on EventActivity.
        assertEquals(RegistrationActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
