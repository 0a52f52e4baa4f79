/*
 * Opens each information screen and checks that its first text is its own string resource.
 */
package com.fenvidex.leonardravenhillsermons;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends AppTest {

    private static void shows(Class<? extends Activity> screen, int text) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // Expects the content root's first child to be a container whose first child is the
        // TextView; a layout of another shape fails with a ClassCastException.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(text), ((TextView) scroll.getChildAt(0)).getText().toString());
    }

    @Test
    public void theAboutPromoAndDeveloperScreensShowTheirText() {
        shows(AboutActivity.class, R.string.about);
        shows(AboutActivity2.class, R.string.about2);
        shows(PromoActivity.class, R.string.promo);
        shows(AboutUsActivity.class, R.string.about_us);
    }
}
