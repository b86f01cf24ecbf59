/*
 * Covers the first launch and the intro pager. With nobody logged in, creating the camera screen
 * starts registration, and setting up registration then starts the intro on top of it. The second
 * test checks that a recreated intro keeps the page it was turned to.
 */
package com.solmetor.socialcam;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FirstStartTest extends AppTest {

    @Test
    public void newUserIsSentToRegistrationWithTheIntroOverIt() {
        // Only create() is run, so the redirect to registration has to start during creation.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).create().get();
        Intent next = shadowOf(camera).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());

        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
        assertEquals(IntroActivity.class.getName(),
                shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void introTurnedOnItsLastPageStaysThere() {
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
        ((ViewPager) intro.get().findViewById(R.id.activityIntro_viewpager_main)).setCurrentItem(2);
        // recreate() destroys the activity and builds a new one. Idling the main looper for a
        // second lets posted work settle before the header and the pager's page are read.
        intro.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Control Viewers", text(intro.get(), R.id.activityIntro_textView_header));
        assertEquals(2, ((ViewPager) intro.get().findViewById(R.id.activityIntro_viewpager_main)).getCurrentItem());
    }
}
