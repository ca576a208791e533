/*
 * Checks that a welcome screen destroyed by recreate() while its fetch is still running does not
 * leave the new instance blank. Its server serves no paths, so every request gets a 404.
 */
package com.gartarix.app;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void aScreenRecreatedDuringTheFetchShowsItsContent() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // A kept image makes the failed fetch of each instance go on to the image load.
            RuntimeEnvironment.getApplication().getSharedPreferences("tvar_welcome_prefs", Context.MODE_PRIVATE)
                    .edit().putString("welcome_image_url", server.url("/fondo.png")).commit();
            ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).create();
            WelcomeActivity old = controller.get();
            controller.recreate();
            // Destroyed but not finishing is the configuration-change case, unlike a user leaving
            // the screen.
            assertTrue(old.isDestroyed() && !old.isFinishing());

            View content = controller.get().findViewById(R.id.welcomeContent);
            // The content is read from the new instance, got again through the controller, not
            // from the destroyed one.
            TestSupport.waitFor("the welcome content", () -> content.getVisibility() == View.VISIBLE);
        }
    }
}
