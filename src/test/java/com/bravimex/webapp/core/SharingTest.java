/*
 * Checks sharing from the page. nativeShare and sendFile both start a chooser around an
 * ACTION_SEND intent, with text in EXTRA_TEXT and files as a content uri that grants read access.
 * createShortcut broadcasts an install-shortcut intent whose inner intent carries the page's
 * parameter back on the next start.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.Scanner;

import org.junit.Test;

public class SharingTest extends WebAppTestBase {

    /**
     * Each call consumes the next started activity, so it must be matched to exactly one share;
     * the chooser wraps the real intent in EXTRA_INTENT.
     */
    private Intent sharedIntent() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharesTextAndFiles() throws Exception {
        page.nativeShare("look at this");
        idle();
        Intent send = sharedIntent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("look at this", send.getStringExtra(Intent.EXTRA_TEXT));

        // Saving first puts list.txt in the workspace so sendFile finds it.
        page.saveFile("list.txt", "x", true);
        page.sendFile("list.txt");
        send = sharedIntent();
        // another app reads the file through our provider
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver goes through the app's provider, proving the uri
        // resolves to the saved text.
        assertEquals("x", new Scanner(activity.getContentResolver().openInputStream(stream)).next());
        assertEquals("list.txt", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // A missing file alerts the page and starts no chooser, hence the null next activity.
        page.sendFile("missing.txt");
        assertTrue(lastPageCall().startsWith("javascript:showAlert(\"Unable to share this file!"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shortcutHandsItsParameterBack() {
        page.createShortcut("Level 3", "level=3", "none.png");
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent add = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", add.getAction());
        assertEquals("Level 3", add.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(add.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));

        // Starting with the shortcut's inner intent does what the launcher would; the page then
        // reads level=3 back.
        start(add.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
        assertEquals("level=3", page.getExternalParameter());
    }
}
