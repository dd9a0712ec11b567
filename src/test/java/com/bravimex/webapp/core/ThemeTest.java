/*
 * Checks that page.setTheme with one colour paints the window bars, the navbar and chat holders
 * and the ad banner. It also checks that the colour is stored in prefs as app_theme and the action
 * bar's up arrow is on.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;

public class ThemeTest extends WebAppTestBase {

    @Test
    public void setThemeColoursBarsContainersAndBannerAndIsKept() {
        page.setTheme("#3366CC");
        idle();
        // #2952A3 matches each channel of #3366CC times 0.8, rounded: 0x33→0x29, 0x66→0x52,
        // 0xCC→0xA3; the darker shade goes to the status bar and holders, the given colour to the
        // navigation bar.
        assertEquals(Color.parseColor("#2952A3"), activity.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#3366CC"), activity.getWindow().getNavigationBarColor());
        assertEquals(Color.parseColor("#2952A3"), ((ColorDrawable) activity.findViewById(R.id.flNavbarHolder).getBackground()).getColor());
        assertEquals(Color.parseColor("#2952A3"), ((ColorDrawable) activity.findViewById(R.id.llChatHolder).getBackground()).getColor());
        assertEquals("#3366CC", activity.getSharedPreferences("prefs", 0).getString("app_theme", null));
        ViewGroup ads = activity.findViewById(R.id.rlAdContainer);
        // The banner is reloaded with the colour, without #, in its bc parameter.
        assertTrue(shadowOf((WebView) ads.getChildAt(0)).getLastLoadedUrl().contains("bc=3366CC&dt=0"));
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }
}
