/*
 * Drives the banner helper through its fallback chain in a Robolectric activity. It records which
 * networks were tried by reading the package of each ad view put into the layout, until a WebView
 * holding the native ad appears. Before each run the ad policy is written to shared preferences
 * and the helper's own preferences are cleared. The other tests cover the policy fetched on a
 * later run, interstitial rotation ending in a no-messages dialog, the full-screen TV page, and
 * the mediation adapter passing banner events on.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.bravimex.webapp.core.PromotionTest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The ad helpers' rules: every stand-in network fails, so each chain runs to its end. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdHelperTest {

    /**
     * The native-ad page URL up to its platform parameter; callers append the platform digit and a
     * kg flag of 0 or 1.
     */
    private static final String NATIVE = "https://market.vendor.example/app_resources/native_banner_display.php?bc=FFFFFF&dt=1&a=77&p=";

    private AppCompatActivity activity;
    private RelativeLayout layout;
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    /**
     * chain reads both flags, and the first test flips them between calls, so the order of those
     * calls matters.
     */
    private boolean tv = false;
    private boolean ids = true;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        layout = new RelativeLayout(activity);
    }

    // the networks tried, in order, then the native ad's URL (its view's package names the network)
    private String chain(String platform, String policy) {
        activity.getSharedPreferences("aap_prefs", 0).edit().putString("aap_ad_policy", policy).commit();
        // Clearing the helper's own preferences keeps earlier chain calls in the same test from
        // affecting this run.
        activity.getSharedPreferences("bah_prefs", 0).edit().clear().commit();
        // With ids off, the app id is null and no network ids are set, which the test expects to
        // leave only the native ad.
        BannerAdHelper bah = new BannerAdHelper(activity, platform, "77", ids ? "app" : null, "banner", tv);
        if (ids) {
            bah.setAmazonId("amz");
            bah.setMobfoxId("mfx");
            bah.setFacebookId("fb");
        }
        if (tv) {
            bah.useTvAds();
        }
        bah.showBannerAndBlend(layout, "#FFFFFF");
        String tried = "";
        // The second dot-separated part of each ad view's class name is recorded, so a view class
        // in com.google gives google. The loop ends once the first child is the WebView.
        for (View ad = layout.getChildAt(0); !(ad instanceof WebView); ad = layout.getChildAt(0)) {
            tried += ad.getClass().getName().split("\\.")[1] + " ";
            // Runs main-looper tasks one at a time until the current ad view is replaced.
            // Asserting that the looper is not idle first makes a stalled chain fail at once
            // instead of looping forever.
            while (layout.getChildAt(0) == ad) {
                assertFalse(looper.isIdle());
                looper.runOneTask();
            }
        }
        // The result is each tried name followed by a space, then the URL the WebView last loaded.
        return tried + shadowOf((WebView) layout.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void bannerOrderFollowsPolicyAndPlatformThenTheNativeAd() {
        // With policy 0, platform 1 starts with google and platform 3 with amazon. Unknown letter
        // Z on platform 1 gives the platform-3 order, and Q tries no network at all.
        assertEquals("google facebook mobfox amazon " + NATIVE + "1&kg=0", chain("1", "0"));
        assertEquals("amazon google facebook mobfox " + NATIVE + "3&kg=0", chain("3", "0"));
        assertEquals("mobfox google facebook amazon " + NATIVE + "3&kg=0", chain("3", "M"));
        assertEquals("amazon google facebook mobfox " + NATIVE + "1&kg=0", chain("1", "Z"));
        assertEquals("google mobfox facebook amazon " + NATIVE + "1&kg=0", chain("1", "A"));
        assertEquals("facebook google mobfox amazon " + NATIVE + "1&kg=0", chain("1", "F"));
        assertEquals(NATIVE + "1&kg=0", chain("1", "Q"));
        // The native banner is 50 dp high: 50 times the display density in pixels, allowed to be
        // off by one pixel for rounding.
        assertEquals(50 * activity.getResources().getDisplayMetrics().density, layout.getChildAt(0).getLayoutParams().height, 1);
        // only networks with ids are tried
        ids = false;
        assertEquals(NATIVE + "1&kg=0", chain("1", "0"));
        // on TV (kids' gloves here too) any policy but "0" leaves only the native ad, at full height
        ids = true;
        tv = true;
        assertEquals(NATIVE + "1&kg=1", chain("1", "A"));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layout.getChildAt(0).getLayoutParams().height);
        // Policy 0 on TV still runs the whole chain, but the kg flag stays 1.
        assertEquals("google facebook mobfox amazon " + NATIVE + "1&kg=1", chain("1", "0"));
        // where the Play Store is, the Ape Market (1) and Opera (8) editions count as Google Play (2)
        tv = false;
        PromotionTest.addPlayStore(activity);
        // Policy Q keeps every network out, so the result is just the URL, and its p value shows
        // platform 8 rewritten to 2.
        assertEquals(NATIVE + "2&kg=0", chain("8", "Q"));
    }

    // from the second run the policy is fetched; out of reach, it becomes "0" (the default order)
    @Test
    public void unreachablePolicyBecomesDefault() throws Exception {
        chain("1", "M");
        // Building a helper is enough to start the policy fetch; this one is never shown in a
        // layout.
        new BannerAdHelper(activity, "1", "77", "app", "banner", false);
        // Polls up to 500 times at 20 ms each, about ten seconds, idling the main looper on each
        // pass so the fetch result can be delivered and saved.
        for (int i = 0; i < 500 && !activity.getSharedPreferences("aap_prefs", 0).getString("aap_ad_policy", "").equals("0"); i++) {
            looper.idle();
            Thread.sleep(20);
        }
        assertEquals("0", activity.getSharedPreferences("aap_prefs", 0).getString("aap_ad_policy", ""));
    }

    // each interstitial network is tried in turn; none is ready, so the no-messages window shows when asked for
    @Test
    public void interstitialRotationEndsInNoMessages() {
        InterstitialHelper ih = new InterstitialHelper(activity, "1", "adm", null, "77");
        ih.onCreate();
        ih.setAmazonId("amz");
        ih.setMobfoxId("mfx");
        // adOrder is private and read by reflection; after setup it lists three network entries in
        // rotation order.
        assertEquals("[1, 2, 3]", ReflectionHelpers.getField(ih, "adOrder").toString());
        ih.showInterstitial();
        // Without setShowNoMessages, a rotation in which nothing is ready shows no dialog.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        ih.setShowNoMessages(true);
        ih.showInterstitial();
        // A full rotation with nothing ready leaves the order as it was.
        assertEquals("[1, 2, 3]", ReflectionHelpers.getField(ih, "adOrder").toString());
        ih.showInterstitial();
        // Two dialogs in all: each of the two calls made after setShowNoMessages(true) showed one.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals("No Messages", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // on TV: the native ad page full screen
        ih.showTvInterstitial();
        looper.idle();
        // The TV interstitial is a fragment tagged "dialog". Idling first lets the fragment
        // transaction run; its private webView field is then read by reflection.
        WebView ad = ReflectionHelpers.getField(activity.getFragmentManager().findFragmentByTag("dialog"), "webView");
        // Compared with the banner URL, only the background colour and dt parameters differ.
        assertEquals("https://market.vendor.example/app_resources/native_banner_display.php?bc=000000&dt=0&a=77&p=1&kg=0", shadowOf(ad).getLastLoadedUrl());
    }

    // the mediation adapter hands the Amazon banner's events on to AdMob
    @Test
    public void amazonCustomEventReportsToMediation() {
        List<String> calls = new ArrayList<>();
        // A dynamic proxy implements the listener and logs each call as its method name plus its
        // arguments, so the assertion can check both the order of calls and the error code.
        CustomEventBannerListener mediation = (CustomEventBannerListener) Proxy.newProxyInstance(CustomEventBannerListener.class.getClassLoader(),
                new Class<?>[]{CustomEventBannerListener.class}, (p, m, a) -> {
                    calls.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
                    return null;
                });
        AmazonCustomEventBanner banner = new AmazonCustomEventBanner();
        banner.requestBannerAd(activity, mediation, "key", AdSize.BANNER, null, null);
        // After idling, the banner request's failure reaches the listener as onAdFailedToLoad with
        // the argument 3.
        looper.idle();
        // A separate forwarder turns expanded into onAdOpened and collapsed into onAdClosed; its
        // second argument is null here.
        AmazonCustomEventBannerListener forward = new AmazonCustomEventBannerListener(mediation, null);
        forward.onAdExpanded(null);
        forward.onAdCollapsed(null);
        // Destroying the banner adds nothing to the call list, as the final assertion shows.
        banner.onDestroy();
        assertEquals("[onAdFailedToLoad[3], onAdOpened, onAdClosed]", calls.toString());
    }
}
