/*
 * Boots WebAppActivity under Robolectric as a launcher would and reports what came up. It prints
 * the activity, the URL the main WebView loaded, the registered Android interface and an indented
 * tree of the visible views. It then draws the decor view into a bitmap and saves it as
 * target/screenshot.png; native graphics mode makes the drawing produce real pixels.
 */
package com.bravimex.webapp.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** The program's start (not a test): bash scripts/sandbox.sh start */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWebApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WebAppActivity activity = Robolectric.buildActivity(WebAppActivity.class, launcher).setup().get();
        // setup() runs the lifecycle through resume; idling then runs the work posted meanwhile
        // before anything is inspected.
        ShadowLooper.idleMainLooper();

        WebView webView = activity.findViewById(R.id.wvMain);
        System.out.println("Activity: " + activity.getClass().getName() + " titled \"" + activity.getTitle() + "\"");
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Interface \"Android\": " + shadowOf(webView).getJavascriptInterface("Android"));
        printViews(activity.getWindow().getDecorView(), "");

        View root = activity.getWindow().getDecorView();
        // Size comes from the laid-out decor view; Bitmap.createBitmap throws if either side is
        // zero.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // Relative to the working directory; FileOutputStream throws if target does not exist.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Quality 100 is ignored for PNG, which is lossless.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printViews(View view, String indent) {
        // Invisible and gone views are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Only ids above 0x7f000000, the range of the app's own resources, are looked up by name;
        // framework and generated ids print without one.
        String id = view.getId() != View.NO_ID && view.getId() > 0x7f000000 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
