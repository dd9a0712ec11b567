package com.bravimex.apps.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Fetches the market's list of apps for one category (null = the latest updates) and shows it in a
 * NativeListDialog. Choosing an app opens its page in the store of the platform; a failed fetch is
 * told to the user in a toast.
 *
 * The list request follows the market's app_resources form (a = market id, p = platform,
 * c = category). The answer is a JSON array of apps, each with "name", "icon", "description",
 * "package" and optionally "developer".
 */
public class ApeCategoryHelper {

    private Activity activity;
    private String categoryText;
    private String platform;

    /**
     * Construction alone starts the fetch; the dialog appears when the answer arrives, or a toast
     * if it fails.
     */
    public ApeCategoryHelper(Activity activity, String categoryText, String platform, String marketId, boolean show) {
        this.activity = activity;
        this.categoryText = categoryText;
        this.platform = platform;

        // Market id, platform and category are URL-encoded before they go into the query.
        String url = "https://market.ape-apps.com/app_resources/get_category_list.php?a=" + Uri.encode(marketId) + "&p=" + Uri.encode(platform);
        if (categoryText != null) {
            url += "&c=" + Uri.encode(categoryText);
        }
        new FetchCategoryTask().execute(url);
    }

    // the store link prefix for the platform, the same choice ApeAppsPromotion makes
    private String getFeaturePrefix() {
        // The platform value picks the store link scheme; any value not listed here falls back to
        // the market's web page.
        if (platform.contentEquals("2")) {
            return "market://details?id=";
        }
        if (platform.contentEquals("3")) {
            return "amzn://apps/android?p=";
        }
        if (platform.contentEquals("7")) {
            return "sam://details?id=";
        }
        return "https://market.ape-apps.com/app.php?app=";
    }

    private void showList(ArrayList<NativeListItem> items) {
        String title = (categoryText == null) ? "Latest Updates" : categoryText;
        NativeListDialog nativeListDialog = NativeListDialog.newInstance(title, "Dismiss", false, "#1E88E5", false);
        nativeListDialog.setList(items);
        nativeListDialog.setOnDialogOptionSelectedListener(new NativeListDialog.onDialogOptionSelectedListener() {
            @Override
            public void onDialogOptionSelected(NativeListItem item) {
                // null when the dialog was dismissed
                if (item == null) {
                    return;
                }
                try {
                    // The item's tag holds the app's package, which is appended to the platform's
                    // store prefix.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getFeaturePrefix() + item.getTag())));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, "No app found to open the store.", Toast.LENGTH_LONG).show();
                }
            }
        });
        nativeListDialog.show(activity.getFragmentManager(), "categories");
    }

    // the list's rows, or null when the fetch failed
    private class FetchCategoryTask extends AsyncTask<String, Void, ArrayList<NativeListItem>> {
        @Override
        protected ArrayList<NativeListItem> doInBackground(String... urls) {
            try {
                // Connect and read each time out after 10 s. Any error, including a body that is
                // not a JSON array, ends up in the catch.
                JSONArray apps = new JSONArray(HttpRequest.get(urls[0]).connectTimeout(10000).readTimeout(10000).body());
                ArrayList<NativeListItem> items = new ArrayList<>();
                for (int i = 0; i < apps.length(); i++) {
                    JSONObject app = apps.getJSONObject(i);
                    // Icon and developer are null when missing; the other fields fall back to "".
                    items.add(new NativeListItem(app.optString("icon", null), app.optString("name"), app.optString("developer", null),
                            app.optString("description"), "View", "#1E88E5", null, app.optString("package")));
                }
                return items;
            } catch (Exception e) {
                Log.d("ApeCategoryHelper", "fetch failed: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<NativeListItem> items) {
            if (items == null) {
                Toast.makeText(activity, "Could not load the app list. Check your connection and try again.", Toast.LENGTH_LONG).show();
                return;
            }
            showList(items);
        }
    }
}
