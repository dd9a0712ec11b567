package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;

import com.bravimex.apps.library.ApeAppsPromotion;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;
import java.util.stream.Collectors;

public class PromotionTest extends WebAppTestBase {

    private SharedPreferences prefs() {
        // The promotion helper keeps its counters and update state in these preferences.
        return activity.getSharedPreferences("aap_prefs", 0);
    }

    // the app runs again: the application's promotion helper counts the run, then the activity starts
    private AlertDialog runAgain() {
        ((WebAppApplication) activity.getApplication()).onCreate();
        // A plain ACTION_MAIN intent, without the launcher category.
        start(new Intent(Intent.ACTION_MAIN));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String clickAndOpened(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
        // Consumes the next started activity; if the button opened nothing, this throws
        // NullPointerException.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    // job 27: the 5th run asks for a rating; OK opens the store page and stops asking
    @Test
    public void fifthRunAsksForARating() {
        // Four earlier runs, so this run is the fifth.
        prefs().edit().putInt("run_count", 4).commit();
        AlertDialog rate = runAgain();
        assertEquals("Rate Web App", shadowOf(rate).getTitle().toString());
        assertEquals("https://market.ape-apps.com/web-app.html", clickAndOpened(rate, DialogInterface.BUTTON_POSITIVE));
        // Accepting sets the count to 99, which keeps the rating prompt from coming back.
        assertEquals(99, prefs().getInt("run_count", 0));
    }

    // an update found earlier is offered at start; Download opens its location
    @Test
    public void readyUpdateIsOfferedAtStart() {
        prefs().edit().putBoolean("update_ready", true).putString("update_location", "https://downloads.example/web.apk").commit();
        AlertDialog update = runAgain();
        assertTrue(page.checkIfUpgradeAvailable());
        assertEquals("Update Available", shadowOf(update).getTitle().toString());
        assertEquals("https://downloads.example/web.apk", clickAndOpened(update, DialogInterface.BUTTON_POSITIVE));
    }

    /** The Play Store is installed: it opens market: links. */
    public static void addPlayStore(Context context) {
        ResolveInfo play = new ResolveInfo();
        play.activityInfo = new ActivityInfo();
        play.activityInfo.packageName = "com.android.vending";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=foo")), play);
    }

    private ApeAppsPromotion aap(String platform, String marketId) {
        // Each construction counts a run, unless the market id is "0".
        return new ApeAppsPromotion(activity, "My App", marketId, "1.0", "org.example.app", platform, "My App", "k", "fp");
    }

    private static String urls(ApeAppsPromotion a) {
        return a.getPlatform() + " " + a.getRateURL() + " " + a.getShareURL() + " " + a.getFeaturePrefix() + " " + a.getMarketName();
    }

    // each platform rates, shares and features through its own store; Google Play only where the Play Store is
    @Test
    public void platformUrls() {
        List<Object[]> tasks = AnalyticsTest.catchTasks("updateGooglePlayPackage CheckIfOnGooglePlay");
        // Amazon rates through amzn: and shares through its web store page.
        assertEquals("3 amzn://apps/android?p=org.example.app http://www.amazon.com/gp/mas/dl/android?p=org.example.app amzn://apps/android?p= Amazon Appstore", urls(aap("3", "77")));
        assertEquals("7 sam://details?id=org.example.app http://slideme.org/app/org.example.app sam://details?id= SlideMe", urls(aap("7", "77")));
        String apeMarket = "1 https://market.ape-apps.com/my-app.html https://market.ape-apps.com/my-app.html https://market.ape-apps.com/app.php?app= Ape Market";
        // Platform "2" without the Play Store falls back to the Ape Market, reported as "1"; "My
        // App" gives the page my-app.html.
        assertEquals(apeMarket, urls(aap("2", "77")));
        addPlayStore(activity);
        assertEquals("2 market://details?id=org.example.app http://play.google.com/store/apps/details?id=org.example.app market://details?id= Google Play", urls(aap("2", "77")));
        // the app is gone from Google Play: the Ape Market, and the market is asked for the new package
        prefs().edit().putBoolean("app_is_on_google_play", false).commit();
        // The stored flag overrides an installed Play Store.
        assertEquals(apeMarket, urls(aap("2", "77")));
        prefs().edit().putBoolean("app_is_on_google_play", true).commit();
        // These two constructions only advance the run count.
        aap("2", "77");
        aap("2", "77");
        // every 4th run asks whether the app is on Google Play
        assertEquals("updateGooglePlayPackage checkForUpdate CheckIfOnGooglePlay", tasks.stream().map(t -> (String) t[0]).collect(Collectors.joining(" ")));
    }

    // runs are counted: the 5th asks for a rating ("No thanks" starts again); off Google Play and Amazon the 5th run
    // checks for an update (out of reach: nothing changes); market id "0" counts nothing
    @Test
    public void runCounters() {
        // Cleared so counting starts at zero.
        prefs().edit().clear().commit();
        List<Object[]> tasks = AnalyticsTest.catchTasks("");
        for (int run = 1; run <= 5; run++) {
            aap("1", "77").presentRateIfTime(activity);
            // Shown dialogs accumulate: the count stays 0 until the fifth run and is then 1.
            assertEquals(run < 5 ? 0 : 1, ShadowDialog.getShownDialogs().size());
            // The one task the fifth run starts is the update check.
            assertEquals(run < 5 ? 0 : 1, tasks.size());
        }
        // "No thanks" resets the count to 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, prefs().getInt("run_count", -1));
        assertEquals("checkForUpdate", tasks.get(0)[0]);
        // The check runs on its own thread; its location is out of reach, so update_ready stays
        // false.
        await(() -> ((AsyncTask<?, ?, ?>) tasks.get(0)[2]).getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(prefs().getBoolean("update_ready", false));
        prefs().edit().clear().commit();
        for (int run = 1; run <= 5; run++) {
            // Amazon counts runs but never checks for updates; market id "0" counts nothing, so
            // the total is 5.
            aap("3", "77");
            aap("1", "0");
        }
        assertEquals(5, prefs().getInt("run_count", 0));
        // Still only the check from the first loop.
        assertEquals(1, tasks.size());
    }

    // the update download is cancelled from its progress window: the wake lock is let go
    @Test
    public void cancelledDownloadReleasesTheWakeLock() {
        List<Object[]> tasks = AnalyticsTest.catchTasks("DownloadTask");
        aap("1", "77").downloadAndInstallApp("https://market.ape-apps.com/my-app.apk", activity);
        // The download holds a wake lock while it runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        ShadowDialog.getLatestDialog().cancel();
        // Picked by name, since other tasks may have been caught.
        AsyncTask<?, ?, ?> download = (AsyncTask<?, ?, ?>) tasks.stream().filter(t -> t[0].equals("DownloadTask")).findFirst().get()[2];
        await(() -> download.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
