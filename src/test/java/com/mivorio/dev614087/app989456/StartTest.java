/*
 * Launches whichever activity the manifest marks as the launcher, prints the non-empty texts of
 * its visible views to standard output, and checks them against the home screen's resource arrays.
 * The activity is found through the package manager rather than named in the code, so the test
 * follows the manifest. The view tree walk in visibleTexts supplies the texts that the title list
 * is matched against.
 */
package com.mivorio.dev614087.app989456;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as Android does: the manifest's launcher activity, created and resumed. Prints
 * what its screen shows (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherListsTheScreens() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Limiting the intent to this package makes the lookup find the app's own launcher entry.
        // The activity name it returns is used both for the intent and to load the class.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity home = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        // Runs any work the activity posted during startup before its views are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> texts = new ArrayList<>();
        visibleTexts(home.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + home.getTitle());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        List<String> titles = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_titles));
        assertEquals(home.getString(R.string.app_name), home.getTitle().toString());
        // containsAll ignores order and any extra texts, so every home title must be shown but
        // other labels may also appear.
        assertTrue(texts.containsAll(titles));
        for (String screen : home.getResources().getStringArray(R.array.home_screen_classes)) {
            // Each listed screen class must exist; otherwise Class.forName throws and the test
            // fails.
            Class.forName(screen);
        }
    }

    /**
     * Collects texts depth-first in layout order. A view that is not VISIBLE is skipped along with
     * everything under it, and any TextView subclass, such as a button, counts.
     */
    private static void visibleTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
