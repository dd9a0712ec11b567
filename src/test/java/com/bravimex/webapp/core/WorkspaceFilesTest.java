/*
 * Checks the page's file store in the app folder under the private files directory. Saves report
 * through onSaveDone, opened text is read back after onOpenFileReady, and a deleted file opens as
 * empty. The listing is ordered by modification time, and saveVar and returnVar keep named values.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class WorkspaceFilesTest extends WebAppTestBase {

    private File workspace() {
        return new File(activity.getFilesDir(), "app");
    }

    @Test
    public void savesListsOpensAndDeletesFiles() throws Exception {
        page.saveFile("a.txt", "hello", true);
        // Without a callback id the page is answered with -1.
        assertEquals("javascript:onSaveDone(-1);", lastPageCall());
        page.saveFileBytesWithCallbackid("b.bin", new byte[]{1, 2}, 7);
        assertEquals("javascript:onSaveDone(7);", lastPageCall());
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(new File(workspace(), "b.bin").toPath()));

        page.openFile("a.txt");
        assertEquals("javascript:onOpenFileReady();", lastPageCall());
        // Saved text comes back with a trailing newline: hello reads as hello\n.
        assertEquals("hello\n", page.getOpenedFile());

        page.deleteFile("a.txt");
        assertFalse(new File(workspace(), "a.txt").exists());
        page.openFile("a.txt");
        // A missing file opens as an empty string, not null.
        assertEquals("", page.getOpenedFile());

        // an empty name only answers
        page.saveFileWithCallbackid(" ", "x", true, 3);
        assertEquals("javascript:onSaveDone(3);", lastPageCall());
        assertFalse(new File(workspace(), " ").exists());
    }

    @Test
    public void listingIsNewestFirst() {
        page.saveFile("old.txt", "1", true);
        page.saveFile("new.txt", "2", true);
        // An audio folder already exists in the workspace and is listed with the files; times 1000
        // < 2000 < 3000 fix the order.
        new File(workspace(), "audio").setLastModified(1000);
        new File(workspace(), "old.txt").setLastModified(2000);
        new File(workspace(), "new.txt").setLastModified(3000);
        // Names are joined with | from the newest modification time to the oldest.
        assertEquals("new.txt|old.txt|audio", page.getFileListing());
    }

    @Test
    public void storesValues() {
        page.saveVar("level", "7");
        assertEquals("7", page.returnVar("level"));
        // An unknown key gives null.
        assertNull(page.returnVar("none"));
    }
}
