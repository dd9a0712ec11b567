/*
 * Tests the side navbar list and the About dialog. labels joins the text of every row with '|' so
 * the whole order can be compared at once. choose finds a row by its tag, clicks it and idles so
 * that any dialog, toast or intent it causes is in place. navbarItemsGoWhereTheyBelong runs one
 * menu through a page item, share, sponsor, a premium purchase, the categories entry and clearing;
 * aboutListOpensItsLinks follows one link from the About dialog.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.bravimex.apps.library.NavbarItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 (navbar) and 28 (About list). */
public class NavbarTest extends WebAppTestBase {

    ListView list() {
        return activity.findViewById(R.id.lv_items);
    }

    /**
     * For rows Home and Share App, this gives "Home|Share App|".
     */
    String labels() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list().getCount(); i++) {
            sb.append(((NavbarItem) list().getItemAtPosition(i)).getText()).append('|');
        }
        return sb.toString();
    }

    // taps the row with this tag
    void choose(String tag) {
        for (int i = 0; i < list().getCount(); i++) {
            if (tag.contentEquals(((NavbarItem) list().getItemAtPosition(i)).getTag())) {
                // Builds the row's view from the adapter so the click carries that view together
                // with position i and id i.
                list().performItemClick(list().getAdapter().getView(i, null, list()), i, i);
                idle();
                return;
            }
        }
        // Reached only when no row carries the tag.
        fail("no " + tag);
    }

    @Test
    public void navbarItemsGoWhereTheyBelong() {
        View holder = activity.findViewById(R.id.flNavbarHolder);
        page.addNavbarItem("Home", "home", null, "home");
        page.setPremiumText("Go Pro");
        page.setCategoryText("Puzzle Games", null);
        page.toggleMenu();
        idle();
        // Page items come first, then the fixed entries, then the category text and the premium
        // text the page set.
        assertEquals("Home|Share App|Sponsor|About Web App|Puzzle Games|Go Pro|", labels());
        assertEquals(View.VISIBLE, holder.getVisibility());
        choose("home");
        assertEquals("javascript:wacNavbarItemSelected('home');", lastPageCall());
        // Picking a page item sends its tag to the page and hides the navbar holder.
        assertEquals(View.GONE, holder.getVisibility());

        choose("shareapp");
        // Share goes through a chooser; the wrapped intent's text is the page's share URL.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(page.getShareUrl(), share.getStringExtra(Intent.EXTRA_TEXT));

        choose("sponsor");
        assertEquals("No Messages", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Makes billing report a purchase of the app's premium sku; the finally resets it so no
        // later test starts paid.
        BillingClient.recordPurchaseForTest(activity.getString(R.string.gplay_premium_sku));
        try {
            choose("premium");
        } finally {
            BillingClient.recordPurchaseForTest(null);
        }
        assertEquals("Thank you for your support!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.rlAdContainer).getVisibility());
        // premium now: the premium entry gives way to a donation
        assertEquals("Home|Share App|Sponsor|About Web App|Puzzle Games|Make a Donation|", labels());

        choose("categoriesmenu");
        // Loading the app list happens in the background, and here it fails and a toast reports
        // it, so the test waits.
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("Could not load the app list"));

        page.clearNavbar();
        idle();
        // clearNavbar removes only the items the page added; the fixed entries stay.
        assertEquals("Share App|Sponsor|About Web App|Puzzle Games|Make a Donation|", labels());
    }

    @Test
    public void aboutListOpensItsLinks() {
        choose("aboutapp");
        // Tapping the labelled row in the About dialog opens its link as a VIEW intent.
        DialogsTest.tap(ShadowDialog.getLatestDialog(), "Watch Sample Studio").performClick();
        idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.youtube.com/user/samplestudio", view.getDataString());
    }
}
