/*
 * Signs in to Facebook through the page, then checks what the page reads afterwards and where
 * shares go. FacebookSession offers a test sign-in and a record of shared items. signOut resets
 * both after each test so one test's account does not carry into the next. Before sign-in a share
 * falls back to the system chooser; after it, text and a saved screenshot go to the session
 * instead.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import services.FacebookSession;

/** Job 24: Facebook sign-in, what the page reads of it, sharing through it, and CloudHelper told of the account. */
public class FacebookTest extends WebAppTestBase {

    @After
    public void signOut() {
        FacebookSession.signInForTest(null, null, null);
        FacebookSession.getShared().clear();
    }

    @Test
    public void signInAndSharing() {
        page.requestFacebookLogin();
        idle();
        // No test account is set yet, so sign-in fails with a toast and the page stays signed out.
        assertEquals("Unable to sign in to Facebook", ShadowToast.getTextOfLatestToast());
        assertFalse(page.getFacebookLogged());
        page.nativeShare("hello");
        idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        FacebookSession.signInForTest("42", "Fay", "tok");
        page.requestFacebookLogin();
        // Waiting for the CloudHelper log line shows the account was handed on before the getters
        // are read.
        await(() -> ShadowLog.getLogsForTag("CloudHelper").stream().anyMatch(l -> l.msg.equals("requesting getlisting")));
        assertTrue(page.getFacebookLogged());
        assertEquals("42", page.getFacebookLoggedId());
        assertEquals("Fay", page.getFacebookLoggedName());
        assertEquals("tok", page.getFacebookAccessToken());

        page.nativeShare("hi");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // A 2x3 PNG is sent as a data URL. With the flag true, the saved image joins the shared
        // items and is recorded by its size.
        page.saveScreenFromData("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), true);
        await(() -> FacebookSession.getShared().size() == 2);
        assertEquals(Arrays.asList("hi", "picture 2x3"), FacebookSession.getShared());
        // Both shares went to the session, so no chooser was started this time.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
