/*
 * Detects whether the companion filebrowser and typepad packages are installed, asks the user to
 * fetch the filebrowser app from a store link chosen by a store code, and starts its save-as,
 * folder and file picker activities by explicit component name. The launch methods put their
 * options into a Bundle of string extras (default_name, allowed_types, theme_color, picker_method,
 * ret_package_name). They start the activity for a result tagged with one of three request codes,
 * so the caller's onActivityResult can tell the replies apart. The launch methods do not check
 * that the package is present, so a caller can use isHeliosInstalled or isIntentAvailable first.
 * Every method is static and keeps no state.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HeliosHelper {

    /**
     * Returns true only when getPackageInfo finds the filebrowser package, because its
     * NameNotFoundException is the not-installed signal. A null context also gives false.
     * GET_ACTIVITIES only adds detail to the returned info, which is discarded.
     */
    public static boolean isHeliosInstalled(Context appContext){
        if (appContext == null) return false;
        PackageManager pm = appContext.getPackageManager();
        boolean app_installed;
        try
        {
            pm.getPackageInfo("com.bravimex.apps.filebrowser", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Uses the same lookup as isHeliosInstalled, for the typepad package.
     */
    public static boolean isTypepadInstalled(Context appContext){
        if (appContext == null) return false;
        PackageManager pm = appContext.getPackageManager();
        boolean app_installed;
        try
        {
            pm.getPackageInfo("com.bravimex.apps.typepad", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Shows a cancelable yes/no dialog offering the filebrowser app. When an AnalyticsHelper is
     * given, it logs Presented on show, Accepted on the positive button, and Rejected on either
     * the negative button or a cancel. currentStore must not be null, since contentEquals is
     * called on it.
     */
    public static void nagForHelios(Context fromContext, String currentStore, String currentAppName, String heliosFeature, final AnalyticsHelper optionalAnalyticsHelper){

        if (optionalAnalyticsHelper != null)
            optionalAnalyticsHelper.trackEvent("Helios Nag", "Download", "Presented", false);
        final String lockedDownGooglePlayHeliosLocation = "market://details?id=com.bravimex.apps.filebrowser";
        final String lockedDownApeAppsHeliosLocation="http://market.filebrowser-vendor.example/helios-file-manager.html";
        final String lockedDownAmazonHeliosLocation = "amzn://apps/android?p=com.bravimex.apps.filebrowser";
        final String lockedDownSamsungHeliosLocation = "sam://details?id=com.bravimex.apps.filebrowser";
        // The http link is the fallback, and each of the three checks below replaces it. "2" picks
        // the market: link, "3" the amzn: link and "7" the sam: link. Any other code, such as "1"
        // or "", keeps the http link, and because the comparisons are exact, "02" falls back too.
        String tempHeliosLocation = lockedDownApeAppsHeliosLocation;
        if (currentStore.contentEquals("2"))
            tempHeliosLocation = lockedDownGooglePlayHeliosLocation;
        if (currentStore.contentEquals("3"))
            tempHeliosLocation = lockedDownAmazonHeliosLocation;
        if (currentStore.contentEquals("7"))
            tempHeliosLocation = lockedDownSamsungHeliosLocation;
        // The value is copied into a final local because tempHeliosLocation is reassigned, and the
        // anonymous listeners can only capture effectively final locals.
        final String lockedDownHeliosLocation = tempHeliosLocation;
        final Context context = fromContext;
        AlertDialog.Builder builder = new AlertDialog.Builder(fromContext);
        builder.setTitle("Helios File Manager");
        builder.setCancelable(true);
        builder.setPositiveButton("Yes!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse(lockedDownHeliosLocation));
                // Starts a plain ACTION_VIEW on the chosen link, so whichever installed app
                // handles that scheme opens it.
                context.startActivity(myIntent);
                if (optionalAnalyticsHelper != null)
                    optionalAnalyticsHelper.trackEvent("Helios Nag", "Download", "Accepted", false);
            }
        });
        builder.setNegativeButton("Not now.", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (optionalAnalyticsHelper != null)
                    optionalAnalyticsHelper.trackEvent("Helios Nag", "Download", "Rejected", false);
            }
        });
        // Fires on back press or an outside touch because the dialog is cancelable. It logs the
        // same Rejected event as the negative button, so dismissals count as refusals.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (optionalAnalyticsHelper != null)
                    optionalAnalyticsHelper.trackEvent("Helios Nag", "Download", "Rejected", false);
            }
        });
        // For heliosFeature "Save As" and currentAppName "Notes", the text starts "The Save As
        // feature in Notes requires…".
        builder.setMessage("The " + heliosFeature + " feature in " + currentAppName + " requires functionality from the free Helios File Manager app.  Do you want to get Helios to upgrade the capabilities of " + currentAppName + "?");
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Opens the filebrowser package's SaveAsDialog for a result under request code 9411. When
     * saveFile is given, it is shared as a FileProvider content URI with packageName as the
     * authority, or as a file URI when packageName is null. Both grantUriPermission to that
     * package and the grant flags on the intent give it read and write access.
     */
    public static void launchSaveAsDialog(final Activity parentActivity, String defaultFilenameWithExtension, String themeColor, ArrayList<String> allowedExtensions, File saveFile, String packageName){
        int REQ_CODE_SAVE_AS = REQUEST_FILEBROWSER_SAVE_AS;
        Uri sentFile = null;
        if (saveFile != null){
            if (packageName != null) {
                sentFile = FileProvider.getUriForFile(parentActivity, packageName, saveFile);
            } else {
                sentFile = Uri.fromFile(saveFile);
            }
        }
        Intent intentStartFileManagerService = new Intent();
        intentStartFileManagerService.setComponent(new ComponentName("com.bravimex.apps.filebrowser", "com.bravimex.apps.filebrowser.SaveAsDialog"));
        if (sentFile != null){
            parentActivity.grantUriPermission("com.bravimex.apps.filebrowser", sentFile, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intentStartFileManagerService.setData(sentFile);
            // setFlags replaces any earlier flags, so the write flag is added afterwards rather
            // than set.
            intentStartFileManagerService.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentStartFileManagerService.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intentStartFileManagerService.putExtra(Intent.EXTRA_STREAM, sentFile);
        }
        // A null list is swapped for an empty one so the extension taken from the default name can
        // still be added. A non-null list passed in is changed in place.
        if (allowedExtensions == null) allowedExtensions = new ArrayList<String>();
        Bundle data = new Bundle();
        if (defaultFilenameWithExtension != null) {
            // Uses the text before the last dot as the name and the text after it as the
            // extension. "report.txt" sends default_name "report" and adds "txt", "archive.tar.gz"
            // sends "archive.tar" and adds "gz". ".txt" adds "txt" but sends no default_name,
            // because the part before the dot is empty.
            if (defaultFilenameWithExtension.contains(".")) {
                // The lookahead matches only the dot with no later dot after it, so there are at
                // most two parts. For "report." split drops the trailing empty part, so no
                // extension is added and default_name is "report".
                String name[] = defaultFilenameWithExtension.split("\\.(?=[^.]*$)");
                Log.d("Web App Core", "sent name: " + defaultFilenameWithExtension);
                Log.d("Web App Core", "nameparts length: " + name.length);
                if (name.length > 1)
                    allowedExtensions.add(name[1]);
                if (name[0].length() > 0)
                    data.putString("default_name", name[0]);
            } else
                data.putString("default_name", defaultFilenameWithExtension);
        }
        // Joins the extensions with commas and no spaces, so ["txt", "md"] becomes "txt,md". An
        // empty list sends no allowed_types key.
        if (allowedExtensions.size() > 0) {
            String allowedTypes = "";
            for (int i = 0; i < allowedExtensions.size(); i++) {
                if (i > 0)
                    allowedTypes = allowedTypes + ",";
                allowedTypes = allowedTypes + allowedExtensions.get(i);
            }
            data.putString("allowed_types", allowedTypes);
        }
        if (themeColor != null)
            data.putString("theme_color", themeColor);
        intentStartFileManagerService.putExtras(data);
        parentActivity.startActivityForResult(intentStartFileManagerService, REQ_CODE_SAVE_AS);
    }

    /**
     * These are the request codes given to startActivityForResult. The caller compares requestCode
     * against them in onActivityResult to know which picker replied.
     */
    public static final int REQUEST_FILEBROWSER_SAVE_AS = 9411;
    public static final int REQUEST_FILEBROWSER_FOLDER = 9412;
    public static final int REQUEST_FILEBROWSER_FILE = 9413;

    /**
     * Opens PickerDialog in folder mode, and only the optional theme color is sent besides the
     * mode.
     */
    public static void launchFolderPicker(final Activity parentActivity, String themeColor) {
        int REQ_CODE_FOLDER = REQUEST_FILEBROWSER_FOLDER;
        Intent intentStartFileManagerService = new Intent();
        intentStartFileManagerService.setComponent(new ComponentName("com.bravimex.apps.filebrowser", "com.bravimex.apps.filebrowser.PickerDialog"));
        Bundle data = new Bundle();
        data.putString("picker_method", "folder");
        if (themeColor != null)
            data.putString("theme_color", themeColor);
        intentStartFileManagerService.putExtras(data);
        parentActivity.startActivityForResult(intentStartFileManagerService, REQ_CODE_FOLDER);
    }

    /**
     * Opens the same PickerDialog in file mode, filtered by the comma-joined extensions when the
     * list is non-empty. It sends this app's package name as ret_package_name.
     */
    public static void launchFilePicker(final Activity parentActivity, String themeColor, ArrayList<String> allowedExtensions) {
        int REQ_CODE_FILE = REQUEST_FILEBROWSER_FILE;
        Intent intentStartFileManagerService = new Intent();
        intentStartFileManagerService.setComponent(new ComponentName("com.bravimex.apps.filebrowser", "com.bravimex.apps.filebrowser.PickerDialog"));
        Bundle data = new Bundle();
        if (allowedExtensions != null) {
            if (allowedExtensions.size() > 0) {
                String allowedTypes = "";
                for (int i = 0; i < allowedExtensions.size(); i++) {
                    if (i > 0)
                        allowedTypes = allowedTypes + ",";
                    allowedTypes = allowedTypes + allowedExtensions.get(i);
                }
                data.putString("allowed_types", allowedTypes);
            }
        }
        data.putString("picker_method", "file");
        data.putString("ret_package_name", parentActivity.getApplicationContext().getPackageName());

        if (themeColor != null)
            data.putString("theme_color", themeColor);
        intentStartFileManagerService.putExtras(data);
        parentActivity.startActivityForResult(intentStartFileManagerService, REQ_CODE_FILE);
    }

    /**
     * Returns true when at least one activity matches the intent. MATCH_DEFAULT_ONLY limits the
     * match to activities that accept CATEGORY_DEFAULT, which startActivity requires for implicit
     * intents. context must not be null.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
