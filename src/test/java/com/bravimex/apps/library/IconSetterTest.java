/*
 * Checks the lookup from icon name to drawable id: known names, names that map to drawables with
 * other names (folder to the open icon, refresh to random), and the star returned for null, wrong
 * case, a trailing space or an unknown name. It runs under plain JUnit with no Android runner,
 * because it only compares generated resource ids.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IconSetterTest {

    @Test
    public void mapsNamesAliasesAndDefault() {
        assertEquals(R.drawable.nav_save, IconSetter.GetIconResource("save"));
        assertEquals(R.drawable.winiconallapps, IconSetter.GetIconResource("allapps"));
        assertEquals(R.drawable.ic_video_black_48dp, IconSetter.GetIconResource("video"));
        assertEquals(R.drawable.nav_open, IconSetter.GetIconResource("folder"));
        assertEquals(R.drawable.nav_clear, IconSetter.GetIconResource("cancel"));
        assertEquals(R.drawable.nav_rename, IconSetter.GetIconResource("edit"));
        assertEquals(R.drawable.nav_highlight, IconSetter.GetIconResource("color"));
        assertEquals(R.drawable.nav_random, IconSetter.GetIconResource("refresh"));
        assertEquals(R.drawable.nav_emoji, IconSetter.GetIconResource("emoji"));
        assertEquals(R.drawable.nav_emoji2, IconSetter.GetIconResource("emoji2"));
        // exact, case-sensitive names; anything else is the star
        assertEquals(R.drawable.nav_star, IconSetter.GetIconResource(null));
        assertEquals(R.drawable.nav_star, IconSetter.GetIconResource("Save"));
        assertEquals(R.drawable.nav_star, IconSetter.GetIconResource("save "));
        assertEquals(R.drawable.nav_star, IconSetter.GetIconResource("nothing"));
    }
}
