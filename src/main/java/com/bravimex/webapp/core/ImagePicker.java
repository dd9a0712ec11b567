package com.bravimex.webapp.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.bravimex.apps.library.AALSharedResHelper;
import com.bravimex.apps.library.NativeListDialog;
import com.bravimex.apps.library.NativeListItem;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Lets the user take a picture, pick one from the gallery or scan one with a scanner shared on the
 * local network, and turns the result into a bitmap.
 */
public class ImagePicker {

    // reported to onActivityResult while a network scan runs and when it ends
    public static final int RESULT_SCAN_STARTED = 1336;
    public static final int RESULT_SCAN_FINISHED = 1337;

    public static void pickImageSourceUsingNativeList(final WebAppActivity activity, final AALSharedResHelper aalsrh, final int requestCode) {
        ArrayList<NativeListItem> items = new ArrayList<>();
        items.add(new NativeListItem(android.R.drawable.ic_menu_camera, "Camera", null, "Take a new picture.", null, null, null, "camera"));
        items.add(new NativeListItem(android.R.drawable.ic_menu_gallery, "Gallery", null, "Choose a picture from your device.", null, null, null, "gallery"));

        // every scanner the shared-resource helper has found so far
        final ArrayList<AALSharedResHelper.LauncherSharedResourceScanner> scanners = new ArrayList<>();
        if (aalsrh != null) {
            ArrayList<AALSharedResHelper.LauncherSharedResource> shares = aalsrh.getFoundShares();
            for (int i = 0; i < shares.size(); i++) {
                AALSharedResHelper.LauncherSharedResource share = shares.get(i);
                ArrayList<AALSharedResHelper.LauncherSharedResourceScanner> shareScanners = share.getScanners();
                for (int j = 0; j < shareScanners.size(); j++) {
                    AALSharedResHelper.LauncherSharedResourceScanner scanner = shareScanners.get(j);
                    items.add(new NativeListItem(android.R.drawable.ic_menu_upload, scanner.getScannerName(), null, "Scan a document on " + share.getHostName() + ".", null, null, null, "scanner" + scanners.size()));
                    scanners.add(scanner);
                }
            }
        }

        String theme = activity.getSharedPreferences("prefs", 0).getString("app_theme", "#000000");
        NativeListDialog nld = NativeListDialog.newInstance("Choose Image Source", "Cancel", false, theme, false);
        nld.setList(items);
        nld.setOnDialogOptionSelectedListener(new NativeListDialog.onDialogOptionSelectedListener() {
            @Override
            public void onDialogOptionSelected(NativeListItem item) {
                if (item == null) return;
                String tag = item.getTag();
                try {
                    if (tag.contentEquals("camera")) {
                        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode);
                    } else if (tag.contentEquals("gallery")) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
                    } else if (tag.startsWith("scanner")) {
                        AALSharedResHelper.LauncherSharedResourceScanner scanner = scanners.get(Integer.parseInt(tag.substring(7)));
                        scanImage(activity, aalsrh, scanner, requestCode);
                    }
                } catch (Exception ex) {
                    Log.d("ImagePicker", "could not start " + tag + ": " + ex.getMessage());
                    Toast.makeText(activity, "Unable to open the image source", Toast.LENGTH_SHORT).show();
                }
            }
        });
        nld.show(activity.getFragmentManager(), "imagepicker");
    }

    private static void scanImage(final WebAppActivity activity, AALSharedResHelper aalsrh, AALSharedResHelper.LauncherSharedResourceScanner scanner, final int requestCode) {
        // the activity hears of the scan as if an activity had returned a result
        activity.onActivityResult(requestCode, RESULT_SCAN_STARTED, null);
        aalsrh.scanDocument(scanner, null, new AALSharedResHelper.onScanDoneListener() {
            @Override
            public void onScanDone(String base64image) {
                // the image as the server sent it ("fail" when the scan failed)
                Intent data = new Intent();
                data.putExtra("data-from-server", base64image != null ? base64image : "fail");
                activity.onActivityResult(requestCode, RESULT_SCAN_FINISHED, data);
            }
        });
    }

    // the picked (data Uri) or captured (extra "data") bitmap, null on cancel or failure
    public static Bitmap getImageFromResult(Context context, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return null;
        }
        Uri uri = intent.getData();
        if (uri != null) {
            try {
                InputStream stream = context.getContentResolver().openInputStream(uri);
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
                if (bitmap != null) {
                    return bitmap;
                }
            } catch (Exception ex) {
                Log.d("ImagePicker", "could not read " + uri + ": " + ex.getMessage());
            }
        }
        return intent.getParcelableExtra("data");
    }
}
