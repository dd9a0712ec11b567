/*
 * Fills a caller-supplied RelativeLayout with one banner at a time, trying ad networks in a
 * preference order and falling back to a web-page native ad when none is left. The constructor and
 * the id setters build adOrder from the configured ids, the platform code and a stored ad policy.
 * Each show method records the layout and calls showNextBanner, which takes the head of adOrder
 * and starts that network. A network's failure or no-fill callback calls showNextBanner again, so
 * control walks down the list until a banner loads or the list runs out. From the second
 * construction on, a background task refreshes the stored policy and rebuilds the order.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.mobfox.sdk.banner.Banner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class BannerAdHelper {

    /**
     * The activity supplies preferences, resources and view construction, and its current focus is
     * cleared when an admob banner loads.
     */
    private AppCompatActivity context;
    /**
     * True only while the web view fallback is in the layout; updateBlend reloads the native ad
     * only in that case.
     */
    private boolean showingNative = false;
    /**
     * Chooses the admob size: BANNER when true, SMART_BANNER when false.
     */
    private boolean fixedSize = false;
    private boolean blendColor = false;

    /**
     * Every juiceUp method empties this container before adding its own view, so a show method
     * must set it before showNextBanner runs.
     */
    private RelativeLayout adLayout;

    /**
     * The created views are kept in fields so that onPause, onResume and onDestroy can reach them.
     */
    private com.google.android.gms.ads.AdView googleAdView;
    private Banner mobfoxBanner;
    private AdLayout amazonView;
    private AdView facebookAdView;

    /**
     * Only "3" changes the default order; the value is also passed to the native ad page.
     */
    private String currentPlatform;
    private boolean isForTv = false;
    private boolean useKidsGloves = false;

    /**
     * Its '#' is stripped before it goes into the native ad request, and it decides the page's
     * dark or light foreground flag.
     */
    private String colorToBlend = "#222222";
    private String apeMarketId;
    /**
     * "0" marks an id as unset throughout; a network enters adOrder only when its id is not "0",
     * and admob needs both the app and the banner id.
     */
    private String admobApp = "0";
    private String admobBanner = "0";
    private String amazonId = "0";
    private String mobfoxId = "0";
    private String facebookId = "0";

    /**
     * Queue of network codes ("1" admob, "2" amazon, "3" mobfox, "4" facebook) consumed from the
     * front by showNextBanner; setUpAdOrder replaces it rather than appending.
     */
    private ArrayList<String> adOrder;

    /**
     * Admob callbacks: a failure moves the chain to the next network, and a successful load
     * adjusts layout and focus.
     */
    private AdListener admobListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int i) {
            showNextBanner();
            googleAdView.clearFocus();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // A loaded admob banner spans the full width and takes the height of its content.
            RelativeLayout.LayoutParams rpg = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            googleAdView.setLayoutParams(rpg);
            googleAdView.setFocusable(false);
            googleAdView.setFocusableInTouchMode(false);
            googleAdView.clearFocus();
            // Clears whatever view the activity has focused, so that no view keeps focus after the
            // ad appears.
            View currFoc = context.getCurrentFocus();
            if (currFoc != null)
                currFoc.clearFocus();
        }
    };

    /**
     * Only onBannerError and onNoFill advance the chain; the other mobfox callbacks just log.
     */
    private Banner.Listener mobfoxBannerListener = new Banner.Listener() {
        @Override
        public void onBannerError(Banner mfx, Exception e) {
            e.printStackTrace();
            Log.d("BannerAdHelper", "MOBFOX ERROR");
            showNextBanner();

        }

        @Override
        public void onBannerLoaded(Banner mfx) {
            Log.d("BannerAdHelper", "MOBFOX LOADED");
        }

        @Override
        public void onBannerClosed(Banner mfx) {
            Log.d("BannerAdHelper", "MOBFOX CLOSED");
        }

        @Override
        public void onBannerFinished() {
            Log.d("BannerAdHelper", "MOBFOX FINISHED");
        }

        @Override
        public void onBannerClicked(Banner ma) {
            Log.d("BannerAdHelper", "MOBFOX CLICKED");
        }

        @Override
        public void onNoFill(Banner ma) {
            Log.d("BannerAdHelper", "MOBFOX NO FILL");
            showNextBanner();
        }
    };

    /**
     * Only a failed load advances the chain; the other amazon callbacks just log.
     */
    private com.amazon.device.ads.AdListener amazonListener = new com.amazon.device.ads.AdListener() {
        @Override
        public void onAdLoaded(Ad ad, AdProperties adProperties) {
            Log.d("Amazon-BannerAdHelper","Amazon Loaded!");
        }

        @Override
        public void onAdFailedToLoad(Ad ad, AdError adError) {
            Log.d("Amazon-BannerAdHelper","Amazon Failed!");
            showNextBanner();
        }

        @Override
        public void onAdExpanded(Ad ad) {
            Log.d("Amazon-BannerAdHelper","Amazon Expanded!");
        }

        @Override
        public void onAdCollapsed(Ad ad) {
            Log.d("Amazon-BannerAdHelper","Amazon Collapsed!");
        }

        @Override
        public void onAdDismissed(Ad ad) {
            Log.d("Amazon-BannerAdHelper","Amazon Dismissed!");
        }
    };

    public BannerAdHelper(
            AppCompatActivity c,
            String currentPlatform,
            String market_id,
            String adm_app,
            String adm_banner,
            boolean kids_gloves
    ) {
        context = c;
        useKidsGloves = kids_gloves;
        // bah_prefs stores the run counter used below.
        SharedPreferences prefs = context.getSharedPreferences(
                "bah_prefs", Context.MODE_PRIVATE);
        apeMarketId = market_id;
        this.currentPlatform = currentPlatform;

        // Take the admob ids if given; admob is only initialized when both are set.
        if (adm_app != null)
            admobApp = adm_app;
        if (adm_banner != null)
            admobBanner = adm_banner;
        // Example: admob app "x" with admob banner "0" skips initialization, and setUpAdOrder also
        // leaves admob out.
        if (!admobApp.contentEquals("0") && !admobBanner.contentEquals("0"))
        {
            // Initialize admob.
            MobileAds.initialize(context, admobApp);
        }

        // Platform "1" or "8" with the Google Play market present becomes "2". This must happen
        // before setUpAdOrder and before any native ad request reads currentPlatform.
        if ((this.currentPlatform.contentEquals("1") || this.currentPlatform.contentEquals("8")) && ApeAppsPromotion.hasGooglePlayMarket(c)) {
            // We fix any instances of gplay market to be 2!
            this.currentPlatform = "2";
        }

        setUpAdOrder();

        // The first construction stores 1 and skips the fetch; from runs = 2 on, the policy is
        // fetched every time. The fetch finishes asynchronously, so the order built above still
        // uses the previously stored policy until onPostExecute rebuilds it.
        int runs = prefs.getInt("run_count", 0) + 1;
        if ( runs >= 2 ) {
            UpdateAdPolicy uap = new UpdateAdPolicy();
            uap.execute();
        }
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("run_count", runs);
        ed.apply();
    }

    /**
     * Each setter rebuilds adOrder from scratch, so call them before showing a banner; a call made
     * after the chain has started refills the whole list.
     */
    public void setFacebookId(String facebook_id) {
        facebookId = facebook_id;
        AdRegistration.setAppKey(amazonId);
        setUpAdOrder();
    }

    /**
     * The amazon key is registered with AdRegistration before the order is rebuilt.
     */
    public void setAmazonId(String amazon_id) {
        amazonId = amazon_id;
        AdRegistration.setAppKey(amazonId);
        setUpAdOrder();
    }

    public void setMobfoxId(String mobfox_id) {
        mobfoxId = mobfox_id;
        setUpAdOrder();
    }

    /**
     * Only the mobfox banner is forwarded the pause and resume lifecycle here.
     */
    public void onPause() {
        // MOBFOX requires some lifecycle management
        if ( mobfoxBanner != null )
            mobfoxBanner.onPause();

    }

    public void onResume() {
        // MOBFOX requires some lifecycle management
        if ( mobfoxBanner != null )
            mobfoxBanner.onResume();
    }

    /**
     * Releases whichever facebook, admob and amazon views exist; each is null if its network was
     * never tried.
     */
    public void onDestroy() {
        if ( facebookAdView != null ) {
            facebookAdView.destroy();
        }
        if ( googleAdView != null ) {
            googleAdView.destroy();
        }
        if ( amazonView != null ) {
            amazonView.destroy();
        }
    }

    /**
     * Only rebuilds adOrder from the current ids and stored policy.
     */
    public void preferMobfox(){
        setUpAdOrder();
    }

    /**
     * With any policy other than "0", TV mode empties adOrder so only the native ad shows, and the
     * native view then fills its parent.
     */
    public void useTvAds(){
        isForTv = true;
        setUpAdOrder();
    }

    /**
     * Builds adOrder from the stored policy and the ids that are set. Example: platform "3",
     * policy "0", amazon and mobfox ids set, admob banner "0" gives ["2","3"].
     */
    private void setUpAdOrder() {
        SharedPreferences prefs = context.getSharedPreferences(
                "aap_prefs", Context.MODE_PRIVATE);
        // aap_prefs is written by UpdateAdPolicy; the value is "0" until a fetch has stored one.
        String adPolicy = prefs.getString("aap_ad_policy", "0");
        adOrder = new ArrayList<>();
        // adPolicy is 0 by default.
        if ( adPolicy.contentEquals("0") )
        {
            // Default order: amazon, admob, facebook, mobfox on platform 3;
            // admob, facebook, mobfox, amazon everywhere else.
            if ( currentPlatform.contentEquals("3") ) {
                if (!amazonId.contentEquals("0"))
                    adOrder.add("2");
                if (!admobApp.contentEquals("0") && !admobBanner.contentEquals("0"))
                    adOrder.add("1");
                if (!facebookId.contentEquals("0"))
                    adOrder.add("4");
                if (!mobfoxId.contentEquals("0"))
                    adOrder.add("3");
            }
            else {
                if (!admobApp.contentEquals("0") && !admobBanner.contentEquals("0"))
                    adOrder.add("1");
                if (!facebookId.contentEquals("0"))
                    adOrder.add("4");
                if (!mobfoxId.contentEquals("0"))
                    adOrder.add("3");
                if (!amazonId.contentEquals("0"))
                    adOrder.add("2");

            }
        }
        else { // ad policy is not 0 so we need to adjust!

            // An unrecognised policy such as "X", or any non-"0" policy on TV, leaves the order
            // empty, so showNextBanner goes straight to the native ad.
            if ( isForTv ||
                    (!adPolicy.contentEquals("M") &&
                            !adPolicy.contentEquals("Z") &&
                            !adPolicy.contentEquals("A") &&
                            !adPolicy.contentEquals("F") )
                    ) {

                // No banner networks: only the native ad is shown.
                adOrder = new ArrayList<>();
            } else {
                // Now we set the order per adpolicy. It can contain M, Z, F and A.
                // M prefers mobfox first, followed by admob, facebook, amazon.
                // Z prefers amazon first, followed by admob, facebook, mobfox.
                // A prefers admob first, followed by mobfox, facebook, amazon.
                // F prefers facebook first, followed by admob, mobfox, amazon.
                if (adPolicy.contentEquals("M")) {
                    if (!mobfoxId.contentEquals("0")) // Only add a network if we have an id for it
                        adOrder.add("3");
                    if (!admobApp.contentEquals("0") && !admobBanner.contentEquals("0"))
                        adOrder.add("1");
                    if (!facebookId.contentEquals("0"))
                        adOrder.add("4");
                    if (!amazonId.contentEquals("0"))
                        adOrder.add("2");
                }
                // The policy letters exclude each other, so at most one of these four blocks adds
                // entries.
                if (adPolicy.contentEquals("Z")) {
                    if (!amazonId.contentEquals("0"))
                        adOrder.add("2");
                    if (!admobApp.contentEquals("0") && !admobBanner.contentEquals("0"))
                        adOrder.add("1");
                    if (!facebookId.contentEquals("0"))
                        adOrder.add("4");
                    if (!mobfoxId.contentEquals("0"))
                        adOrder.add("3");
                }
                if (adPolicy.contentEquals("A")) {
                    if (!admobApp.contentEquals("0") && !admobBanner.contentEquals("0"))
                        adOrder.add("1");
                    if (!mobfoxId.contentEquals("0"))
                        adOrder.add("3");
                    if (!facebookId.contentEquals("0"))
                        adOrder.add("4");
                    if (!amazonId.contentEquals("0"))
                        adOrder.add("2");
                }
                if (adPolicy.contentEquals("F")) {
                    if (!facebookId.contentEquals("0"))
                        adOrder.add("4");
                    if (!admobApp.contentEquals("0") && !admobBanner.contentEquals("0"))
                        adOrder.add("1");
                    if (!mobfoxId.contentEquals("0"))
                        adOrder.add("3");
                    if (!amazonId.contentEquals("0"))
                        adOrder.add("2");
                }
            }

        }

    }

    /**
     * All three show methods start a fresh walk of whatever is left in adOrder; once earlier calls
     * have emptied it, they show the native ad.
     */
    public void showBannerFixedSize(RelativeLayout ad_layout) {
        adLayout = ad_layout;
        fixedSize = true;
        showNextBanner();
    }

    public void showBanner(RelativeLayout ad_layout) {
        adLayout = ad_layout;
        fixedSize = false;
        showNextBanner();
    }

    /**
     * The blend colour is kept for the native ad request and for updateBlend.
     */
    public void showBannerAndBlend(RelativeLayout ad_layout, String colorToBlend) {
        adLayout = ad_layout;
        fixedSize = false;
        blendColor = true;
        this.colorToBlend = colorToBlend;
        showNextBanner();
    }

    /**
     * A new colour reloads only a native ad already on screen; a banner stays, and the colour is
     * used the next time the native ad is built.
     */
    public void updateBlend(String colorToBlend) {
        this.colorToBlend = colorToBlend;
        if (showingNative ) {
            juiceUpNativeAd();
        }
    }

    /**
     * Removes the head before starting that network so that its failure callback moves on rather
     * than retrying it. Example: ["1","4"] tries admob; if admob fails, it tries facebook, and if
     * that fails too, the empty list leads to the native ad.
     */
    private void showNextBanner() {

        // Cleared because a banner may replace the native view; juiceUpNativeAd sets it again when
        // it is reached.
        showingNative = false;
        if ( adOrder.size() == 0 ) {
            // Run a web view with our native ad.
            juiceUpNativeAd();
        } else {

            String curr_ad = adOrder.get(0);

            adOrder.remove(0);

            if (curr_ad.contentEquals("1")) {
                juiceUpAdmob();
            }
            if (curr_ad.contentEquals("2")) {
                juiceUpAmazonAds();
            }
            if (curr_ad.contentEquals("3")) {
                juiceUpMobfoxAds();
            }
            if (curr_ad.contentEquals("4")) {
                juiceUpFacebookAd();
            }
        }
    }

    /**
     * Facebook banner 50 dp high; an unset id skips straight to the next network.
     */
    private void juiceUpFacebookAd() {
        if ( facebookId.contentEquals("0") ) {
            showNextBanner();
            return;
        }

        // The old contents are removed first so only one ad view is in the container.
        adLayout.removeAllViews();

        // The view is kept in a field so that onDestroy, or the next facebook banner, can destroy it.
        if ( facebookAdView != null ) {
            // A previous facebook view is destroyed before its field is overwritten.
            facebookAdView.destroy();
        }
        facebookAdView = new AdView(context, facebookId, AdSize.BANNER_HEIGHT_50);
        adLayout.addView(facebookAdView);
        facebookAdView.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                // Only an error advances the chain; the other facebook callbacks take no action.
                showNextBanner();
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {

            }
        });
        facebookAdView.loadAd();
    }

    /**
     * Last resort when adOrder is empty: a JavaScript-enabled web view loads a page built from the
     * colour, market id, platform and kids flag.
     */
    private void juiceUpNativeAd ()
    {

        adLayout.removeAllViews();

        showingNative = true;

        // The page is told whether its foreground should be dark (on a light background), so it stays readable.
        String darkness = ( ThemeSetter.getForegroundDarkReduced(colorToBlend) ) ? "1" : "0";
        // The kids flag is "1" when kid-safe mode was requested in the constructor, else "0".
        String kidsGloves = ( ! useKidsGloves ) ? "0" : "1";


        WebView wv = new WebView(context);
        wv.getSettings().setJavaScriptEnabled(true);
        // Example: colour "#222222" is sent as bc=222222 together with the dt, a, p and kg flags.
        wv.loadUrl(
                "https://market.vendor.example/app_resources/native_banner_display.php?"
                        + "bc=" + colorToBlend.replace("#","")
                        + "&dt=" + darkness
                        + "&a=" + apeMarketId
                        + "&p=" + currentPlatform
                        + "&kg=" + kidsGloves
        );
        LinearLayout.LayoutParams nwlp;
        if ( isForTv )
            nwlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
        else {
            // Converts 50 dp to pixels for the current density, e.g. 100 px at density 2.0; the
            // int cast truncates, so 1.5 gives 75.
            float  px = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 50,
                    context.getResources().getDisplayMetrics()
            );
            nwlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) px);
        }
        adLayout.addView(wv, nwlp);
    }

    /**
     * Only the banner id is checked here; setUpAdOrder has already required both admob ids before
     * adding "1".
     */
    private void juiceUpAdmob(){
        if ( admobBanner.contentEquals("0") ) {
            showNextBanner();
            return;
        }
        adLayout.removeAllViews();
        googleAdView = new com.google.android.gms.ads.AdView(context);
        googleAdView.setAdUnitId(admobBanner);
        googleAdView.setAdListener(admobListener);
        // A fixed-size banner uses the standard BANNER size; otherwise SMART_BANNER adapts its
        // width to the screen.
        if (fixedSize) {

                googleAdView.setAdSize(
                    com.google.android.gms.ads.AdSize.BANNER);
        } else {

                googleAdView.setAdSize(
                    com.google.android.gms.ads.AdSize.SMART_BANNER);
        }
        adLayout.addView(googleAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        googleAdView.loadAd(adRequest);
        // Keep the ad view from taking focus.
        googleAdView.setFocusable(false);
        googleAdView.setFocusableInTouchMode(false);
        googleAdView.clearFocus();
        googleAdView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                v.dispatchKeyEvent(event);
                return false;
            }
        });
    }

    /**
     * Mobfox banner sized 320 by 50 with a refresh interval of 60; an unset id skips to the next
     * network.
     */
    private void juiceUpMobfoxAds () {
        if ( ! mobfoxId.contentEquals("0") ) {
            adLayout.removeAllViews();
            // The banner is kept in a field so onPause and onResume can forward the lifecycle to
            // it.
            mobfoxBanner = new Banner(context, 320, 50, mobfoxId, mobfoxBannerListener);
            mobfoxBanner.setRefresh(60);
            int ww = context.getResources().getDimensionPixelSize(R.dimen.mobfox_banner_standard_size_width);
            int hh = context.getResources().getDimensionPixelSize(R.dimen.mobfox_banner_standard_size_height);

            mobfoxBanner.load();
            adLayout.addView(mobfoxBanner);

        } else {
            showNextBanner();
        }
    }

    /**
     * Amazon banner with default targeting, full width and content height; an unset id skips to
     * the next network.
     */
    private void juiceUpAmazonAds () {
        if ( ! amazonId.contentEquals("0") ) {
            adLayout.removeAllViews();
            amazonView = new AdLayout(context);
            amazonView.setListener(amazonListener);
            LinearLayout.LayoutParams nwlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            adLayout.addView(amazonView, nwlp);
            amazonView.loadAd(new AdTargetingOptions());
        } else {
            showNextBanner();
        }
    }

    /**
     * Reads the first line of the remote policy file off the main thread. Any exception yields
     * "fail", and onPostExecute turns null, "fail" and a value equal to this app's market id into
     * "0", which restores the default order. Example: a reply of "M" stores "M", so mobfox comes
     * first.
     */
    private class UpdateAdPolicy extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... args) {
            try {
                URL url = new URL("https://market.vendor.example/adpolicy.txt");
                URLConnection conn = url.openConnection();
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String s = br.readLine();
                br.close();
                return s;
            } catch (Exception ignored) {
            }
            return "fail";
        }

        @Override
        protected void onPostExecute(String result) {
            if ( result == null ) {
                result = "0";
            }
            if ( result.contentEquals("fail") ) {
                result = "0";
            }
            if ( result.contentEquals(apeMarketId) ) {
                result = "0";
            }
            SharedPreferences prefs = context.getSharedPreferences(
                    "aap_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("aap_ad_policy", result);
            // The policy is written before setUpAdOrder reads it back. The rebuild refills the
            // queue but shows nothing new until a banner fails or a show method is called.
            ed.commit();
            setUpAdOrder();
        }
    }

    /**
     * Fetches one line of ad ids separated by "###" for this market id and stores them in
     * bah_prefs under market_* keys. A field of "n/a" leaves its stored key unchanged. Example:
     * "n/a###x###n/a###n/a###n/a" writes only market_amazon_id.
     */
    private class updateBannerAdIds extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... args) {
            try {
                URL url = new URL("https://market.vendor.example/app_resources/get_ad_unit.php?app=" + apeMarketId + "&u=0");
                URLConnection conn = url.openConnection();
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                return br.readLine();
            } catch (Exception e) {
                return "fail";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if ( result == null ) {
                Log.e("BannerAdHelper", "Null ad unit fetcher!");
                return;
            }
            if ( result.contentEquals("fail") ) {
                Log.e("BannerAdHelper", "Fail ad unit fetcher!");
                return;
            }
            if ( ! result.contains("###") ) {
                Log.e("BannerAdHelper", "No ### ad unit fetcher!");
                Log.e("BannerAdHelper", result);
                return;
            }
            if ( result.trim().length() < 1 ) {
                Log.e("BannerAdHelper", "No length ad unit fetcher!");
                return;
            }
            // split drops trailing empty strings, so "a###b###c###d###" gives 4 parts and is
            // rejected by the length check.
            String[] apidRes = result.trim().split("###");
            if ( apidRes.length < 5 ) {
                Log.e("BannerAdHelper", "Short results ad unit fetcher!");
                Log.e("BannerAdHelper", result);
                return;
            }
            Log.d("BannerAdHelper", "We have banner ad results!");
            SharedPreferences prefs = context.getSharedPreferences(
                    "bah_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            // The trim is used only for the "n/a" check; untrimmed values are stored. The admob id
            // is kept only on Google Play and is stored as "0" elsewhere.
            if ( ! apidRes[0].trim().contentEquals("n/a") ) {
                if (ApeAppsPromotion.getIsOnGplay(context)) {
                    ed.putString("market_admob_id", apidRes[0]);
                }
                else {
                    // Clear the admob id when not on Google Play.
                    ed.putString("market_admob_id", "0");
                }
            }
            if ( ! apidRes[1].trim().contentEquals("n/a") )
                ed.putString("market_amazon_id", apidRes[1]);
            if ( ! apidRes[2].trim().contentEquals("n/a") )
                ed.putString("market_mobfox_id", apidRes[2]);
            if ( ! apidRes[3].trim().contentEquals("n/a") )
                ed.putString("market_tapit_id", apidRes[3]);
            if ( ! apidRes[4].trim().contentEquals("n/a") )
                ed.putString("market_facebook_id", apidRes[4]);
            ed.apply();
        }
    }
}
