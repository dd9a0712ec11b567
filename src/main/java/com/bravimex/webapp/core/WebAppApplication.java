/*
 * Runs once when the process starts and sets up state shared across the app. It initialises the
 * global image loader with its default settings, then builds a single promotion helper from string
 * resources and the package name, which the getter hands out.
 */
package com.bravimex.webapp.core;

import android.app.Application;

import com.bravimex.apps.library.ApeAppsPromotion;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class WebAppApplication extends Application {

    /**
     * Assigned only in onCreate and never replaced, so the getter returns null if it is called
     * before onCreate has run.
     */
    private ApeAppsPromotion aap;

    @Override
    public void onCreate() {
        super.onCreate();

        // displayImage throws until the loader is set up
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // the one promotion helper for the whole app
        aap = new ApeAppsPromotion(this, getString(R.string.app_name), getString(R.string.ape_market_id), getString(R.string.app_version),
                getPackageName(), getString(R.string.current_platform), getString(R.string.app_name_localized), getString(R.string.ape_apps_api_key),
                getString(R.string.wac_file_provider));
    }

    public ApeAppsPromotion getApeAppsPromotion() {
        return aap;
    }
}
