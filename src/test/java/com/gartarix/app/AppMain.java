/*
 * Walks the app's startup under Robolectric on virtual time: each screen is built from the intent
 * the previous one started, and next checks that the started activity has the expected class and
 * that the previous screen is finishing. Nothing is loaded into the main screen, so it ends on its
 * empty state.
 */
package com.gartarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The app's start under Robolectric: SplashActivity, WelcomeActivity after 6 s, then MainActivity
 * through the enter button, printing each screen reached. Run with: mvn -q test -Dtest=AppMain
 */
@RunWith(RobolectricTestRunner.class)
public class AppMain {

    @Test
    public void start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("Pantalla: SplashActivity (video de inicio)");
        // Advances the main looper's virtual clock by six seconds, running every post due within
        // that time without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent welcomeIntent = next(splash, WelcomeActivity.class);

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
        View content = welcome.findViewById(R.id.welcomeContent);
        // The content is awaited through TestSupport instead of checked once, as it may become
        // visible only after later work.
        TestSupport.waitFor("the welcome content", () -> content.getVisibility() == View.VISIBLE);
        System.out.println("Pantalla: WelcomeActivity (sin servidor de bienvenida, contenido propio)");
        welcome.findViewById(R.id.enterButton).performClick();
        // Gives posts triggered by the click one virtual second to run before the next started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent mainIntent = next(welcome, MainActivity.class);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        TextView title = main.findViewById(R.id.sectionTitle);
        TextView empty = main.findViewById(R.id.emptyMessage);
        System.out.println("Pantalla: MainActivity (" + title.getText() + ": " + empty.getText() + ")");
        // With no list loaded, home shows the load prompt, so the empty message must be visible.
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    /**
     * Fails with an exception if no activity was started, since getComponent is called on a null
     * intent.
     */
    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        assertTrue(from.isFinishing());
        return intent;
    }
}
