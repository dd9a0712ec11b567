/*
 * Sends screen, event and purchase hits to the Google Analytics Measurement Protocol endpoint. The
 * constructor works out an installer store code and a per-install client id, which it keeps in the
 * "ah_prefs" preferences. Each hit builder packs the same base fields (version, tracking id,
 * client id, app name and version) plus fields for its hit type into a list of name/value pairs.
 * That list goes to a new AnalyticsDataSender, which form-encodes it with getQuery and POSTs it
 * off the main thread. Public track methods can also copy a hit to the shared GLOBAL_TRACKER or
 * COMMERCE_TRACKER ids.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class AnalyticsHelper {

    /**
     * Fixed ids for copied hits: GLOBAL_TRACKER receives install events, screens and events, and
     * COMMERCE_TRACKER receives product transactions.
     */
    public static final String GLOBAL_TRACKER =   "UA-00000000-16";
    public static final String COMMERCE_TRACKER = "UA-00000000-17";

    private String analyticsId;
    private Context context;
    private String uuid;
    private String appName;
    private String appVersion;
    /**
     * Holds the installer package name, or a fallback based on graphicsEdition. It is sent as aiid
     * only when it contains a dot.
     */
    private String platformStoreCode;
    private SharedPreferences prefs;
    private String thisPackageName;

    // constructor
    public AnalyticsHelper(Context contextIn, String analyticsIdIn, String appNameIn, String appVersionIn, String graphicsEdition) {
        context = contextIn;
        analyticsId = analyticsIdIn;
        appName = appNameIn;
        appVersion = appVersionIn;

        // get our package name
        thisPackageName = context.getPackageName();

        // get platform store if possible.
        platformStoreCode = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // A null installer, or one without a dot, falls back by edition code: "1", "2" and "3"
        // each map to a fixed package name. Any other code keeps the original value, which
        // trackScreenView then leaves out.
        if ((platformStoreCode == null) || (!platformStoreCode.contains("."))) {
            if ("1".equals(graphicsEdition)) {
                platformStoreCode = "com.bravimex.market";
            }
            if ("2".equals(graphicsEdition)) {
                platformStoreCode = "com.android.vending";
            }
            if ("3".equals(graphicsEdition)) {
                platformStoreCode = "com.amazon.venezia";
            }
        }

        // get preferences
        prefs = contextIn.getSharedPreferences("ah_prefs", Context.MODE_PRIVATE);

        // get or create uuid
        uuid = prefs.getString("ah_uuid","0");
        // "0" is the default when nothing is stored, so the first run generates a random UUID and
        // saves it. Later runs reuse it as the cid of every hit.
        if (uuid.contentEquals("0")) {
            // create uuid
            uuid = UUID.randomUUID().toString();

            // store into prefs
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ah_uuid", uuid);
            editor.apply();
        }

    }

    // install detector
    public void trackInstall(String graphicsEdition) {
        // Runs only while installFlag is 0. The first call queues Installation events to both the
        // app tracker and the global tracker, then sets the flag at once without waiting for those
        // sends. The package-name event goes to the app tracker only and is skipped when the name
        // is blank.
        if (prefs.getInt("installFlag", 0) == 0) {
            // first startup
            trackEventItem(analyticsId, "Installation", "Edition", graphicsEdition);
            trackEventItem(GLOBAL_TRACKER, "Installation", "Edition", graphicsEdition);

            // turn off detector
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("installFlag", 1);
            editor.apply();

            // send package name
            if ((thisPackageName != null) && (thisPackageName.trim().length()>0)) {
                trackEventItem(analyticsId, "Package Check", "Android", thisPackageName);
            }
        }
    }

    // screen sending function
    private void trackScreenView(String trackingId, String screenName) {
        // get screen size
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The resolution comes from the default display; e.g. a 1080 by 1920 screen gives
        // "1080x1920".
        Display display = wm.getDefaultDisplay();
        Point dispSize = new Point();
        display.getSize(dispSize);
        int width = dispSize.x;
        int height = dispSize.y;

        String screenResolution = Integer.toString(width) + "x" + Integer.toString(height);

        // prepare data
        List<Pair> trackData = new ArrayList<>();
        trackData.add(new Pair("v", "1"));
        trackData.add(new Pair("tid", trackingId));
        trackData.add(new Pair("cid", uuid));
        trackData.add(new Pair("t", "appview"));
        trackData.add(new Pair("an", appName));
        trackData.add(new Pair("av", appVersion));
        trackData.add(new Pair("cd", screenName));
        trackData.add(new Pair("sr", screenResolution));
        // The dot check keeps a null or undotted store code out of the hit, so getQuery never
        // receives a null value for aiid.
        if ((platformStoreCode != null) && (platformStoreCode.contains("."))) {
            trackData.add(new Pair("aiid", platformStoreCode));
        }

        // send data
        AnalyticsDataSender analyticsDataSender = new AnalyticsDataSender();
        // Each hit gets a new AsyncTask because one instance can execute only once. The list
        // arrives in doInBackground as packData[0].
        analyticsDataSender.execute(trackData);
    }

    // event sending function
    private void trackEventItem(String trackingId, String eventCategory, String eventAction, String eventLabel) {
        // prepare data
        List<Pair> trackData = new ArrayList<>();
        trackData.add(new Pair("v", "1"));
        trackData.add(new Pair("tid", trackingId));
        trackData.add(new Pair("cid", uuid));
        trackData.add(new Pair("t", "event"));
        trackData.add(new Pair("an", appName));
        trackData.add(new Pair("av", appVersion));
        trackData.add(new Pair("ec", eventCategory));
        trackData.add(new Pair("ea", eventAction));
        trackData.add(new Pair("el", eventLabel));

        // send data
        AnalyticsDataSender analyticsDataSender = new AnalyticsDataSender();
        analyticsDataSender.execute(trackData);
    }

    // transaction sending function
    private void trackCommerceTransaction(String trackingId, Double revenue, String transactionId, String affiliation) {
        // adjust revenue
        Double adjustedRevenue = revenue * 0.7;

        // prepare data
        List<Pair> trackData = new ArrayList<>();
        trackData.add(new Pair("v", "1"));
        trackData.add(new Pair("tid", trackingId));
        trackData.add(new Pair("cid", uuid));
        trackData.add(new Pair("t", "transaction"));
        trackData.add(new Pair("an", appName));
        trackData.add(new Pair("av", appVersion));
        trackData.add(new Pair("ti", transactionId));
        trackData.add(new Pair("ta", affiliation));
        // tr carries the revenue after the 0.7 scaling above; e.g. 2.0 becomes "1.4". Shipping and
        // tax are fixed at "0.00" and currency at USD.
        trackData.add(new Pair("tr", Double.toString(adjustedRevenue)));
        trackData.add(new Pair("ts", "0.00"));
        trackData.add(new Pair("tt", "0.00"));
        trackData.add(new Pair("c", "USD"));

        // send data
        AnalyticsDataSender analyticsDataSender = new AnalyticsDataSender();
        analyticsDataSender.execute(trackData);
    }

    // commerce item
    private void trackCommerceItem(String trackingId, Double revenue, String transactionId, String itemName, String itemCode) {
        // prepare data
        List<Pair> trackData = new ArrayList<>();
        trackData.add(new Pair("v", "1"));
        trackData.add(new Pair("tid", trackingId));
        trackData.add(new Pair("cid", uuid));
        trackData.add(new Pair("t", "transaction"));
        trackData.add(new Pair("an", appName));
        trackData.add(new Pair("av", appVersion));
        trackData.add(new Pair("ti", transactionId));
        trackData.add(new Pair("in", itemName));
        trackData.add(new Pair("ip", Double.toString(revenue)));
        trackData.add(new Pair("iq", "1"));
        trackData.add(new Pair("ic", itemCode));
        trackData.add(new Pair("iv", "iap"));
        trackData.add(new Pair("c", "USD"));

        // send data
        AnalyticsDataSender analyticsDataSender = new AnalyticsDataSender();
        analyticsDataSender.execute(trackData);
    }

    /**
     * The app tracker receives screenName, but the global copy is sent with appName as its screen
     * name.
     */
    public void trackScreen(String screenName, boolean includeGlobal) {
        // track event now
        trackScreenView(analyticsId, screenName);

        // dup to global
        if (includeGlobal) {
            trackScreenView(GLOBAL_TRACKER, appName);
        }
    }

    /**
     * Sends to a tracking id chosen by the caller instead of analyticsId, with no global copy.
     */
    public void trackCustomScreen(String trackingId, String screenName) {
        // track event now
        trackScreenView(trackingId, screenName);
    }

    public void trackEvent(String eventCategory, String eventAction, String eventLabel, boolean includeGlobal) {
        // track event now
        trackEventItem(analyticsId, eventCategory, eventAction, eventLabel);

        // dup to global
        if (includeGlobal) {
            trackEventItem(GLOBAL_TRACKER, eventCategory, eventAction, eventLabel);
        }
    }

    /**
     * Like trackCustomEvent's screen counterpart: only the given tracking id receives the event.
     */
    public void trackCustomEvent(String trackingId, String eventCategory, String eventAction, String eventLabel) {
        // track event now
        trackEventItem(trackingId, eventCategory, eventAction, eventLabel);
    }

    public void trackProductTransaction(String productId, String productName, Double revenue) {
        // create transaction id
        Random rnd = new Random();
        // nextInt(8999) returns 0 to 8998, so ids run from "t1000" to "t9998". The same tId goes
        // to both trackers, so the two transaction hits carry a matching id.
        int i = rnd.nextInt(9999 - 1000) + 1000;
        String tId = "t" + Integer.toString(i);

        // tell app commerce manager
        trackCommerceTransaction(analyticsId, revenue, tId, productName);

        // tell overall commerce manager
        trackCommerceTransaction(COMMERCE_TRACKER, revenue, tId, productName);
    }

    public void trackProductImpression(String productId, String productName) {
        // does nothing
    }

    // send data
    private class AnalyticsDataSender extends AsyncTask<List<Pair>, Void, String> {

        /**
         * Returns the first line of the response, or null when any step throws, including encoding
         * errors from getQuery. The class defines no onPostExecute, so the returned value goes no
         * further than the task.
         */
        @Override
        protected String doInBackground(List<Pair>... packData) {
            String responseJson;
            HttpURLConnection conn = null;
            try {
                // connect
                URL url = new URL("https://www.google-analytics.com/collect");
                conn = (HttpURLConnection) url.openConnection();
                // getOutputStream opens the connection itself, so the later connect() call finds
                // it already connected.
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // post
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The body is the form-encoded pair list, e.g. "v=1&tid=...&cid=...".
                writer.write(getQuery(packData[0]));
                writer.flush();
                writer.close();
                os.close();

                // connect
                conn.connect();

                BufferedReader convert = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                responseJson = convert.readLine();
                return responseJson;
            } catch (Exception submit) {
                submit.printStackTrace();
            } finally {
                // Runs after both the normal return and the catch path.
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // return negative result
            return null;
        }
    }

    // query text
    private String getQuery(List<Pair> postData) throws UnsupportedEncodingException
    {
        // Joins the pairs as name=value with & between them, URL-encoding each side in UTF-8; e.g.
        // [("an","My App"),("v","1")] becomes "an=My+App&v=1". Every name and value must be a
        // non-null String. Otherwise the cast or URLEncoder.encode throws, the sender catches the
        // exception, and the hit is dropped.
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Pair pair : postData)
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode((String)pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode((String)pair.second, "UTF-8"));
        }

        return result.toString();
    }

}
