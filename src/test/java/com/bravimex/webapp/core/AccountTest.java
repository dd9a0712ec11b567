/*
 * Exercises the account features of the main web-app activity. It signs in through the login
 * dialog, then saves, opens and deletes cloud files, choosing between local and cloud copies. It
 * also covers staying signed in across a restart, signing out, a premium purchase, account flags,
 * high scores with achievements, and chat. The account, scores and chat services are static
 * singletons; the user is registered before each test and everything, including the recorded
 * purchase, is reset after it, so no state leaks between tests. Page calls go straight to the page
 * object, and results are awaited through the JavaScript calls the activity sends back.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.bravimex.apps.library.NavbarItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import apeaccounts.AccountService;
import services.ChatService;
import services.ScoresService;

/** Jobs 22 (account), 23 (scores) and 25 (chat): all run through the signed-in Ape Apps account. */
public class AccountTest extends WebAppTestBase {

    /**
     * The JavaScript call sent to the page on a successful sign-in; tests wait for it before
     * relying on the session.
     */
    static final String SIGNED_IN = "javascript:wacApeAppsLoginStatusChange(true);";

    @Before
    public void register() {
        AccountService.getInstance().registerAccount("ann", "pw");
    }

    @After
    public void reset() {
        // These services keep static state across tests in the same JVM, so each one is cleared
        // here.
        AccountService.reset();
        ScoresService.reset();
        ChatService.getMessages("lobby").clear();
        // Null clears any purchase recorded for the billing client.
        BillingClient.recordPurchaseForTest(null);
    }

    // signs in through the dialog the page opens
    private Dialog login(String user, String pass) {
        page.showApeLogin();
        // Idling lets the dialog appear before it is fetched as the latest one.
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etApeLoginUsername)).setText(user);
        ((EditText) d.findViewById(R.id.etApeLoginPassword)).setText(pass);
        // Returns as soon as the button is clicked, so callers must await the outcome themselves.
        d.findViewById(R.id.btnApeLoginSignIn).performClick();
        return d;
    }

    // taps the row of the showing list dialog that holds this text
    private void choose(String text) {
        idle();
        View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        // List rows take the click rather than their text views, so the search climbs from the
        // matching text to the first clickable ancestor.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the string, or null.
     * contentEquals also works when getText returns a spanned CharSequence.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    private AccountService.CloudFile cloud(String name) {
        // Reads the cloud copy straight from the account service under the app's API key, without
        // going through the activity.
        return AccountService.getInstance().getFile("ann", activity.getString(R.string.ape_apps_api_key), name);
    }

    @Test
    public void signInCloudFilesRestartAndSignOut() throws Exception {
        Dialog d = login("ann", "bad");
        TextView msg = d.findViewById(R.id.tvApeLoginMessage);
        // A wrong password leaves the user signed out, with a message containing "wrong" in the
        // dialog.
        await(() -> msg.getText().toString().contains("wrong"));
        assertFalse(page.isApeAppsLoggedIn());
        login("ann", "pw");
        awaitPageCall(SIGNED_IN);
        assertFalse(d.isShowing());
        assertEquals("ann", ((TextView) activity.findViewById(R.id.tvApeAppsLoginText)).getText().toString());
        assertEquals("ann", new JSONObject(page.getApeAppsProfile()).getString("username"));
        assertEquals("ann", new JSONObject(page.getApeAppsCreds()).getString("username"));

        page.saveFile("a.txt", "v1", false);
        // Waits until the page is told the save finished before reading the cloud copy.
        awaitPageCall("javascript:onSaveDone(-1);");
        assertEquals("v1", cloud("a.txt").content);
        // saved here only: the cloud copy is no newer than this device's last save, the local file wins
        page.saveFile("a.txt", "offline", true);
        page.openFile("a.txt");
        // A file read from local storage comes back with a trailing newline and a cloud copy
        // without one, which is how these checks tell the two apart.
        await(() -> "offline\n".equals(page.getOpenedFile()));
        // a newer copy from another device wins
        AccountService.getInstance().putFile("ann", activity.getString(R.string.ape_apps_api_key), "a.txt", "cloud");
        page.openFile("a.txt");
        await(() -> "cloud".equals(page.getOpenedFile()));
        page.deleteFile("a.txt");
        await(() -> cloud("a.txt") == null);
        // Deleting removes both copies: the cloud file and the file in the app folder under the
        // files directory.
        assertFalse(new File(activity.getFilesDir(), "app/a.txt").exists());

        // a restart stays signed in and brings the account's files down
        AccountService.getInstance().putFile("ann", activity.getString(R.string.ape_apps_api_key), "b.txt", "b");
        // The activity is torn down and a fresh one started. b.txt was put in the cloud
        // beforehand, so its appearance on disk proves the files are synced on start.
        controller.pause().stop().destroy();
        start(new Intent(Intent.ACTION_MAIN));
        awaitPageCall(SIGNED_IN);
        await(() -> new File(activity.getFilesDir(), "app/b.txt").exists());

        activity.findViewById(R.id.llApeAppsLoginButtonHolder).performClick();
        choose("Sign out");
        awaitPageCall("javascript:wacApeAppsLoginStatusChange(false);");
        assertFalse(page.isApeAppsLoggedIn());
        assertEquals("{}", page.getApeAppsProfile());
        assertEquals("Sign in", ((TextView) activity.findViewById(R.id.tvApeAppsLoginText)).getText().toString());
    }

    @Test
    public void cloudRefusalFallsBackToLocalFiles() {
        login("ann", "pw");
        awaitPageCall(SIGNED_IN);
        // the service no longer knows the session
        AccountService.reset();
        // With the session unknown to the service, the save still reports done and the file reads
        // back from local storage, newline included.
        page.saveFile("c.txt", "local", false);
        awaitPageCall("javascript:onSaveDone(-1);");
        page.openFile("c.txt");
        await(() -> "local\n".equals(page.getOpenedFile()));
    }

    @Test
    public void premiumRequestFromAccountOptions() {
        // the navbar button of a signed-out user opens the sign-in dialog
        activity.findViewById(R.id.llApeAppsLoginButtonHolder).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.etApeLoginUsername).isShown());
        login("ann", "pw");
        awaitPageCall(SIGNED_IN);
        // The premium purchase is recorded before Go Premium is chosen, so the request can succeed
        // and the thank-you toast appears.
        BillingClient.recordPurchaseForTest(activity.getString(R.string.gplay_premium_sku));
        activity.findViewById(R.id.llApeAppsLoginButtonHolder).performClick();
        choose("Go Premium");
        await(() -> page.getIsPremium());
        assertEquals("Thank you for your support!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void premiumAndBlacklistedAccount() {
        AccountService.getInstance().setPremium("ann", true);
        AccountService.getInstance().setBlacklisted("ann", true);
        // Account flags have no effect while signed out; premium shows only after sign-in.
        assertFalse(page.getIsPremium());
        login("ann", "pw");
        awaitPageCall(SIGNED_IN);
        assertTrue(page.getIsPremium());
        // Premium hides the ad container and ends the navbar with donation, while the blacklist
        // flag still keeps chat from opening.
        assertEquals(View.GONE, activity.findViewById(R.id.rlAdContainer).getVisibility());
        ListView navbar = activity.findViewById(R.id.lv_items);
        assertEquals("donation", ((NavbarItem) navbar.getItemAtPosition(navbar.getCount() - 1)).getTag());
        page.loadChat("lobby", "ann", true);
        idle();
        assertFalse(page.isChatOpen());
    }

    // runs a page call on its own thread, as the WebView's bridge does
    private void bridge(Runnable call) throws InterruptedException {
        // The call runs on its own thread and is joined first, so the idle that follows runs
        // whatever it posted to the main looper.
        Thread t = new Thread(call);
        t.start();
        t.join();
        idle();
    }

    @Test
    public void scoresAndAchievements() throws Exception {
        // With no games account signed in, the sign-in attempt fails with a toast.
        bridge(page::doPlayGamesSignIn);
        assertEquals("Unable to sign in to Play Games", ShadowToast.getTextOfLatestToast());
        // Submitted while signed in to nothing; this score does not appear in the final list.
        page.submitHighScore("10", "b");
        ScoresService.signInForTest("pat");
        bridge(page::checkForPlayGamesButtion);
        assertEquals(View.GONE, activity.findViewById(R.id.ibPlayGames).getVisibility());
        // While signed in to games as pat, this score is recorded under pat.
        page.submitHighScore("20", "b");
        page.submitAchievement("first", 1);
        login("ann", "pw");
        awaitPageCall(SIGNED_IN);
        // After the account sign-in, scores go under ann, so the board lists ann's 30 above pat's
        // 20.
        page.submitHighScore("30", "b");
        page.submitAchievement("second", 0);
        idle();
        page.viewHighScores("b");
        idle();
        // Highest score first, one line per user as name colon score.
        assertEquals("ann: 30\npat: 20", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        page.viewAchievements();
        idle();
        // The achievement sent before the account sign-in does not appear.
        assertEquals("second (1)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void chatForSignedInAccount() {
        page.loadChat("lobby", "ann", true);
        idle();
        // Chat does not open while signed out, even though a user name is given.
        assertFalse(page.isChatOpen());
        login("ann", "pw");
        awaitPageCall(SIGNED_IN);
        page.loadChat("lobby", "ann", true);
        idle();
        assertTrue(page.isChatOpen());
        page.sendChatMessage("hi");
        idle();
        // A sent message is appended to the chat log as the user name, a colon and the text.
        assertEquals("ann: hi", ((TextView) activity.findViewById(R.id.tvChatLog)).getText().toString());
        page.closeChat();
        idle();
        assertFalse(page.isChatOpen());
    }
}
