/*
 * Maps a short string key to a drawable resource id, falling back to the star icon for null or
 * unknown keys. A single static method runs a flat chain of independent if checks with no else, so
 * every check is tested on each call. If a key were listed twice, the later check would win. Keys
 * are compared with contentEquals, which is exact and case-sensitive, so "Home" or " home" returns
 * the star. A few keys share an icon: "open" and "folder", "clear" and "cancel", "rename" and
 * "edit", and "highlight" and "color".
 */
package com.bravimex.apps.library;

public class IconSetter {
    /**
     * Returns an R.drawable id from this module's resources. A key with no match, null included,
     * returns the default set before any comparison.
     */
    public static final int GetIconResource(String FAName) {
        // This is the default icon for null, empty or unrecognised keys, since each later check
        // overwrites it only on an exact match.
        int icon = R.drawable.nav_star;
        // Each check repeats the null test itself, so a null key skips every comparison instead of
        // throwing from contentEquals.
        if (FAName != null && FAName.contentEquals("allapps")){
            icon = R.drawable.winiconallapps;}
        if (FAName != null && FAName.contentEquals("viewall")){
            icon = R.drawable.winiconviewall;}
        if (FAName != null && FAName.contentEquals("filter")){
            icon = R.drawable.winiconfilter;}
        if (FAName != null && FAName.contentEquals("threedotshoriz")){
            icon = R.drawable.threedotshoriz;}
        if (FAName != null && FAName.contentEquals("calendar")){
            icon = R.drawable.winicon_calendar;}
        if (FAName != null && FAName.contentEquals("system")){
            icon = R.drawable.winicon_system;}
        // Matching is on the whole string, so "yescheck" and "nocheck" cannot collide with each
        // other or with any shorter key.
        if (FAName != null && FAName.contentEquals("yescheck")){
            icon = R.drawable.check_yes;}
        if (FAName != null && FAName.contentEquals("nocheck")){
            icon = R.drawable.check_no;}
        if (FAName != null && FAName.contentEquals("font")){
            icon = R.drawable.winicon_font;}
        // From here to "print", the keys map onto the 48dp black baseline icons. Key and icon
        // names differ in places: "record" gives fiber_manual_record and "unlock" gives
        // no_encryption.
        if (FAName != null && FAName.contentEquals("record")){
            icon = R.drawable.baseline_fiber_manual_record_black_48dp;}
        // "location" and "nolocation" are separate exact keys, so "nolocation" never satisfies the
        // "location" test.
        if (FAName != null && FAName.contentEquals("location")){
            icon = R.drawable.baseline_location_on_black_48dp;}
        if (FAName != null && FAName.contentEquals("nolocation")){
            icon = R.drawable.baseline_location_off_black_48dp;}
        if (FAName != null && FAName.contentEquals("movie")){
            icon = R.drawable.baseline_movie_creation_black_48dp;}
        if (FAName != null && FAName.contentEquals("notes")){
            icon = R.drawable.baseline_notes_black_48dp;}
        if (FAName != null && FAName.contentEquals("description")){
            icon = R.drawable.baseline_description_black_48dp;}
        if (FAName != null && FAName.contentEquals("bookmark")){
            icon = R.drawable.baseline_bookmark_black_48dp;}
        if (FAName != null && FAName.contentEquals("notifications")){
            icon = R.drawable.baseline_notifications_black_48dp;}
        if (FAName != null && FAName.contentEquals("gavel")){
            icon = R.drawable.baseline_gavel_black_48dp;}
        if (FAName != null && FAName.contentEquals("home")){
            icon = R.drawable.baseline_home_black_48dp;}
        if (FAName != null && FAName.contentEquals("person")){
            icon = R.drawable.baseline_person_black_48dp;}
        if (FAName != null && FAName.contentEquals("unlock")){
            icon = R.drawable.baseline_no_encryption_black_48dp;}
        if (FAName != null && FAName.contentEquals("directions")){
            icon = R.drawable.baseline_directions_black_48dp;}
        if (FAName != null && FAName.contentEquals("print")){
            icon = R.drawable.baseline_print_black_48dp;}
        // From here the tests carry extra parentheses, with the same logic as above. "showresults"
        // gives the assignment icon and "personalize" the wallpaper icon.
        if ((FAName != null) && (FAName.contentEquals("undo"))){
            icon = R.drawable.ic_undo_black_48dp;}
        if ((FAName != null) && (FAName.contentEquals("rss"))){
            icon = R.drawable.ic_rss_feed_black_48dp;}
        if ((FAName != null) && (FAName.contentEquals("showresults"))){
            icon = R.drawable.ic_assignment_black_48dp;}
        if ((FAName != null) && (FAName.contentEquals("personalize"))){
            icon = R.drawable.ic_wallpaper_black_48dp;}
        // From "share" on, most keys use the nav_ set, usually mapping to the drawable of the same
        // name. "movetofolder" is an exception, giving nav_move.
        if ((FAName != null) && (FAName.contentEquals("share"))){
            icon = R.drawable.nav_share;}
        if ((FAName != null) && (FAName.contentEquals("sponsor"))){
            icon = R.drawable.nav_sponsor;}
        if ((FAName != null) && (FAName.contentEquals("fanmail"))){
            icon = R.drawable.nav_fanmail;}
        if ((FAName != null) && (FAName.contentEquals("premium"))){
            icon = R.drawable.nav_premium;}
        if ((FAName != null) && (FAName.contentEquals("achievements"))){
            icon = R.drawable.nav_achievements;}
        if ((FAName != null) && (FAName.contentEquals("scores"))){
            icon = R.drawable.nav_scores;}
        if ((FAName != null) && (FAName.contentEquals("import"))){
            icon = R.drawable.nav_import;}
        if ((FAName != null) && (FAName.contentEquals("movetofolder"))){
            icon = R.drawable.nav_move;}
        if ((FAName != null) && (FAName.contentEquals("page"))){
            icon = R.drawable.nav_page;}
        if ((FAName != null) && (FAName.contentEquals("back"))){
            icon = R.drawable.nav_back;}
        if ((FAName != null) && (FAName.contentEquals("add"))){
            icon = R.drawable.nav_add;}
        if ((FAName != null) && (FAName.contentEquals("delete"))){
            icon = R.drawable.nav_delete;}
        if ((FAName != null) && (FAName.contentEquals("export"))){
            icon = R.drawable.nav_export;}
        if ((FAName != null) && (FAName.contentEquals("new"))){
            icon = R.drawable.nav_new;}
        if ((FAName != null) && (FAName.contentEquals("save"))){
            icon = R.drawable.nav_save;}
        // Both alternatives sit inside the null guard, so a null key never reaches either
        // comparison.
        if ((FAName != null) && ((FAName.contentEquals("open") || FAName.contentEquals("folder")))){
            icon = R.drawable.nav_open;}
        if ((FAName != null) && (FAName.contentEquals("send"))){
            icon = R.drawable.nav_send;}
        if ((FAName != null) && (FAName.contentEquals("clear") || FAName.contentEquals("cancel"))){
            icon = R.drawable.nav_clear;}
        // "emoji2" and "emoji" are both exact keys, so their order here does not matter and
        // "emoji2" never matches the "emoji" test.
        if ((FAName != null) && (FAName.contentEquals("emoji2"))){
            icon = R.drawable.nav_emoji2;}
        if ((FAName != null) && (FAName.contentEquals("play"))){
            icon = R.drawable.nav_play;}
        if ((FAName != null) && (FAName.contentEquals("rename") || FAName.contentEquals("edit"))){
            icon = R.drawable.nav_rename;}
        if ((FAName != null) && (FAName.contentEquals("volume"))){
            icon = R.drawable.nav_volume;}
        // "info" maps to ic_error_black_48dp, not to a nav_ drawable.
        if ((FAName != null) && (FAName.contentEquals("info"))){
            icon = R.drawable.ic_error_black_48dp;}
        if ((FAName != null) && (FAName.contentEquals("contactinfo"))){
            icon = R.drawable.nav_contactinfo;}
        if ((FAName != null) && (FAName.contentEquals("important"))){
            icon = R.drawable.nav_important;}
        if ((FAName != null) && (FAName.contentEquals("library"))){
            icon = R.drawable.nav_library;}
        // "zerobars" and "fourbars" are distinct keys with their own drawables.
        if ((FAName != null) && (FAName.contentEquals("zerobars"))){
            icon = R.drawable.nav_zerobars;}
        if ((FAName != null) && (FAName.contentEquals("help"))){
            icon = R.drawable.nav_help;}
        if ((FAName != null) && (FAName.contentEquals("people"))){
            icon = R.drawable.nav_people;}
        if ((FAName != null) && (FAName.contentEquals("emoji"))){
            icon = R.drawable.nav_emoji;}
        if ((FAName != null) && (FAName.contentEquals("shop"))){
            icon = R.drawable.nav_shop;}
        if ((FAName != null) && (FAName.contentEquals("audio"))){
            icon = R.drawable.nav_audio;}
        if ((FAName != null) && (FAName.contentEquals("fourbars"))){
            icon = R.drawable.nav_fourbars;}
        if ((FAName != null) && (FAName.contentEquals("sync"))){
            icon = R.drawable.nav_sync;}
        if ((FAName != null) && (FAName.contentEquals("switch"))){
            icon = R.drawable.nav_switch;}
        if ((FAName != null) && (FAName.contentEquals("like"))){
            icon = R.drawable.nav_like;}
        // "refresh" maps to nav_random; no key in this table returns a refresh-named drawable.
        if ((FAName != null) && (FAName.contentEquals("refresh"))){
            icon = R.drawable.nav_random;}
        if ((FAName != null) && (FAName.contentEquals("list"))){
            icon = R.drawable.nav_list;}
        if ((FAName != null) && (FAName.contentEquals("calculator"))){
            icon = R.drawable.nav_calculator;}
        if ((FAName != null) && (FAName.contentEquals("map"))){
            icon = R.drawable.nav_map;}
        if ((FAName != null) && (FAName.contentEquals("savelocal"))){
            icon = R.drawable.nav_savelocal;}
        if ((FAName != null) && (FAName.contentEquals("copy"))){
            icon = R.drawable.nav_copy;}
        if ((FAName != null) && (FAName.contentEquals("camera"))){
            icon = R.drawable.nav_camera;}
        if ((FAName != null) && (FAName.contentEquals("fullscreen"))){
            icon = R.drawable.nav_fullscreen;}
        if ((FAName != null) && (FAName.contentEquals("flag"))){
            icon = R.drawable.nav_flag;}
        if ((FAName != null) && (FAName.contentEquals("highlight"))){
            icon = R.drawable.nav_highlight;}
        if ((FAName != null) && (FAName.contentEquals("color"))){
            icon = R.drawable.nav_highlight;}
        if ((FAName != null) && (FAName.contentEquals("preview"))){
            icon = R.drawable.nav_preview;}
        // "previewlink" is its own key, so "preview" and "previewlink" return different drawables.
        if ((FAName != null) && (FAName.contentEquals("previewlink"))){
            icon = R.drawable.nav_previewlink;}
        if ((FAName != null) && (FAName.contentEquals("settings"))){
            icon = R.drawable.nav_settings;}
        // These camera keys differ from their drawable names: "rotatecamera" gives nav_rotate, and
        // "backtowindow" gives nav_no_crop, the counterpart of "crop".
        if ((FAName != null) && (FAName.contentEquals("rotatecamera"))){
            icon = R.drawable.nav_rotate;}
        if ((FAName != null) && (FAName.contentEquals("crop"))){
            icon = R.drawable.nav_crop;}
        if ((FAName != null) && (FAName.contentEquals("backtowindow"))){
            icon = R.drawable.nav_no_crop;}
        // "gplaygames" is the only key mapped to games_controller_grey.
        if ((FAName != null) && (FAName.contentEquals("gplaygames"))){
            icon = R.drawable.games_controller_grey;}
        // The last four keys use ic_ icons. As the final checks, they would override any earlier
        // check for the same key.
        if ((FAName != null) && (FAName.contentEquals("lock"))){
            icon = R.drawable.ic_lock_black_48dp;}
        if ((FAName != null) && (FAName.contentEquals("skull"))){
            icon = R.drawable.ic_skull_black_48dp;}
        if ((FAName != null) && (FAName.contentEquals("microphone"))){
            icon = R.drawable.ic_microphone_variant_black_48dp;}
        if ((FAName != null) && (FAName.contentEquals("video"))){
            icon = R.drawable.ic_video_black_48dp;}
        // Returns the last matching assignment, or the star default when nothing matched.
        return icon;
    }
}
