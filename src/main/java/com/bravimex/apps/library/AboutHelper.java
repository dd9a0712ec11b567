/*
 * Builds and shows the about dialog. It fills a list of NativeListItem entries (app info,
 * developer text, links and contact details), then hands that list and the caller's selection
 * listener to a NativeListDialog, which it shows through the activity's support fragment manager.
 * Two arguments decide which entries appear: isLite drops the support-forum entry and both
 * social-media entries, and an appGroupId of exactly "2" drops the two funding entries. Each entry
 * passes its own key string as its last constructor argument, so a listener can tell them apart.
 */
package com.bravimex.apps.library;

import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

/**
 * Helps you to build and display an about dialog box.
 *
 */

public class AboutHelper {

    /**
     * Preconditions: activity and appGroupId must be non-null, since contentEquals is called on
     * appGroupId. storageGranted and aboutPhotoUrl go straight to NativeListDialog.newInstance,
     * and the title is "About " plus appName, e.g. "About Notes".
     */
    public static void showAboutMenu(FragmentActivity activity, String appName, String appVersion, String appDetails, NativeListDialog.onDialogOptionSelectedListener optionSelectedListener, boolean storageGranted, String aboutPhotoUrl, String devPhotoUrl, boolean isLite, String appGroupId) {
        // show our dialog
        NativeListDialog nativeListDialog = NativeListDialog.newInstance("About " + appName, "Dismiss", storageGranted, aboutPhotoUrl, false);

        // setup list
        ArrayList<NativeListItem> nativeListItemArrayList = new ArrayList<>();

        // about text
        String aboutText = appName + " was created and developed by Jordan Doe, doing business as Sample Studio.  Operating out of a small town, Jordan founded Sample Studio in the summer of 2010 and has been running the business full-time since 2012.  He has published games and apps for most major platforms, including Android, iOS, Windows, Mac, Linux, and the Web.";

        // patreon base
        String patreonMsg = "If you like what Sample Studio is doing and would like to see more awesome entertainment like " + appName + ", consider becoming a patron with Patreon!";

        // tell about
        nativeListItemArrayList.add(new NativeListItem(R.mipmap.ic_launcher, appName + " v" + appVersion, null, appDetails, null, null, null, "about"));
        // The other entries pass a drawable resource id as their image, but this one passes the
        // devPhotoUrl string. appName is built into aboutText above, so the text changes from app
        // to app.
        nativeListItemArrayList.add(new NativeListItem(devPhotoUrl, "Developer", null, aboutText, null, null, null, "developer"));

        // support website
        if (!isLite) {
            // Left out for lite builds. Entries with a link or handle in the fifth argument also
            // pass a hex color in the sixth, while the contact entry passes null for the color.
            nativeListItemArrayList.add(new NativeListItem(R.drawable.pelvivia_128, "Support Community", null, "Sample Studio operates a global support forum community where you can get answers to many issues and questions you may have, or share your knowledge with others!  Check it out!", "https://www.samplestudio.example", "#1E88E5", null, "support"));
        }

        // youtube
        nativeListItemArrayList.add(new NativeListItem(R.drawable.youtube, "Watch Sample Studio", null, "Keep up with the best videos on the entire internet by subscribing to the Sample Studio channel on YouTube!", "https://www.youtube.com/user/samplestudio", "#F44336", null, "youtube"));

        // twitter
        if (!isLite) {
            // Both social entries are skipped together when isLite is true. They share one icon
            // and color and differ only in text, handle and key ("apetwit" vs "devtwit").
            nativeListItemArrayList.add(new NativeListItem(R.drawable.twitter, "Follow Sample Studio", null, "Follow Sample Studio on Twitter.  You know you want to!", "@samplestudio", "#29B6F6", null, "apetwit"));
            nativeListItemArrayList.add(new NativeListItem(R.drawable.twitter, "Follow the Developer", null, "Why not also follow the Developer himself?  All the cool kids have Jordan Doe on their twitter.", "@jordandoe", "#29B6F6", null, "devtwit"));
        }

        // manual mail
        nativeListItemArrayList.add(new NativeListItem(R.drawable.ind_mail, "Contact", null, "If you want to contact the developer the old fashioned way, you can do that too.  Send your awesome letters to the following address.  If you leave a return address, you will get a reply too!", "Attn: Jordan Doe\nSample Studio\nPO Box 000\nSampletown, XX 00000\nUnited States of America", null, null, "contact"));

        // patreon, unless the app group is "2"
        if (!appGroupId.contentEquals("2")) {
            // contentEquals compares the whole string, so "2" hides this entry but "20" or " 2"
            // does not. The donation entry below repeats the same test, so both entries appear or
            // neither does.
            nativeListItemArrayList.add(new NativeListItem(R.drawable.img_patreon, "Become a Patron", null, patreonMsg, "https://www.patreon.com/samplestudio", "#F96854", null, "patreon"));
        }

        // donation, unless the app group is "2"
        if (!appGroupId.contentEquals("2")) {
            nativeListItemArrayList.add(new NativeListItem(R.drawable.ind_money, "Donation", null, "If you want to see more glorious low cost entertainment from Sample Studio in the future, consider making a small donation to support future development!", "https://www.samplestudio.example/donation/", "#1E88E5", null, "donate"));
        }

        // set list and listener
        nativeListDialog.setList(nativeListItemArrayList);
        // The list and the listener are both set before show is called, so the dialog has them
        // when it first appears.
        nativeListDialog.setOnDialogOptionSelectedListener(optionSelectedListener);

        // show now
        try {
            // Shown under the fragment tag "dialog". Any exception thrown here is printed and
            // swallowed, so the caller gets no signal that the dialog did not appear.
            nativeListDialog.show(activity.getSupportFragmentManager(), "dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
