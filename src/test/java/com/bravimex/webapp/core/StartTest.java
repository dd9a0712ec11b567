/*
 * Checks what a launcher start sets up: the bundled index page in the WebView, the navbar
 * fragment, the action bar and one ad view. It also checks that callbacks and lifecycle events
 * reach the page interface. Permission and activity results turn into JavaScript calls chosen by
 * request code, a resume registers one sensor listener, and the full shutdown removes it and
 * clears the app_is_running flag the page set.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.view.ViewGroup;

import com.bravimex.apps.library.NavbarFragment;

import org.junit.Test;

public class StartTest extends WebAppTestBase {

    @Test
    public void startsWithPageAndPassesLifecycleOn() {
        assertEquals("file:///android_asset/html5/app/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(page);
        assertTrue(((NavbarFragment) activity.getFragmentManager().findFragmentById(R.id.navbar)).isAdded());
        assertTrue(activity.getActionBar().isShowing());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.rlAdContainer)).getChildCount());

        // permission and activity results reach the interface
        activity.onRequestPermissionsResult(155, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("javascript:gotCameraPermission();", lastPageCall());
        // Request code 9412 cancelled maps to workspaceChangeCallback(false).
        activity.onActivityResult(9412, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:workspaceChangeCallback(false);", lastPageCall());

        // the page marks the app running; pause and destroy clear it
        page.aleartAppIsRunning();
        assertTrue(activity.getSharedPreferences("prefs", 0).getBoolean("app_is_running", false));
        controller.pause();
        assertFalse(activity.getDidResume());
        controller.resume();
        assertTrue(activity.getDidResume());
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // One listener after resume; the shutdown below must leave none.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        // Reading with default true proves the key was written as false, not merely absent.
        assertFalse(activity.getSharedPreferences("prefs", 0).getBoolean("app_is_running", true));
    }
}
