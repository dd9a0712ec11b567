/*
 * Checks file dialogs that depend on an outside file manager app. Without it the page shows a
 * prompt that links to the app's market page. With the picker and save-as screens registered, the
 * test moves the workspace, exports a file and imports files. Each step is answered by feeding a
 * result back to the activity. heliosAnswers takes the next activity started for a result, checks
 * which screen it was, and delivers the chosen uri. Import ids carry on within a test: the export
 * becomes id 1 and the later content import becomes id 2.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class FileManagerTest extends WebAppTestBase {

    /**
     * Package name of the file manager; installHelios registers its PickerDialog and SaveAsDialog
     * screens.
     */
    private static final String HELIOS = "com.bravimex.apps.filebrowser";

    private void installHelios() {
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName(HELIOS, HELIOS + ".PickerDialog"));
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName(HELIOS, HELIOS + ".SaveAsDialog"));
    }

    // Helios answers the screen it was opened on with the given uri
    private Intent heliosAnswers(String screen, Uri uri) {
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(HELIOS + "." + screen, opened.intent.getComponent().getClassName());
        // The result goes through the activity's result path, and idle lets the page finish before
        // the callback is checked.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        return opened.intent;
    }

    private Uri shared(File f, String content) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes());
        // Returns a content uri through the app's FileProvider, the kind of uri a real picker
        // returns.
        return FileProvider.getUriForFile(activity, activity.getString(R.string.wac_file_provider), f);
    }

    @Test
    public void withoutHeliosNags() {
        // With false the check stays silent and no dialog appears.
        assertFalse(page.fileDialogsSupported(false));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(page.fileDialogsSupported(true));
        page.exportFile("a.txt", "x");
        AlertDialog nag = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Helios File Manager", shadowOf(nag).getTitle());
        assertTrue(shadowOf(nag).getMessage().toString().contains("Export File"));
        // The positive button opens the file manager's market page in a browser intent.
        nag.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://market.filebrowser-vendor.example/helios-file-manager.html",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void movesWorkspaceExportsAndImportsThroughHelios() throws Exception {
        installHelios();
        assertTrue(page.fileDialogsSupported(true));

        File moved = new File(activity.getCacheDir(), "moved");
        page.moveWorkspace();
        heliosAnswers("PickerDialog", Uri.fromFile(moved));
        // The picked folder becomes the workspace, so the later saveFile writes inside it.
        assertEquals("javascript:workspaceChangeCallback(true);", lastPageCall());
        page.saveFile("a.txt", "x", true);
        assertTrue(new File(moved, "a.txt").exists());

        page.exportFile("report.txt", "data");
        Uri target = shared(new File(activity.getCacheDir(), "docs/report.txt"), "");
        Intent saveAs = heliosAnswers("SaveAsDialog", target);
        // The suggested name and the allowed type are split from "report.txt".
        assertEquals("report", saveAs.getStringExtra("default_name"));
        assertEquals("txt", saveAs.getStringExtra("allowed_types"));
        // The export data is written as tmpexport.tmp in the workspace.
        assertEquals("data", new String(Files.readAllBytes(new File(moved, "tmpexport.tmp").toPath())));
        assertEquals("javascript:notifySaveAsDone(1);", lastPageCall());
        assertEquals("report.txt", page.getImportName(1));
        page.saveImportFileData("edited", 1);
        assertEquals("javascript:notifySaveImportDataDone(1);", lastPageCall());
        assertEquals("edited", new String(Files.readAllBytes(new File(activity.getCacheDir(), "docs/report.txt").toPath())));
        // Id 9 was never issued, so the save reports false instead of an id.
        page.saveImportFileData("edited", 9);
        assertEquals("javascript:notifySaveImportDataDone(false);", lastPageCall());

        page.importFile("txt");
        Intent picker = heliosAnswers("PickerDialog", shared(new File(activity.getCacheDir(), "in.txt"), "it's"));
        assertEquals("txt", picker.getStringExtra("allowed_types"));
        assertEquals("javascript:notifyImportReady(2);", lastPageCall());
        assertEquals("in.txt", page.getImportName(2));
        // The imported content comes back with a trailing newline added.
        assertEquals("it's\n", page.getImportContent(2));

        // a plain file comes back as it is under id 0, given the asked extension
        page.importFile("txt");
        // A file uri gets no numbered id and is reported under 0.
        heliosAnswers("PickerDialog", Uri.fromFile(new File(moved, "a.txt")));
        assertEquals("javascript:notifyImportReady(0);", lastPageCall());
        assertEquals("a.txt", page.getImportName(0));
        File md = new File(moved, "b.md");
        Files.write(md.toPath(), "a'b\\".getBytes());
        page.importFile("txt");
        heliosAnswers("PickerDialog", Uri.fromFile(md));
        // The requested extension is appended when the name lacks it, so b.md becomes b.md.txt.
        // The content keeps its quote and backslash unescaped and gains a trailing newline.
        assertEquals("b.md.txt", page.getImportName(0));
        assertEquals("a'b\\\n", page.getImportContent(0));
    }
}
