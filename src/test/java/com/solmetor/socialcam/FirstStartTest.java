package com.solmetor.socialcam;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FirstStartTest extends AppTest {

    @Test
    public void newUserIsSentToRegistrationWithTheIntroOverIt() {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).create().get();
        Intent next = shadowOf(camera).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());

        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
        assertEquals(IntroActivity.class.getName(),
                shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
    }
}
