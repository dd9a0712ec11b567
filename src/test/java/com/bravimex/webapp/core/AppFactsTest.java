/*
 * Compares the page's fixed facts with the test app's configuration, then checks that doFinish
 * ends the activity once the looper idles. A second test covers crash recovery: a run marked as
 * running that never closed cleanly is reported on the next start.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.*;

import org.junit.Test;

public class AppFactsTest extends WebAppTestBase {

    @Test
    public void answersAppFacts() {
        assertEquals("2", page.getPlatform());
        assertEquals("https://market.ape-apps.com/app.php?app=", page.getFeaturePrefix());
        assertEquals("1234", page.getApeMarketId());
        assertEquals("5678", page.getWebAppId());
        assertEquals("1.0", page.getAppVersion());
        assertEquals("1.0", page.getWacVersion());
        assertEquals(4, page.getHostVersion());
        assertEquals("https://market.ape-apps.com/web-app.html", page.getShareUrl());
        assertEquals("en", page.getLanguageCode());
        assertFalse(page.getIsTvDevice());
        assertEquals("9012", page.getPackageString("ape_apps_api_key"));
        assertNull(page.getExternalParameter());
        assertFalse(page.getDidRecoverFromCrash());
        assertFalse(page.checkIfUpgradeAvailable());
        page.log("hello");
        page.trackEvent("c", "a", "l", false);
        // The finish is posted, so idle must run before isFinishing can turn true.
        page.doFinish();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notesACrashAfterAnUncleanExit() {
        // Marks the app as running and restarts without a clean exit, so the next start finds the
        // mark still set.
        page.aleartAppIsRunning();
        startApp();
        assertTrue(page.getDidRecoverFromCrash());
    }
}
