/*
 * Builds MainActivity with its default launch intent, runs pending main-looper work, and checks
 * the first screen: the window shows, the intro wrapper and its first page are visible, the
 * web-view placeholder holds a WebView as its first child, and the static urlField is set.
 */
package de.zallarex.castbrowsernexusplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app starts as the launcher starts it and shows its first screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startsAndShowsFirstScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Setup can queue work on the main looper; idling runs it before views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();

        assertTrue(activity.getWindow().getDecorView().isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.introWrapperOuterLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.introPage1WrapperLayout).getVisibility());
        FrameLayout placeholder = activity.findViewById(R.id.webViewPlaceholder);
        assertTrue(placeholder.getChildAt(0) instanceof WebView);
        // urlField is static, so it is read from the class and not from the activity.
        assertNotNull(MainActivity.urlField);
    }
}
