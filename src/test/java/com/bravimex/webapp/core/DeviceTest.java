/*
 * Drives the page's device bridge against Robolectric's shadow services and checks the javascript
 * callbacks the page receives. It covers speech, vibration, the torch, shake detection, camera
 * permission, the clipboard and location. The package-visible helpers are shared with other tests.
 * allow grants whatever was requested last and feeds that result back to the activity. toast reads
 * the custom toast's text. click searches a view tree for a label. Permission tests call allow
 * right after the request, so the page sees a granted result before the next assertion.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class DeviceTest extends WebAppTestBase {

    // the user allows what the app asked for last
    static void allow(Activity activity) {
        // Only the latest request is answered, so an earlier request that is still pending gets no
        // result.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every requested permission
        // reads as granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // the system's permission window is gone
        shadowOf(activity).clearNextStartedActivities();
        // Runs whatever the page posted in response before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.wac_custom_toast_text)).getText().toString();
    }

    // clicks the clickable view holding the text
    static boolean click(View v, String text) {
        // contentEquals compares with any CharSequence, so spanned text matches too.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            // Climbs from the matching label to its nearest clickable ancestor, such as the row or
            // button that owns it.
            while (!v.isClickable()) {
                v = (View) v.getParent();
            }
            return v.performClick();
        }
        // Depth-first search in which the first match in child order wins; a leaf that is not a
        // group returns false.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (click(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private void shake(float x) {
        // Sends one accelerometer reading with x as given and y and z at 0, so the force comes
        // from x alone.
        shadowOf(activity.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, 0, 0}).build());
    }

    @Test
    public void device() {
        page.doTTS("Hello");
        assertEquals("Hello", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        page.vibratePhone(300);
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        page.stopVibration();
        assertTrue(shadowOf(vibrator).isCancelled());
        // 0 = until stopped
        page.vibratePhone(0);
        // A duration of 0 becomes the pattern {0,100,0} repeated from index 0, which runs until
        // stopVibration.
        assertArrayEquals(new long[]{0, 100, 0}, shadowOf(vibrator).getPattern());
        assertEquals(0, shadowOf(vibrator).getRepeat());
        // the first camera's torch
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = activity.getSystemService(CameraManager.class);
        // The flash feature alone is not enough: a camera with id "0" must also exist for the
        // torch to switch on.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        assertTrue(page.isFlashSupported());
        page.setFlash(true);
        assertTrue(page.isFlashOn() && shadowOf(cameras).getTorchMode("0"));
        page.setFlash(false);
        assertFalse(page.isFlashOn() || shadowOf(cameras).getTorchMode("0"));
        // At sensitivity 3, one reading of 40 is enough to fire the callback.
        page.setSensorActivation(true, 3);
        shake(40);
        assertEquals("javascript:sakeEventCallback();", lastPageCall());
        assertFalse(page.checkCameraPermission());
        allow(activity);
        assertEquals("javascript:gotCameraPermission();", lastPageCall());
        assertTrue(page.checkCameraPermission());
        page.copyText("Copied");
        assertEquals("Copied", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void shakeOnlyWhenOnAndStrongEnough() {
        // Records the last call before any shake, so an unchanged value later proves no callback
        // fired.
        String start = lastPageCall();
        // Listening has not been turned on in this test, so this reading is ignored.
        shake(40);
        page.setSensorActivation(true, 5);
        // At sensitivity 5 a reading of 80 falls short while 140 passes, so the needed force rises
        // above what sensitivity 3 needed.
        shake(80);
        assertEquals(start, lastPageCall());
        shake(140);
        assertEquals("javascript:sakeEventCallback();", lastPageCall());
    }

    @Test
    public void noFlashOnceTheCameraFailed() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // No camera is registered, so turning the torch on fails, and afterwards the page also
        // reports flash as unsupported.
        page.setFlash(true);
        assertFalse(page.isFlashOn() || page.isFlashSupported());
    }

    /**
     * Fixes differ only in latitude; the callbacks list latitude, longitude, altitude, bearing and
     * speed in that order.
     */
    private Location fix(double latitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(-122.25);
        l.setAltitude(10);
        l.setBearing(90);
        l.setSpeed(2);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void location() {
        LocationManager lm = activity.getSystemService(LocationManager.class);
        page.getCurrentLocation();
        allow(activity);
        // Permission is granted but there is no last known location, so the page asks the script
        // to try again.
        assertEquals("javascript:tryLocationOneMoreTime();", lastPageCall());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(45.5));
        page.getCurrentLocation();
        // Once a last known GPS fix exists, it is reported at once through recieveLocationData.
        assertEquals("javascript:recieveLocationData(45.5,-122.25,10.0,90.0,2.0);", lastPageCall());
        page.listenForLocation();
        shadowOf(lm).simulateLocation(fix(46));
        String update = "javascript:recieveIntervalLocationData(46.0,-122.25,10.0,90.0,2.0);";
        assertEquals(update, lastPageCall());
        page.stopLocationListening();
        shadowOf(lm).simulateLocation(fix(47));
        // After stopLocationListening, the newer fix leaves the last call unchanged.
        assertEquals(update, lastPageCall());
    }

    @Test
    public void locationUpdatesPauseWithTheApp() {
        LocationManager lm = activity.getSystemService(LocationManager.class);
        page.listenForLocation();
        allow(activity);
        // While paused, updates stop; after resume they flow again, so only the second fix reaches
        // the page.
        controller.pause();
        shadowOf(lm).simulateLocation(fix(46));
        assertFalse(lastPageCall().contains("46.0"));
        controller.resume();
        shadowOf(lm).simulateLocation(fix(47));
        assertEquals("javascript:recieveIntervalLocationData(47.0,-122.25,10.0,90.0,2.0);", lastPageCall());
    }
}
