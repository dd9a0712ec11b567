/*
 * Checks the page's ad paths: the banner slot in rlAdContainer, interstitials from
 * popInterstitial, and the rewarded video whose readiness and result reach the page. No ad network
 * fills in these tests, so each result is the fallback the app chooses. The rewarded test gets the
 * SDK listener by reflection and plays its callbacks in order (loaded, rewarded, closed) to see
 * what the page is told each time.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravimex.apps.library.ApeAppsTvAdDialogFragment;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class AdsTest extends WebAppTestBase {

    // job 21: no network fills, so the banner ends on the native ad, an interstitial shows nothing and no video is ready
    @Test
    public void nothingFillsSoTheNativeAdShows() {
        ViewGroup ads = activity.findViewById(R.id.rlAdContainer);
        // Exactly one child, so only the native fallback banner is attached and no network view
        // sits beside it.
        assertEquals(1, ads.getChildCount());
        assertEquals("https://market.vendor.example/app_resources/native_banner_display.php?bc=000000&dt=0&a=1234&p=2&kg=0",
                shadowOf((WebView) ads.getChildAt(0)).getLastLoadedUrl());
        page.popInterstitial(true);
        idle();
        // With nothing loaded, even a forced interstitial opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(page.isRewardedReady());
        // The video is not ready, so asking for it ends in the custom toast instead of a player.
        page.showRewardedVideo();
        idle();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.wac_custom_toast_text);
        assertEquals("No video available.", toast.getText().toString());
    }

    // the video SDK's callbacks (played here) reach the page as wacRewardDone
    @Test
    public void rewardDoneTellsWhetherTheVideoWasWatched() {
        // The string must match the private field name in the page class, or this lookup throws.
        RewardedVideoAdListener sdk = ReflectionHelpers.getField(page, "rewardedVideoListener");
        sdk.onRewardedVideoAdLoaded();
        assertTrue(page.isRewardedReady());
        sdk.onRewarded(null);
        sdk.onRewardedVideoAdClosed();
        // onRewarded before the close makes the close report true. The second close has no reward
        // before it and reports false, so the reward flag is cleared after each close.
        assertEquals("javascript:wacRewardDone(true);", lastPageCall());
        assertFalse(page.isRewardedReady());
        sdk.onRewardedVideoAdClosed();
        assertEquals("javascript:wacRewardDone(false);", lastPageCall());
    }

    // on TV an interstitial is the TV ad dialog; premium skips it unless forced
    @Test
    public void tvInterstitialIsTheTvAdDialog() {
        // The UI mode is set before the restart so that the new activity starts as a TV device.
        shadowOf((UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        start(new Intent(Intent.ACTION_MAIN));
        // Premium is set after the restart. The call with false then shows nothing, while the call
        // with true still opens the dialog.
        activity.getSharedPreferences("prefs", 0).edit().putBoolean("premium_upgrade", true).commit();
        page.popInterstitial(false);
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("dialog"));
        page.popInterstitial(true);
        idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag("dialog") instanceof ApeAppsTvAdDialogFragment);
    }
}
