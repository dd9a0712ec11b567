/*
 * Tests premium upgrades through the page and through PremiumHelper for each store platform. The
 * billing, IAP and PayPal classes used here accept recorded purchases or payments, which make the
 * stores answer as paid. forgetPurchases clears all three after every test so each test starts
 * unpaid. helper builds a PremiumHelper for a platform code with fixed product values and collects
 * the names reported to its upgrade listener, which the tests compare as text.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.ListView;

import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.BillingClient;
import com.bravimex.apps.library.NavbarItem;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.pelvivia.apeappsbillinglibrary.PremiumHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PremiumTest extends WebAppTestBase {

    /**
     * Store names passed to the upgrade listener in call order; for one PayPal upgrade, toString
     * gives "[PayPal]".
     */
    private final List<String> upgrades = new ArrayList<>();

    @After
    public void forgetPurchases() {
        BillingClient.recordPurchaseForTest(null);
        PurchasingService.recordPurchaseForTest(null);
        PaymentActivity.recordPaymentForTest(false);
    }

    // job 20: the store answers unpaid; only a purchase (recorded by the test) makes premium and clears the ads
    @Test
    public void goPremiumClearsTheAdsOnlyWhenPaid() {
        ViewGroup ads = activity.findViewById(R.id.rlAdContainer);
        page.goPremium();
        idle();
        assertFalse(page.getIsPremium());
        // Unpaid, the ad container holds one view; after the paid call it holds none.
        assertEquals(1, ads.getChildCount());
        BillingClient.recordPurchaseForTest("premium_upgrade");
        page.goPremium();
        idle();
        assertTrue(page.getIsPremium());
        assertEquals(0, ads.getChildCount());
        assertEquals("Thank you for your support!", ShadowToast.getTextOfLatestToast());
        // started again premium: no banner, and the navbar offers a donation, not premium
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.rlAdContainer)).getChildCount());
        ListView navbar = activity.findViewById(R.id.lv_items);
        assertEquals("donation", ((NavbarItem) navbar.getItemAtPosition(navbar.getCount() - 1)).getTag());
    }

    // a licence key file for this app is found at start; the licence server refuses it
    @Test
    public void licenceKeyFileIsRefused() throws Exception {
        // The key file is the base64 of a JSON object whose appid, 1234, matches the id later
        // passed to handleLicenseKeyFile.
        File key = key("Download/web.amk", "{\"appid\":\"1234\",\"keyid\":\"k\",\"license\":\"l\"}");
        start(new Intent(Intent.ACTION_MAIN));
        // The activation check runs in the background, so the test waits for its alert.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Activation Error: There was an error connecting to the activation server.  Please try again later.", alert());
        assertFalse(page.getIsPremium());
        // once premium the key is not sent again; keys of other apps and unreadable ones are turned down at once
        PremiumHelper ph = helper("2");
        // With the premium flag set in prefs, the key is turned down as already activated.
        activity.getSharedPreferences("prefs", 0).edit().putBoolean("premium_upgrade", true).commit();
        ph.handleLicenseKeyFile(key, "1234", "Web App");
        assertTrue(alert().startsWith("Activation Error: This product has already been activated."));
        // The flag is cleared so the next keys are judged on their content alone.
        activity.getSharedPreferences("prefs", 0).edit().clear().commit();
        ph.handleLicenseKeyFile(key("a.amk", "{\"appid\":\"9\",\"keyid\":\"k\",\"license\":\"l\"}"), "1234", "Web App");
        assertTrue(alert().startsWith("Incorrect License Key: This license key is not for Web App."));
        // "{" is not valid JSON, so this key file cannot be read.
        ph.handleLicenseKeyFile(key("b.amk", "{"), "1234", "Web App");
        assertTrue(alert().startsWith("Activation Error: This .amk key file cannot be read!"));
    }

    // platform "2": Google Play billing; the purchase history restores only the app's own sku
    @Test
    public void googlePlayBuysTheClassicSku() {
        PremiumHelper ph = helper("2");
        ph.removeAds("1.99");
        idle();
        assertFalse(ph.getIsPremium());
        BillingClient.recordPurchaseForTest("other");
        // A new helper reads the purchase history again, and a purchase of a different sku does
        // not count.
        assertFalse(helper("2").getIsGplayPremium());
        BillingClient.recordPurchaseForTest("gclassic");
        assertTrue(helper("2").getIsGplayPremium());
        // Restoring from history does not call the listener; only the removeAds purchase below
        // does.
        assertEquals("[]", upgrades.toString());
        ph.removeAds("1.99");
        idle();
        assertEquals("[Google Play]", upgrades.toString());
    }

    // platform "3": Amazon IAP; unpaid ends in a failed purchase
    @Test
    public void amazonBuysTheAmazonSku() {
        PremiumHelper ph = helper("3");
        ph.removeAds("1.99");
        idle();
        // An unpaid Amazon purchase shows this failure toast and leaves the helper unpaid.
        assertEquals("Unable to make purchase ex03", ShadowToast.getTextOfLatestToast());
        assertFalse(ph.getIsPremium());
        PurchasingService.recordPurchaseForTest("amzsku");
        ph.removeAds("1.99");
        idle();
        assertTrue(ph.getIsAmazonPremium() && ph.getIsPremium());
        assertEquals("[Amazon Appstore]", upgrades.toString());
        // A new helper restores Amazon premium from the purchase records when it resumes.
        PremiumHelper again = helper("3");
        again.onResume();
        idle();
        assertTrue(again.getIsAmazonPremium());
    }

    // any other platform: PayPal; the payment screen's result decides. A store without a product cannot sell
    @Test
    public void otherPlatformsPayWithPayPal() {
        PremiumHelper ph = helper("1");
        // On the PayPal platform, onCreate starts PayPalService.
        assertEquals(PayPalService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        pay(ph);
        assertFalse(ph.getIsPremium());
        PaymentActivity.recordPaymentForTest(true);
        pay(ph);
        assertTrue(ph.getIsPremium());
        assertEquals("[PayPal]", upgrades.toString());
        // The first helper is Google Play with its sku set to "0" and the second is PayPal with
        // its value set to "0"; each shows one failure toast, two in all, with the PayPal one
        // last.
        new PremiumHelper(activity, "2", "pp", "0", "0", "amzsku").removeAds("1.99");
        new PremiumHelper(activity, "1", "0", "0", "gclassic", "amzsku").removeAds("1.99");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Unable to make purchase ex01", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Starts the PayPal request, builds the PaymentActivity from the started intent, and passes
     * that screen's result code and intent to onActivityResult as the system would.
     */
    private void pay(PremiumHelper ph) {
        ph.removeAds("1.99");
        var started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PremiumHelper.PAYPAL_BILLING_RESULT, started.requestCode);
        Activity screen = Robolectric.buildActivity(PaymentActivity.class, started.intent).create().get();
        ph.onActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * Uses "pp" for PayPal, "gclassic" as the Google sku and "amzsku" as the Amazon sku, then runs
     * onCreate and idles so the store setup finishes.
     */
    private PremiumHelper helper(String platform) {
        PremiumHelper ph = new PremiumHelper(activity, platform, "pp", "0", "gclassic", "amzsku");
        ph.setOnPremiumUpgradedListener(upgrades::add);
        ph.onCreate();
        idle();
        return ph;
    }

    /**
     * Writes the base64 of json to a file under external storage, creating parent folders as
     * needed.
     */
    private static File key(String name, String json) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), Base64.encode(json.getBytes(), Base64.DEFAULT));
        return f;
    }

    /**
     * Formats the latest alert as "title: message".
     */
    private static String alert() {
        var alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        return alert.getTitle() + ": " + alert.getMessage();
    }
}
