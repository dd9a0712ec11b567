package com.bravimex.webapp.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Starts WebAppActivity as the launcher does and plays the page's part through the registered "Android" object. */
@RunWith(RobolectricTestRunner.class)
public abstract class WebAppTestBase {

    /**
     * Set afresh by every start call.
     */
    protected ActivityController<WebAppActivity> controller;
    protected WebAppActivity activity;
    protected WebView webView;
    protected WebAppInterface page;

    @Before
    public void startApp() {
        // The launcher intent, as a device starts the app; PrintingTest overrides this to start
        // later.
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected void start(Intent intent) {
        controller = Robolectric.buildActivity(WebAppActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.wvMain);
        // The object the page calls as "Android"; tests call its methods directly in the page's
        // place.
        page = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        // Runs work the activity posted while starting.
        idle();
    }

    protected void idle() {
        // Runs only tasks already due on the main looper; background threads are not waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background work finishes on its own threads). */
    protected void await(BooleanSupplier condition) {
        // Gives up after 10 s, checking every 20 ms and idling first so callbacks posted from
        // background work run.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What the interface last handed back to the page. */
    protected String lastPageCall() {
        idle();
        // The interface answers the page by loading javascript: URLs, so the last loaded URL is
        // its last call.
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Waits until the page received the given call. */
    protected void awaitPageCall(String expected) {
        // Needs an exact match.
        await(() -> expected.equals(shadowOf(webView).getLastLoadedUrl()));
    }
}
