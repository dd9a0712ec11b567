/*
 * Robolectric tests of the page's image bridge: picking from the camera, the gallery or a scanner
 * shared on the LAN, saving a screenshot, and handing an image to an editor app. Each test calls a
 * page method and taps a row in the picker dialog through choose. It then feeds a fake activity
 * result back to the activity and checks the JavaScript call the page receives. startApp registers
 * the scanner host and an edit-capable activity before the app launches, and stopHost shuts the
 * host down after every test. Scanner picks call awaitScanner first because share discovery runs
 * in the background.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.bravimex.apps.library.AALSharedResHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Base64;

import sharedreshost.SharedResourceHost;

public class ImagesTest extends WebAppTestBase {

    /**
     * A data URL of a small generated PNG, used as the image given to the save and edit calls.
     */
    private static final String PNG = "data:image/png;base64," + Base64.getEncoder().encodeToString(SharedResourceHost.makePng(3, 2, 200, 0, 0));
    /**
     * Only this prefix of a returned call is compared, so the tests check that a PNG data URL
     * reached the page without fixing its exact bytes; it also holds the opening of the JavaScript
     * argument.
     */
    private static final String PNG_BACK = "('data:image/png;base64,iVBOR";
    /**
     * The LAN machine that shares the scanner, listening on its default port.
     */
    private final SharedResourceHost host = new SharedResourceHost("10.203.0.7", SharedResourceHost.DEFAULT_PORT);
    /**
     * Registered as the handler for ACTION_EDIT on images; failedPicksAndNoEditor removes it to
     * reach the no-editor path.
     */
    private final ComponentName editor = new ComponentName("photos", "photos.Edit");

    // a scanner shared on the LAN and a photo editor, both there before the app starts
    @Before
    @Override
    public void startApp() {
        // The host calls throw checked exceptions that the overriding method cannot declare, so
        // they are rethrown unchecked.
        try {
            host.addScanner("s1", "Flatbed", false, true);
            host.start();
            IntentFilter edit = new IntentFilter(Intent.ACTION_EDIT);
            edit.addCategory(Intent.CATEGORY_DEFAULT);
            edit.addDataType("image/*");
            ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            pm.addActivityIfNotPresent(editor);
            pm.addIntentFilterForActivity(editor, edit);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The app starts last, so the scanner and the editor already exist when it first looks for
        // them.
        super.startApp();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /**
     * Idles so the dialog tagged imagepicker is showing, clicks its row labelled source, and idles
     * again so the intent or scan that the choice starts is already under way; the assert fails if
     * no row has that label.
     */
    private void choose(String source) {
        idle();
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("imagepicker");
        assertTrue(DeviceTest.click(picker.getDialog().getWindow().getDecorView(), source));
        idle();
    }

    /**
     * Takes the next activity-for-result intent off the shadow's queue, so each call returns a
     * different start.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Reads the page's AALSharedResHelper from its private field by reflection and waits until the
     * first found share lists at least one scanner.
     */
    private void awaitScanner() throws Exception {
        Field f = WebAppInterface.class.getDeclaredField("aalsrh");
        f.setAccessible(true);
        AALSharedResHelper shares = (AALSharedResHelper) f.get(page);
        await(() -> !shares.getFoundShares().isEmpty() && !shares.getFoundShares().get(0).getScanners().isEmpty());
    }

    @Test
    public void pickImage() throws Exception {
        page.pickImage();
        // The first pick raises a permission prompt, and allow answers it; failedPicksAndNoEditor
        // grants the permissions up front instead.
        DeviceTest.allow(activity);
        choose("Camera");
        Intent camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries a 2x2 bitmap in the data extra; the page receives it back as a
        // PNG data URL through wacImageBack.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)));
        assertTrue(lastPageCall().startsWith("javascript:wacImageBack" + PNG_BACK));
        page.pickImage();
        choose("Gallery");
        Uri photo = Uri.parse("content://photos/1");
        // The gallery result holds only a URI, so the shadow resolver must serve bytes for it;
        // here those bytes are a 3x3 PNG.
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(SharedResourceHost.makePng(3, 3, 0, 0, 0)));
        shadowOf(activity).receiveResult(started(), Activity.RESULT_OK, new Intent().setData(photo));
        assertTrue(lastPageCall().startsWith("javascript:wacImageBack" + PNG_BACK));
        awaitScanner();
        page.pickImage();
        choose("Flatbed");
        // The scan arrives asynchronously, so awaitPageCall polls until it sees the exact base64
        // of the host's scan image.
        awaitPageCall("javascript:wacImageBackParseFirst('" + Base64.getEncoder().encodeToString(host.getScanImage()) + "');");
    }

    @Test
    public void saveAndEditImage() {
        assertTrue(page.supportsPhotoEditor());
        // With true, the save ends in a share, and the chooser wraps the real share intent in
        // EXTRA_INTENT.
        page.saveScreenFromData(PNG, true);
        DeviceTest.allow(activity);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The stream URI's path begins with five characters before the file path, and substring(5)
        // drops them.
        File saved = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().substring(5));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Pictures/Web App"), saved.getParentFile());
        assertTrue(saved.length() > 0);
        // The queue is cleared so the next peek sees only the editor's start.
        shadowOf(activity).clearNextStartedActivities();
        page.editImageFromData(PNG);
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent edit = started();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The editor hands back the URI it was given, and the page reads that file to call
        // wacEditedImageBack.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent().setData(edit.getData()));
        assertTrue(lastPageCall().startsWith("javascript:wacEditedImageBack" + PNG_BACK));
    }

    @Test
    public void failedPicksAndNoEditor() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.pickImage();
        choose("Camera");
        // A canceled camera result with no data shows a toast and sends nothing to the page.
        shadowOf(activity).receiveResult(started(), Activity.RESULT_CANCELED, null);
        assertEquals("Error capturing image, please try again", DeviceTest.toast());
        // the scanner went away before the scan
        awaitScanner();
        // The scanner was found but is gone when the scan is requested, so the page gets 'fail' as
        // its argument.
        host.clearScanners();
        page.pickImage();
        choose("Flatbed");
        awaitPageCall("javascript:wacImageBackParseFirst('fail');");
        // With no editor left, the edit request resolves to nothing and only a toast reports it.
        shadowOf(activity.getPackageManager()).removeActivity(editor);
        page.editImageFromData(PNG);
        await(() -> DeviceTest.toast().contentEquals("No Image Editor Found!  Try Installing Google Photos."));
    }
}
