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
 * c = category). The answer is a JSON array of apps, or an object holding it under "apps", each
 * app with "name", "icon", "description", "package" and optionally "developer".
 */
public class ApeCategoryHelper {

    private static final String MARKET_RESOURCES = "https://market.ape-apps.com/app_resources/";

    private Activity activity;
    private String categoryText;
    private String platform;
    private String marketId;
    private boolean show;
    private ArrayList<NativeListItem> categoryItems = null;

    public ApeCategoryHelper(Activity activity, String categoryText, String platform, String marketId, boolean show) {
        this.activity = activity;
        this.categoryText = categoryText;
        this.platform = (platform == null) ? "1" : platform;
        this.marketId = marketId;
        this.show = show;

        new FetchCategoryTask().execute(buildListUrl());
    }

    private String buildListUrl() {
        String url = MARKET_RESOURCES + "get_category_list.php?a=" + Uri.encode(marketId) + "&p=" + Uri.encode(platform);
        if (categoryText != null) {
            url += "&c=" + Uri.encode(categoryText);
        }
        return url;
    }

    // the store link prefix for the platform, the same choice ApeAppsPromotion makes
    private static String getFeaturePrefix(String platform) {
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

    // null when the answer holds no usable list
    private static ArrayList<NativeListItem> parseList(String body) {
        try {
            JSONArray apps;
            String trimmed = body.trim();
            if (trimmed.startsWith("[")) {
                apps = new JSONArray(trimmed);
            } else {
                apps = new JSONObject(trimmed).getJSONArray("apps");
            }

            ArrayList<NativeListItem> list = new ArrayList<>();
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                String packageName = app.optString("package", "");
                if (packageName.length() == 0) {
                    continue;
                }
                String developer = app.optString("developer", "");
                list.add(new NativeListItem(app.optString("icon", null), app.optString("name", packageName),
                        (developer.length() == 0) ? null : developer, app.optString("description", ""),
                        "View", "#1E88E5", null, packageName));
            }
            return list.isEmpty() ? null : list;
        } catch (Exception e) {
            Log.d("ApeCategoryHelper", "bad list: " + e.getMessage());
            return null;
        }
    }

    private void showList() {
        if (activity.isFinishing()) {
            return;
        }
        String title = (categoryText == null) ? "Latest Updates" : categoryText;
        NativeListDialog nativeListDialog = NativeListDialog.newInstance(title, "Dismiss", false, "#1E88E5", false);
        nativeListDialog.setList(categoryItems);
        nativeListDialog.setOnDialogOptionSelectedListener(new NativeListDialog.onDialogOptionSelectedListener() {
            @Override
            public void onDialogOptionSelected(NativeListItem item) {
                // null when the dialog was dismissed
                if (item == null || item.getTag() == null) {
                    return;
                }
                openApp(item.getTag());
            }
        });
        try {
            nativeListDialog.show(activity.getFragmentManager(), "categories");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openApp(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getFeaturePrefix(platform) + packageName));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No app found to open the store.", Toast.LENGTH_LONG).show();
        }
    }

    private class FetchCategoryTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            try {
                HttpRequest request = HttpRequest.get(urls[0]).connectTimeout(10000).readTimeout(10000);
                if (!request.ok()) {
                    Log.d("ApeCategoryHelper", "HTTP " + request.code() + " from " + urls[0]);
                    return null;
                }
                return request.body();
            } catch (Exception e) {
                Log.d("ApeCategoryHelper", "fetch failed: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            categoryItems = (result == null) ? null : parseList(result);

            if (categoryItems == null) {
                if (show && !activity.isFinishing()) {
                    Toast.makeText(activity, "Could not load the app list. Check your connection and try again.", Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (show) {
                showList();
            }
        }
    }
}
