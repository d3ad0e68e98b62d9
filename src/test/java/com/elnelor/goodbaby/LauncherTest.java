/*
 * Checks that the package's launch intent resolves to MainActivity, and that the screen built from
 * it shows the two shipped covers and names, the version line and the six category buttons, with
 * the mall, log and shop buttons hidden. follow is used by the other screen tests: it takes the
 * intent the previous screen started, asserts which activity it targets, and builds that activity
 * from the same intent so its extras arrive.
 */
package com.elnelor.goodbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the manifest's launcher shows the shipped shelf (covers and names), six categories and the version line. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /** The next screen that from starts, built with its intent; waits up to 15 s for it. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) throws Exception {
        Intent next = MainScreenTest.started(from);
        // Checking the component first makes a wrong navigation fail here with both class names,
        // rather than later as a cast or null error.
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // Building from next itself, not a fresh intent, passes on whatever book or lesson the
        // previous screen put into it.
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    @Test
    public void launcherShowsTheShelfAndSixCategories() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("小熊过生日", main.textBook1.getText().toString());
        assertEquals("数学练习一", main.textBook2.getText().toString());
        // The cast fails unless the cover is drawn as a BitmapDrawable, and the bitmap must have
        // been decoded.
        assertNotNull(((BitmapDrawable) main.btnBook1.getDrawable()).getBitmap());
        assertNotNull(((BitmapDrawable) main.btnBook2.getDrawable()).getBitmap());
        // The expected line is built from Build.VERSION.RELEASE, so it holds on whatever platform
        // level Robolectric runs.
        assertEquals("版本 V2.0(android" + Build.VERSION.RELEASE + ")", main.textVer.getText().toString());
        // mall, log and shop stay hidden
        for (View hidden : new View[] {main.btnMall, main.btnSet, main.btnShop}) {
            assertEquals(View.INVISIBLE, hidden.getVisibility());
        }
        for (Button category : new Button[] {main.btnCategory0, main.btnCategory1, main.btnCategory2, main.btnCategory3, main.btnCategory4, main.btnCategory5}) {
            // isShown needs the button and every ancestor to be visible and attached, which is
            // stricter than checking the button's own visibility.
            assertTrue(category.isShown());
        }
    }
}
