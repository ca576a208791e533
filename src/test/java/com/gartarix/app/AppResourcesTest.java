/*
 * Checks packaging facts under Robolectric: the launcher entries and the main screen's theme, and
 * that the numbers in R match the resources the app ships.
 */
package com.gartarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    @Test
    public void splashIsTheTvLauncherAndTheThemeHasNoActionBar() {
        // Both the phone launcher and the TV launcher must resolve to exactly one activity of the
        // package, which must be the splash screen.
        for (String category : new String[] {Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER}) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(category).setPackage("com.gartarix.app");
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launcher, 0);
            assertEquals(1, found.size());
            assertEquals(SplashActivity.class.getName(), found.get(0).activityInfo.name);
        }
        // A null support action bar means the theme applied to the main screen has none.
        assertNull(Robolectric.buildActivity(MainActivity.class).setup().get().getSupportActionBar());
    }

    @Test
    public void everyShippedResourceHasTheNumberThatRJavaGives() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int shipped = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() != int.class) continue;
                // Style fields replace dots with underscores, so Theme_App is looked up as
                // Theme.App.
                String name = type.getSimpleName().equals("style") ? field.getName().replace('_', '.') : field.getName();
                int id = resources.getIdentifier(name, type.getSimpleName(), "com.gartarix.app");
                // A name the package resources do not know returns 0 and is skipped rather than
                // failed.
                if (id == 0) continue;
                assertEquals(type.getSimpleName() + "/" + name, field.getInt(null), id);
                shipped++;
            }
        }
        // Requires more than 100 matches so the loop cannot pass by finding nothing.
        assertTrue("only " + shipped + " resources found", shipped > 100);
    }
}
