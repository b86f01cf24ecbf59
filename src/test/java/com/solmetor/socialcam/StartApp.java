package com.solmetor.socialcam;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the README's start command. It starts the manifest's launcher activity in the host,
 * Robolectric, against the server that -Dsocialcam.api names, follows the screens the app opens
 * and prints them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("API base: " + System.getProperty("socialcam.api", "(default)"));
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).create();
            Activity activity = controller.get();
            if (!activity.isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            System.out.println("Screen: " + screen.getSimpleName() + (activity.isFinishing() ? " (hands on)" : " (shown)"));
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }
}
