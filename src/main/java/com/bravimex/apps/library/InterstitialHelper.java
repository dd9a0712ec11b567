/*
 * Rotates full-screen ads across up to three networks: AdMob, Amazon and Mobfox. A network is
 * enabled by giving it an id other than "0". setUpAdOrder builds a queue of network codes from
 * those ids. Each showInterstitial call takes codes from the front until a network has an ad
 * ready, falling through when it does not. The queue is rebuilt when it empties, when an id setter
 * runs and when an AdMob ad closes. The ad objects are created in onCreate (AdMob), setAmazonId
 * and setMobfoxId.
 */
package com.bravimex.apps.library;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.mobfox.sdk.interstitial.Interstitial;
import com.mobfox.sdk.interstitial.InterstitialListener;

import java.util.ArrayList;

public class InterstitialHelper {

    private AppCompatActivity context;

    /**
     * An id left null keeps its "0" default, which leaves that network out of the queue. The AdMob
     * ad object itself is only made later, in onCreate.
     */
    public InterstitialHelper(AppCompatActivity parentActivity, String platform, String googleAdId, String colorTVToken, String apeMarketToken) {
        context = parentActivity;
        currentPlatform = platform;
        apeMarketId = apeMarketToken;
        if (colorTVToken != null) {
            colorTvId = colorTVToken;
        }

        if (googleAdId != null) {
            admobId = googleAdId;
        }
        setUpAdOrder();
        colorTvPlacements = new ArrayList<>();
        showNoMessages = false;
    }

    /**
     * Rebuilding the queue adds code "3" and restarts the rotation from its first network. The
     * load's outcome is recorded by mobfoxListener.
     */
    public void setMobfoxId(String token) {
        mobfoxId = token;
        setUpAdOrder();
        mobfoxAd = new Interstitial(context, mobfoxId);
        mobfoxAd.setListener(mobfoxListener);
        mobfoxAd.load();
    }

    /**
     * Registers the app key with the Amazon SDK before creating the ad. Its readiness is read
     * later through isReady rather than tracked in a flag.
     */
    public void setAmazonId(String token) {
        amazonId = token;
        AdRegistration.setAppKey(amazonId);
        setUpAdOrder();
        amazonInterstitial = new InterstitialAd(context);
        amazonInterstitial.loadAd();
    }

    public boolean onBackPressed() {
        return false;
    }

    /**
     * Must run before the first showInterstitial when an AdMob id was given, because the queue
     * then holds "1" and showAdmob uses googleInterstitial, which only this method creates.
     */
    public void onCreate() {

        if (!admobId.contentEquals("0")) {
            googleInterstitial = new com.google.android.gms.ads.InterstitialAd(context);
            googleInterstitial.setAdUnitId(admobId);
            googleInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewGoogleAd();
                    super.onAdClosed();
                    setUpAdOrder();
                }
            });
            requestNewGoogleAd();
        }
    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onDestroy() {

    }

    private void requestNewGoogleAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        googleInterstitial.loadAd(adRequest);
    }

    class AmazonAdListener extends DefaultAdListener {
        @Override
        public void onAdDismissed(Ad ad) {
            if (amazonInterstitial != null)
                amazonInterstitial.loadAd();
        }
    }

    private ProgressDialog interstitialLoading;

    private Interstitial mobfoxAd;
    private boolean randomRun = false;
    private boolean mobfoxReady = false;
    private boolean amazonLoaded = false;
    private String currentPlatform;
    private boolean showNoMessages;

    private InterstitialAd amazonInterstitial;
    private com.google.android.gms.ads.InterstitialAd googleInterstitial;

    private String admobId = "0";
    private String amazonId = "0";
    private String colorTvId = "0";
    private String apeMarketId = "0";
    private String mobfoxId = "0";
    private ArrayList<String> colorTvPlacements;

    private ArrayList<String> adOrder;

    private boolean mobfoxLoaded = false;
    /**
     * mobfoxLoaded is true only between a successful load and the next show, click, close, failure
     * or finish. Only onInterstitialFinished starts a new load.
     */
    private InterstitialListener mobfoxListener = new InterstitialListener() {
        @Override
        public void onInterstitialLoaded(Interstitial interstitial) {
            mobfoxLoaded = true;
        }

        @Override
        public void onInterstitialFailed(String s) {
            mobfoxLoaded = false;
        }

        @Override
        public void onInterstitialClosed() {
            mobfoxLoaded = false;
        }

        @Override
        public void onInterstitialClicked() {
            mobfoxLoaded = false;
        }

        @Override
        public void onInterstitialShown() {
            mobfoxLoaded = false;
        }

        @Override
        public void onInterstitialFinished() {
            mobfoxLoaded = false;
            mobfoxAd.load();
        }
    };

    public void showTvInterstitial() {
        ApeAppsTvAdDialogFragment.newInstance(apeMarketId, currentPlatform).show(context.getSupportFragmentManager(), "dialog");
    }

    public void showInterstitial() {
        showNextInterstitial();
    }

    /**
     * Walks the queue recursively. With ["1","2"] and nothing ready, "1" is removed and AdMob
     * falls through, then "2" is removed and Amazon falls through. The innermost call then finds
     * the queue empty, and the queue ends up rebuilt, so one call tries each queued network at
     * most once.
     */
    private void showNextInterstitial() {
        if (interstitialLoading != null) {
            interstitialLoading.dismiss();
            interstitialLoading = null;
        }
        if (adOrder.size() == 0) {
            // The empty-queue notice is skipped during the random one-time attempt and whenever
            // showNoMessages is off.
            if (!randomRun) {
                if (showNoMessages) {
                    MessageWindow.showMessageAction(context, false, "0", context.getString(R.string.interstitial_helper_no_messages), context.getString(R.string.interstitial_helper_no_messages_info), context.getString(R.string.dialog_ok_option), "0");
                    setUpAdOrder();
                }
            }
        } else {
            String currentAdServer = adOrder.get(0);

            adOrder.remove(0);
            if (currentAdServer.contentEquals("1")) {
                showAdmob();
            }
            if (currentAdServer.contentEquals("2")) {
                showAmazon();
            }
            if (currentAdServer.contentEquals("3")) {
                showMobfox();
            }
            if (adOrder.size() == 0) {
                setUpAdOrder();
            }
        }
    }

    private void showAmazon() {
        if (amazonInterstitial.isReady()) {
            amazonInterstitial.showAd();
        } else {
            showNextInterstitial();
        }
    }

    private void showMobfox() {
        if (mobfoxLoaded) {
            mobfoxAd.show();
        } else {
            showNextInterstitial();
        }
    }

    private void showAdmob() {
        if (googleInterstitial.isLoaded()) {
            googleInterstitial.show();
        } else {
            showNextInterstitial();
        }
    }

    // Ad network codes: "1" = AdMob, "2" = Amazon, "3" = Mobfox; only networks with an id are queued
    private void setUpAdOrder() {
        adOrder = new ArrayList<String>();
        if (!admobId.contentEquals("0")) {
            adOrder.add("1");
        }
        if (!amazonId.contentEquals("0")) {
            adOrder.add("2");
        }
        if (!mobfoxId.contentEquals("0")) {
            adOrder.add("3");
        }
    }

    public void setShowNoMessages(Boolean shouldShow) {
        showNoMessages = shouldShow;
    }

    /**
     * Makes at most one randomized attempt while the ih_prefs flag is unset. Math.random()*99 cast
     * to int gives 0..98, plus 1 gives 1..99, and values 1..30 pass, so about 30 in 99 calls try.
     * randomRun is set only around the synchronous attempt. The flag is set only by
     * markInterstitialAsShown, which the caller must invoke.
     */
    public void chanceToShowOneTimeNonAdmobInterstitial() {
        SharedPreferences prefs = context.getSharedPreferences("ih_prefs", Context.MODE_PRIVATE);
        boolean previouslyShown = prefs.getBoolean("interstitial_shown", false);
        if (!previouslyShown) {
            double randomNum = 1 + (int) (Math.random() * ((99 - 1) + 1));
            if (randomNum <= 30) {
                randomRun = true;
                showNextInterstitial();
                randomRun = false;
            }
        }
    }

    /**
     * The flag is stored with apply, which writes asynchronously. Once it is set,
     * chanceToShowOneTimeNonAdmobInterstitial does nothing.
     */
    public void markInterstitialAsShown() {
        SharedPreferences prefs = context.getSharedPreferences("ih_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("interstitial_shown", true);
        editor.apply();
    }
}
