/*
 * Runs in-app promotion and self-update for a host app, keeping all its state in the "aap_prefs"
 * preferences. The constructor reads and bumps launch counters, checks whether the Play store app
 * handles market links, and derives rate and share links and a market label from a platform code.
 * It also starts background tasks that query remote endpoints; their results are saved to the same
 * preferences, where later constructions read them back. Callers then show the rating,
 * store-switch or update dialogs. presentUpdate may request storage permission, so the host
 * activity must forward its permission result to onRequestPermissionsResult before the pending
 * download can resume.
 */
package com.bravimex.apps.library;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class ApeAppsPromotion {
    private String applicationName;
    private String applicationID;
    private String packageName;
    private String platform;
    /**
     * Keeps the platform code exactly as passed in, while platform may be rewritten to "1" by the
     * constructor; DownloadTask tests this untouched value.
     */
    private String rawPlatform;
    private String localizedName;
    private String applicationVersion;
    private String apeAccountApiKey;
    private Context context;

    private String rateURL;
    private String shareURL;
    private String marketName;

    /**
     * Launch counter loaded from preferences; it is 5 on the fifth counted launch, and is set to
     * 99 after the user agrees to rate, a value that increments never bring back to 5.
     */
    private int run_count = 0;
    /**
     * Loaded from preferences with "0" as the default, and replaced in memory when an update task
     * finds a new location.
     */
    private String updateLocation;
    private String featuredPrefix;

    /**
     * Set to 1 only when a Play store market handler was found during construction.
     */
    private int gPlayCode = 0;
    private boolean updateAvailable = false;
    private boolean gplaySwitchAvailable = false;
    /**
     * Shared between downloadAndInstallApp, which builds it, and DownloadTask, which shows,
     * updates and dismisses it, so only one download dialog is tracked at a time.
     */
    private ProgressDialog mProgressDialog;
    private String ourFileProvider = null;

    /**
     * Request code that onRequestPermissionsResult compares against; both storage permission
     * requests in presentUpdate use it.
     */
    private int PERMISSION_REQUEST_STORAGE_FOR_UPDATE = 160;

    /**
     * Replaced in the constructor by the app-name slug plus "-update.apk", for example "Star Map"
     * becomes "star-map-update.apk".
     */
    private String tmpUpdateDownloadName = "tmp.apk";
    /**
     * Set in presentUpdate just before the storage permission check on API 23 and above, so the
     * download can resume from the permission callback.
     */
    private String pendingUpdateLocation = null;

    /**
     * Does all persistent bookkeeping on each call, so each construction counts as one launch;
     * counters are read first, changed in memory and saved together at the end.
     */
    public ApeAppsPromotion(Context context, String name, String id, String version, String googlePlayPackage, String usePlatform, String localName, String accountApiKey, String ourFileProviderDetails) {
        this.context = context;
        applicationName = name;
        applicationID = id;
        applicationVersion = version;
        packageName = googlePlayPackage;
        platform = usePlatform;
        rawPlatform = usePlatform;
        localizedName = localName;
        apeAccountApiKey = accountApiKey;
        ourFileProvider = ourFileProviderDetails;

        // grab current run count variable and increment
        SharedPreferences settings = context.getSharedPreferences("aap_prefs", 0);

        // check for google play store presence
        int totalCalls = settings.getInt("playCheckCount", 0);

        // Detection only looks for the Play store package among handlers of market links.
        if(hasGooglePlayMarket(context)) {
            Log.d("ApeAppsLibrary", "ApeAppsPromotion We have gPlay Market!");
            gPlayCode = 1;

            // check on status of gplay availability
            boolean isPlayApp = settings.getBoolean("app_is_on_google_play", true);

            // update if need be
            if(platform.contentEquals("2") && (isPlayApp == false)) {
                // Code "2" falls back to "1" once a stored check reports the app is not listed,
                // and a server lookup for a replacement package starts; the stored flag defaults
                // to true, so nothing happens before CheckIfOnGooglePlay has saved a result.
                platform = "1";
                new updateGooglePlayPackage().execute();
            }

            // automatically check if current app is on google play every 4th call
            if(totalCalls == 3) {
                // totalCalls is the stored value before this launch's increment and wraps within 0
                // to 3 further down, so the listing check runs on one launch in four, the one that
                // reads 3.
                new CheckIfOnGooglePlay().execute();
            }
        } else {
            Log.d("ApeAppsLibrary", "ApeAppsPromotion No gPlay Market :-(");
        }
        // make sure any users that use apps with "google play" promotion checked yet do not actually have it
        if(platform.contentEquals("2")){
            if(gPlayCode == 0){
                platform = "1";
            }
        }


        // get set according to platform
        marketName = "Ape Market";
        // Only spaces are replaced and the default locale lowercases, so "Star Map" gives
        // "star-map" and the rate page "star-map.html".
        String tmpName = applicationName.toLowerCase().replace(" ", "-");
        rateURL = "https://market.ape-apps.com/" + tmpName + ".html";
        shareURL = rateURL;
        featuredPrefix = "https://market.ape-apps.com/app.php?app=";
        tmpUpdateDownloadName = tmpName + "-update.apk";

        // Codes "2", "3" and "7" replace all four defaults with store-specific links built from
        // packageName; any other code keeps the web defaults.
        if(platform.contentEquals("2")){
            rateURL = "market://details?id=" + packageName;
            shareURL = "http://play.google.com/store/apps/details?id=" + packageName;
            featuredPrefix = "market://details?id=";
            marketName = "Google Play";
        }
        if(platform.contentEquals("3")) {
            rateURL = "amzn://apps/android?p=" + packageName;
            shareURL = "http://www.amazon.com/gp/mas/dl/android?p=" + packageName;
            featuredPrefix = "amzn://apps/android?p=";
            marketName = "Amazon Appstore";
        }
        if(platform.contentEquals("7")) {
            rateURL = "sam://details?id=" + packageName;
            shareURL = "http://slideme.org/app/" + packageName;
            featuredPrefix = "sam://details?id=";
            marketName = "SlideMe";
        }

        // These codes change only the label; rate, share and featured links stay on the web
        // defaults.
        if(platform.contentEquals("8")) {
            marketName = "Opera Mobile Store";
        }
        if(platform.contentEquals("9")) {
            marketName = "Anzhi Market";
        }
        if(platform.contentEquals("11")) {
            marketName = "GetJar";
        }

        if(platform.contentEquals("12")) {
            marketName = "Aptoide";
        }

        // a market id of "0" disables the ecosystem features below
        if(applicationID.contentEquals("0")) {
            // Returning here skips loading and saving every counter, so run_count stays 0, no
            // update is ever flagged and presentRateIfTime never fires; playCheckCount also stays
            // 0, so the listing check above never runs.
            return;
        }

        int updateRunCount = 0;

        // With this default, a code "7" install first reaches an update check on its tenth launch
        // instead of its fifth: launch n reads default plus n minus 1, and the check needs a value
        // above 3.
        if(platform.contentEquals("7")) {
            // SlideMe starts with a lower counter
            updateRunCount = -5;
        }

        int updateCount;
        updateCount = settings.getInt("updateCount", updateRunCount);

        int gplayNagCount;
        gplayNagCount = settings.getInt("gplayNagCount", updateRunCount);

        run_count = settings.getInt("run_count", 0);
        // These were saved by update tasks started on earlier launches; tasks started in this
        // constructor finish later and only then change the fields.
        updateAvailable = settings.getBoolean("update_ready", false);
        updateLocation = settings.getString("update_location", "0");
        Log.d("Ape Apps Promotion", "gPlay Switch Nag: " + gplayNagCount);

        // check for auto updater
        if(updateCount > 3) {
            // Codes "2" and "3" never run the check, so their counter just keeps growing;
            // otherwise it is reset to 1 and saved as 2, so the next check comes when the stored
            // value reads 4 again, three launches later.
            if (platform.contentEquals("2") == false) {
                if (platform.contentEquals("3") == false) {
                    new checkForUpdate().execute();
                    updateCount = 1;
                }
            }
        }
        // update count
        updateCount++;

        // determine if we're resetting play store check
        totalCalls++;
        // Wraps the four-launch cycle so the stored value always stays within 0 to 3.
        if(totalCalls == 4) {
            totalCalls = 0;
        }

        // increment
        gplayNagCount++;
        // This incremented value is what presentRateIfTime compares with 5 on the same launch.
        run_count += 1;

        // save
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("run_count", run_count);
        editor.putInt("playCheckCount", totalCalls);
        editor.putInt("updateCount", updateCount);
        editor.putInt("gplayNagCount", gplayNagCount);
        // apply() saves asynchronously, while the in-memory fields already hold the new values.
        editor.apply();

    }

    public String getAppName() {
        return applicationName;
    }
    public String getApeMarketId() {
        return applicationID;
    }
    public String getApeAppsApiKey() {
        return apeAccountApiKey;
    }
    /**
     * These values are fixed once the constructor returns and reflect the possibly downgraded
     * platform.
     */
    public String getMarketName() { return marketName; }
    public String getPlatform()  { return platform; }
    public String getRateURL() { return rateURL; }
    public String getShareURL() { return shareURL; }
    public String getFeaturePrefix() { return featuredPrefix; }

    public void presentRateIfTime(Context context) {
        // Exact equality fires the prompt only on the launch where the count reaches 5; declining
        // resets it to 0, so the prompt returns five counted launches later.
        if(run_count == 5) {
            ping_for_rate(context);
        }
    }

    /**
     * Reads the flag saved by CheckIfOnGooglePlay, treating "no check yet" as listed.
     */
    public static boolean getIsOnGplay(Context context){
        SharedPreferences settings = context.getSharedPreferences("aap_prefs", 0);

        // check for google play store presence
        boolean isPlayApp = settings.getBoolean("app_is_on_google_play", true);

        return isPlayApp;
    }

    // launch browser to actual rate uri
    public void launchRateUri(Context context) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(rateURL));
        context.startActivity(intent);
    }

    // private small private methods
    private void ping_for_rate(final Context ctx) {
        // The dialog is built on the passed context, while the preference writes in its handlers
        // use the context given to the constructor.
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

        alert.setTitle(ctx.getString(R.string.rate_me_nagger_title) + " " + localizedName);
        alert.setCancelable(true);
        alert.setPositiveButton(ctx.getString(R.string.dialog_ok_option), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Stored as 99 so later increments move past 5 and the prompt is not shown again.
                run_count = 99;
                SharedPreferences settings = context.getSharedPreferences("aap_prefs", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("run_count", run_count);
                editor.apply();
                launchRateUri(ctx);
            }
        });
        alert.setNegativeButton(ctx.getString(R.string.dialog_harsh_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Declining and cancelling both restart the count, so the prompt can come back
                // later.
                resetRunCount();
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resetRunCount();
            }
        });

        alert.setMessage(ctx.getString(R.string.general_greeting) + "  " + ctx.getString(R.string.general_thanks_for) + " " + localizedName + ".  " + ctx.getString(R.string.rate_me_nagger_plea));
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }
    private void resetRunCount() {
        run_count = 0;
        SharedPreferences settings = context.getSharedPreferences("aap_prefs", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("run_count", run_count);
        editor.apply();
    }
    private void resetSwitchNagCount() {
        // Stored as -4 so the counter, incremented on each counted launch, takes several launches
        // to climb back.
        int tmpCounter = -4;
        // save
        SharedPreferences settings = context.getSharedPreferences("aap_prefs", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("gplayNagCount", tmpCounter);
        editor.apply();
    }

    public boolean updateReady() {
        return updateAvailable;
    }

    public void checkNagForGplaySwitch(Context ctx) {

        // The dialog is only built when this flag is true.
        if(gplaySwitchAvailable){
            AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
            alert.setTitle(ctx.getString(R.string.gplay_nag_header));
            alert.setCancelable(true);
            alert.setPositiveButton(ctx.getString(R.string.dialog_ok_option), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    ctx.startActivity(i);
                    SharedPreferences settings = context.getSharedPreferences("aap_prefs", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    // Agreeing stores -1, closer to zero than the -4 a refusal stores.
                    editor.putInt("gplayNagCount", -1);
                    editor.apply();
                }
            });
            alert.setNegativeButton(ctx.getString(R.string.dialog_soft_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    resetSwitchNagCount();
                }
            });
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    resetSwitchNagCount();
                }
            });

            alert.setMessage(localizedName + "  " + ctx.getString(R.string.gplay_nag_body));
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }


    public void presentUpdate(final Activity activity)
    {
        // With no update flagged, only an informational dialog is shown.
        if(updateAvailable == false){
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(activity.getString(R.string.auto_updater_no_update_header));
            alert.setCancelable(true);
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // nothing
                }
            });
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // nothing
                }
            });

            alert.setMessage(activity.getString(R.string.auto_updater_no_update_message) + " " + localizedName + ".");
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        } else {
            Log.d("ApeAppsPromotion", "presenting update from: " + updateLocation);

            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(activity.getString(R.string.auto_updater_update_available_header));
            alert.setCancelable(true);
            alert.setPositiveButton(activity.getString(R.string.dialog_download), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if(isApeMarketDownload(updateLocation)) {
                        // Below API 23 storage permission is granted at install time, so the
                        // download starts at once.
                        if(Build.VERSION.SDK_INT < 23) {
                            downloadAndInstallApp(updateLocation, activity);
                        } else {
                            // Saved before the check so onRequestPermissionsResult can download it
                            // after the user answers.
                            pendingUpdateLocation = updateLocation;

                            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                downloadAndInstallApp(updateLocation, activity);

                            } else {

                                // Should we show an explanation?
                                if (activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    // explain first, then request the permission again from the dialog

                                    AlertDialog.Builder alert1 = new AlertDialog.Builder(activity);
                                    alert1.setTitle("External Storage");
                                    alert1.setCancelable(true);
                                    alert1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                // Both storage permissions are requested with the
                                                // shared request code; the write permission comes
                                                // first, which is the one onRequestPermissionsResult
                                                // checks.
                                                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE_FOR_UPDATE);
                                            }
                                        }
                                    });
                                    alert1.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // nothing
                                        }
                                    });
                                    alert1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            // nope
                                        }
                                    });

                                    alert1.setMessage(activity.getString(R.string.app_name) + " requires storage permissions in order to download the updated application to your device.");
                                    AlertDialog alertDialog1 = alert1.create();
                                    alertDialog1.show();

                                } else {

                                    // No explanation needed, we can request the permission.
                                    // The result arrives in onRequestPermissionsResult.
                                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE_FOR_UPDATE);
                                }
                            }

                        }
                    } else {
                        // Non-market locations open in whatever app handles the link.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(updateLocation));
                        activity.startActivity(i);
                    }
                }
            });
            alert.setNegativeButton(activity.getString(R.string.dialog_soft_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // nothing
                }
            });
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // nope
                }
            });

            alert.setMessage(activity.getString(R.string.auto_updater_update_available_prompt) + " " + localizedName + ".  " + activity.getString(R.string.auto_updater_update_available_reason));
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }

    private static boolean isApeMarketDownload(String location) {
        // Null counts as not a market download.
        if (location == null) return false;
        Uri uri = Uri.parse(location);
        return "https".equalsIgnoreCase(uri.getScheme()) && "market.ape-apps.com".equalsIgnoreCase(uri.getHost());
    }

    public static boolean hasGooglePlayMarket(Context context)
    {
        List<ResolveInfo> rInfo = getMarketHandlers(context);
        for (ResolveInfo info : rInfo) {
            // A substring match, so any handler whose package name contains the Play store package
            // counts.
            if (info.activityInfo.packageName.contains("com.android.vending")) return true;
        }
        return false;
    }

    public static List<ResolveInfo> getMarketHandlers(Context context)
    {
        Intent marketIntent = new Intent();
        marketIntent.setAction(Intent.ACTION_VIEW);
        // The search query is only there to form a market link whose handlers can be listed.
        marketIntent.setData(Uri.parse("market://search?q=foo"));
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(marketIntent, 0);
        return list;
    }

    /*
     * downloads the update apk with a progress dialog and then installs it
     */
    public void downloadAndInstallApp(String location, Context context) {
        Log.d("ApeAppsPromotion", "downloading from: " + location);

        // The dialog stays indeterminate until DownloadTask publishes its first percentage.
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(context.getString(R.string.auto_updater_downloading_indicator) + "...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);

        // execute this when the downloader must be fired
        final DownloadTask downloadTask = new DownloadTask(context);
        // execute runs onPreExecute on the calling thread first, which shows the dialog built
        // above.
        downloadTask.execute(location);

        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog cancels the task; the download loop sees isCancelled and
                // stops.
                downloadTask.cancel(true);
            }
        });

    }

    public String getAppVersion(){
        return  applicationVersion;
    }

    /**
     * Must be called from the host activity's own permission callback; results with any other
     * request code are ignored.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if(requestCode == PERMISSION_REQUEST_STORAGE_FOR_UPDATE){
            // Only the first result is checked, which matches the write permission since
            // presentUpdate lists it first.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // If request is cancelled, the result arrays are empty.
                // permission was granted

                if(pendingUpdateLocation != null){
                    // download
                    downloadAndInstallApp(pendingUpdateLocation, context);
                }

            } else {
                // permission denied, send them to their web browser
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(pendingUpdateLocation));
                // On denial or an empty result array the pending location is opened with
                // ACTION_VIEW instead of downloaded.
                context.startActivity(i);
            }
        }
    }

    // private well used private class
    private class updateGooglePlayPackage extends AsyncTask<String, Void, String> {
        /**
         * Asks the server for a replacement store package and returns only the first response
         * line.
         */
        @Override
        protected String doInBackground(String... urls) {
            try
            {
                // fetch update package name
                String url ="https://market.ape-apps.com/app_resources/get_gplay_package.php?app=" + applicationID;
                URL newURL = new URL(url);
                URLConnection urlConn = newURL.openConnection();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                String output = bufferedReader.readLine();
                bufferedReader.close();
                return output;
            }
            catch (Exception ex)
            {
                // "fail" marks any network or read error; onPostExecute ignores it.
                return "fail";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            SharedPreferences settings = context.getSharedPreferences("aap_prefs", 0);
            SharedPreferences.Editor editor = settings.edit();

            Log.d("ApeAppsLibrary", "ApeAppsPromotion: updateGooglePlayPackage result: " + result);
            // readLine returns null for an empty body, which is ignored here.
            if(result == null) return;

            if(result.contentEquals("fail")) {
                // do nothing
                return;
            }

            // "current" clears any saved update flag without touching the saved location.
            if(result.contentEquals("current")) {
                // set to no update available
                editor.putBoolean("update_ready", false);
                editor.apply();
                return;
            }

            if(result.trim().length() < 1) return;

            String trimmedResult = result.trim();
            if(trimmedResult.contentEquals("n/a")) return;
            // Blank, "n/a" or the app's own package are not treated as updates.
            if(packageName.contentEquals(trimmedResult)) return;

            // else; valid update package
            updateLocation = "market://details?id=" + trimmedResult;
            updateAvailable = true;
            editor.putBoolean("update_ready", true);
            editor.putString("update_location", updateLocation);
            editor.apply();

            Log.d("ApeAppsLibrary", "ApeAppsPromotion: New Google Play package available!");
            Log.d("ApeAppsLibrary", updateLocation);
        }
    }
    /**
     * Decides whether the app's store page exists: only an HTTP 404 means not listed.
     */
    private class CheckIfOnGooglePlay extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {

            HttpURLConnection urlConnection = null;

            try {
                URL url = new URL("https://play.google.com/store/apps/details?id=" + packageName);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                int output = urlConnection.getResponseCode();
                if(output == 404) {
                    return false;
                } else {
                    return true;
                }
            } catch (Exception e) {
                // Network errors count as listed, so an offline launch never triggers the platform
                // fallback in the constructor.
                return true;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        @Override
        protected void onPostExecute(Boolean result) {
            SharedPreferences settings = context.getSharedPreferences("aap_prefs", 0);
            SharedPreferences.Editor editor = settings.edit();
            // Read by the constructor on later launches and by getIsOnGplay.
            editor.putBoolean("app_is_on_google_play", result);
            editor.apply();

            if(result) {
                Log.d("ApeAppsLibrary", "ApeAppsPromotion App is on Google Play!");
            } else {
                Log.d("ApeAppsLibrary", "ApeAppsPromotion App is NOT on Google Play!");
            }
        }
    }
    /**
     * Downloads the update file to the public Downloads folder, then offers to install it or tells
     * the user where it was saved; a non-null result string from doInBackground means failure.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        /**
         * Held from onPreExecute until onPostExecute or onCancelled releases it.
         */
        private PowerManager.WakeLock mWakeLock;
        private Context context;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may turn off.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            FileOutputStream output = null;
            HttpURLConnection connection = null;

            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // The status line becomes the result string and appears in the error toast.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                // The file name comes from the app slug, so each download overwrites the previous
                // one at the same path.
                output = new FileOutputStream(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + tmpUpdateDownloadName);

                // Reads in 4096-byte chunks, publishing progress after each chunk.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        // Returning null on cancel does not reach onPostExecute, since AsyncTask
                        // calls onCancelled instead.
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception's text is returned and shown in the error toast.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (connection != null)
                    connection.disconnect();
            }
            // A null result signals success to onPostExecute.
            return null;
        }

        @Override
        protected void onCancelled() {
            // The cancel path releases the lock that onPostExecute would otherwise release.
            mWakeLock.release();
        }

        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();
            mProgressDialog.dismiss();
            if (result != null) {
                Toast.makeText(context, context.getString(R.string.auto_updater_download_error) + ": " + result, Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(context, context.getString(R.string.auto_updater_download_complete), Toast.LENGTH_SHORT).show();

                // on android oreo or higher, unless the original platform is "1", only tell the user where the apk was saved
                if((Build.VERSION.SDK_INT >= 26) && (rawPlatform.contentEquals("1") == false)){
                    // present dialog informing the user where we placed the app
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle(context.getString(R.string.auto_updater_download_complete));
                    alert.setCancelable(true);
                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // nothing
                        }
                    });
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // nothing
                        }
                    });

                    alert.setMessage(context.getString(R.string.update_saved_location) + " " + tmpUpdateDownloadName);
                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                } else {
                    // launch an install prompt for the downloaded apk
                    File tmpUpdateAPK = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + tmpUpdateDownloadName);
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    // From API 24 the installer is given a content URI from the FileProvider
                    // authority passed to the constructor.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        if(ourFileProvider != null) {
                            Uri contentUri = FileProvider.getUriForFile(context, ourFileProvider, tmpUpdateAPK);
                            installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                            installIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);

                            // grant every matching handler access to the file uri
                            List<ResolveInfo> resInfoList =
                                    context.getPackageManager().queryIntentActivities(installIntent, PackageManager.MATCH_DEFAULT_ONLY);
                            // Grants read and write on the URI to every activity that resolves the
                            // install intent.
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        }


                    }
                    else
                    {
                        // Below API 24 a plain file URI is passed to the installer.
                        installIntent.setDataAndType(Uri.fromFile(tmpUpdateAPK), "application/vnd.android.package-archive");
                    }
                    context.startActivity(installIntent);
                }

            }
        }
    }
    /**
     * Polls the update endpoint with the app id, version and current platform code and stores any
     * returned location.
     */
    private class checkForUpdate extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // Returns null before any request when no FileProvider authority was given, so
            // onPostExecute changes nothing.
            if(ourFileProvider == null) {
                // exit; not much point in running if we don't have a file path
                return null;
            }

            try
            {
                // fetch update location
                String url ="https://market.ape-apps.com/app_resources/new_check_for_updates.php?a=" + applicationID + "&v=" + applicationVersion + "&p=" + platform;
                Log.d("ApeAppsPromotion", "checking: " + url);

                URL newURL = new URL(url);
                URLConnection urlConn = newURL.openConnection();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                String output = bufferedReader.readLine();
                bufferedReader.close();
                return output;
            }
            catch (Exception ex)
            {
                // "fail" marks any network or read error and leaves saved state untouched.
                return "fail";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            SharedPreferences settings = context.getSharedPreferences("aap_prefs", 0);
            SharedPreferences.Editor editor = settings.edit();

            if(result == null) return;

            if(result.contentEquals("fail")) {
                // do nothing
                return;
            }

            if(result.contentEquals("current")) {
                // set to no update available
                editor.putBoolean("update_ready", false);
                editor.apply();
                return;
            }

            // A blank line is ignored; any other line is stored as-is, so an https market-host
            // link is downloaded in-app and anything else opens through ACTION_VIEW.
            if(result.trim().length() < 1) return;

            // else; valid update location
            updateLocation = result;
            updateAvailable = true;
            editor.putBoolean("update_ready", true);
            editor.putString("update_location", updateLocation);
            editor.apply();

            Log.d("ApeAppsPromotion", "updateLocation: " + updateLocation);
        }
    }
}
