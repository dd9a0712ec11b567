/*
 * Follows the launch file through one lifecycle: at first there is none and the name is empty. A
 * VIEW intent for a file in the cache then makes the page report that file's name and text. A save
 * overwrites the file, and clearing removes the intent's data so later reads return empty.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LaunchFileTest extends WebAppTestBase {

    @Test
    public void opensSavesAndClearsTheLaunchFile() throws Exception {
        assertFalse(page.doesLaunchFileExist());
        assertEquals("", page.getLaunchFileName());

        File doc = new File(activity.getCacheDir(), "notes.txt");
        Files.write(doc.toPath(), "first draft".getBytes());
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(doc)));
        assertTrue(page.doesLaunchFileExist());
        assertEquals("notes.txt", page.getLaunchFileName());
        // openLaunchFile returns the text with a trailing newline although the file has none,
        // while saveLaunchFile writes exactly what it is given.
        assertEquals("first draft\n", page.openLaunchFile());

        page.saveLaunchFile("new");
        assertEquals("new", new String(Files.readAllBytes(doc.toPath())));

        page.clearOutLaunchFile();
        assertFalse(page.doesLaunchFileExist());
        assertNull(activity.getIntent().getData());
        assertEquals("", page.openLaunchFile());
    }
}
