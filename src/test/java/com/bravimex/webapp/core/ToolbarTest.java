/*
 * Drives the toolbar and splash through the page interface. Items added from JavaScript become
 * options-menu entries, and clicking one calls wacToolbarItemSelected with the item's escaped id.
 * Resetting empties the menu, the home button shows the navbar holder, and setTitle sets the
 * action bar title. The splash image hides the action bar until it is cleared.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

/** Job 9: toolbar and splash. */
public class ToolbarTest extends WebAppTestBase {

    @Test
    public void toolbarAndSplash() {
        assertTrue(page.getUsesToolbar());
        assertTrue(page.getHidesMenu());
        assertTrue(page.getAllowInlineMenu());
        page.addToolbarItem("Save", "save", "save", true);
        page.addToolbarItem("Open", "it's", "open", false);
        page.toggleToolbar();
        idle();
        assertEquals("Open", shadowOf(activity).getOptionsMenu().getItem(1).getTitle().toString());
        // Menu item id 1 belongs to Open, the second item added.
        assertTrue(shadowOf(activity).clickMenuItem(1));
        // The id it's comes back with its quote escaped as \' inside the JavaScript string.
        assertEquals("javascript:wacToolbarItemSelected('it\\'s');", lastPageCall());
        page.resetToolbar();
        idle();
        assertEquals(0, shadowOf(activity).getOptionsMenu().size());
        // With an empty menu, home is what brings the navbar holder up.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flNavbarHolder).getVisibility());

        page.setTitle("Docs");
        idle();
        assertEquals("Docs", activity.getActionBar().getTitle());

        page.showSplash("splash.png");
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivSplash).getVisibility());
        // The splash takes the whole screen, hiding the action bar until clearSplash.
        assertFalse(activity.getActionBar().isShowing());
        page.clearSplash();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.ivSplash).getVisibility());
        assertTrue(activity.getActionBar().isShowing());
    }
}
