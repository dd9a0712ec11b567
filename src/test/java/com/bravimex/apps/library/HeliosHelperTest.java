/*
 * Checks the save-as request the helper starts for a result. The suggested name is split at its
 * last dot into a default name and an allowed type, and a caller's type list is joined with
 * commas. The theme colour is passed on. A given file is attached as a file URI, or, when a
 * provider authority is given, as a content URI that is also put in the stream extra.
 * Robolectric's shadow activity captures the started intent for inspection.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HeliosHelperTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Each call must start exactly one activity for result, with the save-as request code and the
     * file browser's dialog class; the intent is returned for further checks.
     */
    private Intent saveAs(String name, ArrayList<String> types, File file, String provider) {
        HeliosHelper.launchSaveAsDialog(activity, name, "#112233", types, file, provider);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(HeliosHelper.REQUEST_FILEBROWSER_SAVE_AS, started.requestCode);
        assertEquals("com.bravimex.apps.filebrowser.SaveAsDialog", started.intent.getComponent().getClassName());
        return started.intent;
    }

    private void assertNameAndTypes(String name, String types, Intent sent) {
        assertEquals(name, sent.getStringExtra("default_name"));
        assertEquals(types, sent.getStringExtra("allowed_types"));
    }

    @Test
    public void splitsTheSaveAsName() {
        assertNameAndTypes("report", "txt", saveAs("report.txt", null, null, null));
        // The split is at the last dot, so archive.tar.gz gives the name archive.tar and the type
        // gz.
        assertNameAndTypes("archive.tar", "gz", saveAs("archive.tar.gz", null, null, null));
        // An empty side of the dot comes out as null rather than an empty string, and a name with
        // no dot gets no type.
        assertNameAndTypes(null, "txt", saveAs(".txt", null, null, null));
        assertNameAndTypes("report", null, saveAs("report.", null, null, null));
        assertNameAndTypes("notes", null, saveAs("notes", null, null, null));
        Intent none = saveAs(null, null, null, null);
        assertNameAndTypes(null, null, none);
        assertEquals("#112233", none.getStringExtra("theme_color"));
        // Without a file, no data URI is set.
        assertNull(none.getData());

        // the caller's list is joined and appended to in place
        ArrayList<String> types = new ArrayList<>(Arrays.asList("md", "htm"));
        // The type taken from the name is added after the caller's own, so md and htm plus
        // page.html give md,htm,html.
        assertNameAndTypes("page", "md,htm,html", saveAs("page.html", types, null, null));
        assertEquals(Arrays.asList("md", "htm", "html"), types);
    }

    @Test
    public void sendsTheFileByProviderOrPath() {
        File file = new File(activity.getCacheDir(), "x.tmp");
        // The file does not need to exist; without an authority the URI is built straight from its
        // path.
        assertEquals(Uri.fromFile(file), saveAs("x.txt", null, file, null).getData());
        // With an authority the data becomes a content URI, and the same URI goes in EXTRA_STREAM.
        Intent shared = saveAs("x.txt", null, file, "com.bravimex.webapp.core.fileprovider");
        assertEquals("content", shared.getData().getScheme());
        assertEquals(shared.getData(), shared.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
