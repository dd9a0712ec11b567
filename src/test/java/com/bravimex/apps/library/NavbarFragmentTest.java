/*
 * Checks how the navigation fragment in the shared test activity builds its list. Primary commands
 * come first, supplemental commands follow, and then the fixed rows. Category and premium texts
 * rewrite fixed rows in place. initNavbar, together with the visibility setters and the
 * promotion's platform, decides which fixed rows remain.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.*;

import android.widget.ListView;

import com.bravimex.webapp.core.WebAppTestBase;

import org.junit.Test;

/** NavbarFragment's list building. */
public class NavbarFragmentTest extends WebAppTestBase {

    NavbarFragment nav;

    // the tags in order, "-" before a divider
    String rows() {
        // Reads the items back through the ListView adapter, so the string reflects what is shown.
        // A divider is marked on the row that carries the flag, the first row after the primary
        // commands.
        ListView lv = nav.getView().findViewById(R.id.lv_items);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getCount(); i++) {
            NavbarItem n = (NavbarItem) lv.getItemAtPosition(i);
            sb.append(n.getIsDivider() ? "-" : "").append(n.getTag()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void dividersAndCategoryText() {
        nav = activity.getNavbar();
        assertEquals("shareapp sponsor aboutapp categoriesmenu premium", rows());
        nav.addPrimaryCommand(new NavbarItem("A", "home", null, "a"));
        assertEquals("a -shareapp sponsor aboutapp categoriesmenu premium", rows());
        nav.addSupplementalCommand(new NavbarItem("S", "home", null, "s"));
        nav.addSupplementalCommand(new NavbarItem("T", "home", null, "t"));
        // Supplemental commands take the divider: it moves from shareapp to s, the first row after
        // the primary command.
        assertEquals("a -s t shareapp sponsor aboutapp categoriesmenu premium", rows());

        ListView lv = nav.getView().findViewById(R.id.lv_items);
        nav.setCategoryText(" Games ", "allapps");
        // Position 6 is the categories row: a, s, t, shareapp, sponsor and aboutapp come before
        // it, with premium at 7.
        NavbarItem cat = (NavbarItem) lv.getItemAtPosition(6);
        // The text is trimmed and the icon is looked up by name; unlike IconSetter's star default,
        // the unknown name abc gives am here.
        assertEquals("Games", cat.getText());
        assertEquals(R.drawable.winiconallapps, cat.getDrawable());
        nav.setCategoryText("Puzzles", "abc");
        assertEquals(R.drawable.am, ((NavbarItem) lv.getItemAtPosition(6)).getDrawable());
        nav.setCategoryText("Game", "home");
        assertEquals("Game", ((NavbarItem) lv.getItemAtPosition(6)).getText());
        assertEquals(R.drawable.baseline_home_black_48dp, ((NavbarItem) lv.getItemAtPosition(6)).getDrawable());
        // Game with home kept its own text, but Art with allapps shows Latest Updates instead.
        nav.setCategoryText("Art", "allapps");
        assertEquals("Latest Updates", ((NavbarItem) lv.getItemAtPosition(6)).getText());

        nav.setPremiumText("Pro");
        nav.setPremiumText("");
        // An empty premium text brings back the default label rather than a blank row.
        assertEquals("Remove Advertising", ((NavbarItem) lv.getItemAtPosition(7)).getText());
    }

    @Test
    public void tvPremiumAndDonation() {
        // hidden before it is set up: initNavbar builds the list later
        new NavbarFragment().setPremiumVisibility(false);
        nav = activity.getNavbar();
        ApeAppsPromotion aap = new ApeAppsPromotion(activity, "Web App", "0", "1.0", "x.y", "1", "Web App", "0", "");
        // After this call with both flags true, hiding premium leaves only the sponsor and
        // aboutapp rows.
        nav.initNavbar(true, null, aap, true);
        nav.setPremiumVisibility(false);
        assertEquals("sponsor aboutapp", rows());
        nav.initNavbar(false, null, aap, false);
        // The sponsor row stays hidden by hand after the rebuild, and a donation row now ends the
        // list.
        nav.setSponsorVisibility(false);
        assertEquals("shareapp aboutapp categoriesmenu donation", rows());
        // Overriding getPlatform to return 2 is the only change, and the donation row disappears,
        // so the platform decides that row.
        ApeAppsPromotion play = new ApeAppsPromotion(activity, "Web App", "0", "1.0", "x.y", "1", "Web App", "0", "") {
            @Override
            public String getPlatform() {
                return "2";
            }
        };
        nav.initNavbar(false, null, play, false);
        assertEquals("shareapp aboutapp categoriesmenu", rows());
    }
}
