/*
 * Checks that page.setRingtone saves a sound, records it in a media store and makes it the default
 * ringtone, or the notification sound on a device with no phone. A small ContentProvider
 * registered under the media authority before each test accepts every insert and answers with id
 * 7. The tests read back the ContentValues of the first insert that Robolectric's resolver
 * recorded. The second test makes write-settings access fail first, so the app must go through the
 * system settings screen and carry on when the activity result arrives.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;

public class RingtoneTest extends WebAppTestBase {

    // the media store of the devices the code was written for: it takes the file's path (_data)
    public static class LegacyMediaStore extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // query returns null, so any lookup of an existing entry finds nothing.
            return null;
        }

        public String getType(Uri u) {
            return "audio/mpeg";
        }

        public Uri insert(Uri u, ContentValues v) {
            // Every insert gets id 7 appended to the inserted uri; insertedAs rebuilds that same
            // uri to compare with the default sound setting.
            return ContentUris.withAppendedId(u, 7);
        }

        public int delete(Uri u, String s, String[] a) {
            return 0;
        }

        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void mediaStore() {
        // media is the authority MediaStore uris use, so the app's inserts reach this provider.
        ShadowContentResolver.registerProviderInternal("media", new LegacyMediaStore());
    }

    private ContentValues inserted() {
        // get(0) throws if the app inserted nothing.
        return shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
    }

    private Uri insertedAs() {
        return ContentUris.withAppendedId(shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri(), 7);
    }

    @Test
    public void setRingtone() {
        page.setRingtone("beep");
        DeviceTest.allow(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Ringtone Set!", DeviceTest.toast());
        assertEquals("Web App", inserted().getAsString(MediaStore.Audio.Media.ARTIST));
        assertEquals("beep", inserted().getAsString(MediaStore.MediaColumns.TITLE));
        // The sound written for beep is 1668 bytes at the path stored in DATA.
        assertEquals(1668, new File(inserted().getAsString(MediaStore.MediaColumns.DATA)).length());
        assertEquals(insertedAs(), RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void settingsPermissionFirstAndNotificationWithoutPhone() {
        AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
        // MODE_ERRORED for WRITE_SETTINGS leaves the app unable to change system settings, so it
        // must open the manage-write-settings screen first.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        // With no phone the sound becomes the notification sound instead of the ringtone, as the
        // assertions below show.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.setRingtone("beep");
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Access is allowed before the result arrives; even with result code 0, which is
        // RESULT_CANCELED, the app goes on and sets the sound.
        shadowOf(activity).receiveResult(settings, 0, null);
        assertEquals("Notification Set!", DeviceTest.toast());
        assertEquals(insertedAs(), RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }
}
