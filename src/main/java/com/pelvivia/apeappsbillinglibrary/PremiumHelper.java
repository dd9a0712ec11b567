/*
 * Manages a premium "remove ads" upgrade over three payment routes chosen by a platform code:
 * Google Play Billing when the code is "2", Amazon In-App Purchasing when it is "3", and PayPal
 * for any other code, with a product or client id of "0" turning that route off. The host activity
 * must forward onCreate, onResume, onDestroy and onActivityResult, so that the chosen service is
 * set up, owned purchases are re-checked and PayPal results arrive. Purchase callbacks notify a
 * listener through broadcastPremiumSuccess and persist a "premium_upgrade" flag in the "prefs"
 * preferences, which getIsPremium reads. A separate path finds .amk/.avk key files, reads them as
 * Base64-encoded JSON and posts the license to an activation server.
 */
package com.pelvivia.apeappsbillinglibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.vending.billing.IInAppBillingService;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PremiumHelper {
    /**
     * Supplies context for preferences, toasts and dialogs, starts and stops the PayPal service,
     * and receives the PayPal result through startActivityForResult.
     */
    private Activity activity;
    /**
     * A value of "0" disables the matching route. paypalClient is the PayPal client id, and the
     * other three are product ids compared against purchase skus.
     */
    private String paypalClient, gplaySubscription, gplayClassic, amazonSKU;
    /**
     * Only "2" and "3" have special meaning here; any other value selects the PayPal route.
     */
    private String currentPlatform;
    /**
     * Set true only when setup finishes with OK, and false on disconnect. It gates both the
     * history query and the launch of a billing flow.
     */
    private boolean gplayBillingReady = false;
    /**
     * Records a purchase request made before billing was ready. The next successful setup consumes
     * it, and a disconnect drops it.
     */
    private boolean gplayTryBuyAfterConnect = false;
    /**
     * Both in-memory flags are only ever set to true in this class. The persisted preference flag
     * is what getIsPremium reads.
     */
    private boolean isGplayPremium = false;
    private boolean isAmazonPremium = false;
    private BillingClient mBillingClient;
    private SharedPreferences app_preferences;
    /**
     * Each purchase launcher sets this before starting its flow, and broadcastPremiumSuccess
     * passes it to the listener, so it names the route started most recently.
     */
    private String marketname;
    private PurchasesUpdatedListener gplayPurchasesUpdated;
    IInAppBillingService mService;

    /**
     * When this is null, broadcastPremiumSuccess shows a thank-you toast instead of calling back.
     */
    private onPremiumUpgradedListener premiumUpgraded = null;

    public static final int GPLAY_BILLING_RESULT=202;
    /**
     * onActivityResult checks only this request code.
     */
    public static final int PAYPAL_BILLING_RESULT=203;

    /**
     * Stores configuration only. No service or billing connection exists until onCreate runs.
     */
    public PremiumHelper(Activity a, String currentPlatform, String paypalClient, String gplaySubscription, String gplayClassic, String amazonSKU) {
        this.activity = a;
        this.paypalClient = paypalClient;
        this.gplaySubscription = gplaySubscription;
        this.gplayClassic = gplayClassic;
        this.currentPlatform = currentPlatform;
        this.amazonSKU = amazonSKU;
    }

    /**
     * Sets up at most one route, because the three conditions test the platform code in ways that
     * exclude each other. removeAds and onDestroy repeat the same conditions, so they act only on
     * the route that was set up here.
     */
    public void onCreate() {
        if(!currentPlatform.contentEquals("2") && !currentPlatform.contentEquals("3") && !paypalClient.contentEquals("0")) {
            // Uses the production environment. PaymentActivity in payPalRemoveAds relies on this
            // service being started first.
            PayPalConfiguration ppConfiguration = new PayPalConfiguration().environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION).clientId(paypalClient);
            Intent intent = new Intent(activity, PayPalService.class);
            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, ppConfiguration);
            activity.startService(intent);
        }

        if(currentPlatform.contentEquals("2") && (!gplayClassic.contentEquals("0") || !gplaySubscription.contentEquals("0"))) {
            // Receives the outcome of launchBillingFlow. Only an OK response with a non-null list
            // is processed, so a cancellation or an error changes nothing.
            gplayPurchasesUpdated = new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                    if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                        for (Purchase purchase : purchases) {
                            handleGplayPurchase(purchase);
                        }
                    }
                }
            };
            // The listener has to be attached before build, because the client delivers every
            // purchase update through it.
            mBillingClient = BillingClient.newBuilder(activity).setListener(gplayPurchasesUpdated).build();
            // The connection completes asynchronously, so gplayBillingReady stays false until the
            // callback runs.
            startGplayConnection();
        }

        if(currentPlatform.contentEquals("3") && !amazonSKU.contentEquals("0")) {
            AmazonPurchasingListener purchasingListener = new AmazonPurchasingListener();
            // Later calls to purchase and getPurchaseUpdates report back to this listener, so it
            // has to be registered before onResume requests updates.
            PurchasingService.registerListener(activity.getApplicationContext(), purchasingListener);
        }
    }

    /**
     * Called from onCreate and again from gPlayRemoveAds when billing is not ready. On success it
     * re-checks owned purchases, then replays any purchase that was requested while disconnected.
     */
    private void startGplayConnection() {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                if(billingResponseCode == BillingClient.BillingResponse.OK) {
                    // The billing client is ready. You can query purchases here.
                    gplayBillingReady = true;
                    checkGplayPurchases();
                    // gplayBillingReady is already true at this point, so gPlayRemoveAds launches
                    // the flow directly instead of reconnecting again.
                    if (gplayTryBuyAfterConnect)
                        gPlayRemoveAds();
                    gplayTryBuyAfterConnect = false;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect, the next removeAds reconnects through the else branch of
                // gPlayRemoveAds.
                gplayBillingReady = false;
                gplayTryBuyAfterConnect = false;
            }
        });
    }

    /**
     * Re-checks ownership on each resume. On Google Play this does nothing until the asynchronous
     * setup has finished, and in that case the setup callback runs the query instead.
     */
    public void onResume() {
        if(currentPlatform.contentEquals("3") && !amazonSKU.contentEquals("0")) {
            // Passes false as the reset argument, the same value that AmazonPurchasingListener
            // uses when it requests the next page.
            PurchasingService.getPurchaseUpdates(false);
        }

        if(currentPlatform.contentEquals("2")) {
            checkGplayPurchases();
        }
    }

    public void onDestroy() {
        if(!currentPlatform.contentEquals("2") && !currentPlatform.contentEquals("3") && !paypalClient.contentEquals("0"))
            activity.stopService(new Intent(activity, PayPalService.class));
    }

    /**
     * Queries only INAPP history and treats a sku as premium when it matches either configured id,
     * with surrounding whitespace trimmed on both sides.
     */
    private void checkGplayPurchases() {
        if (gplayBillingReady && mBillingClient != null) {
            mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchases) {
                    if(responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                        for(Purchase purchase : purchases) {
                            if(purchase.getSku().trim().contentEquals(gplayClassic.trim()) || purchase.getSku().trim().contentEquals(gplaySubscription.trim()))
                                isGplayPremium = true;
                        }
                        // Stores isGplayPremium, which starts false and is only set true. If this
                        // instance has seen no matching sku, the stored flag becomes false.
                        final SharedPreferences app_preferences = activity.getSharedPreferences("prefs", 0);
                        SharedPreferences.Editor editor = app_preferences.edit();
                        editor.putBoolean("premium_upgrade", isGplayPremium);
                        editor.apply();
                    } else {
                        // Reached on any non-OK code or a null list. In that case the stored flag
                        // is left untouched.
                        Log.d("Premium Helper", "Nothing Purchased!!");
                    }
                }
            });
        }
    }

    /**
     * Reflects only what this instance has seen since it was created; use getIsPremium for the
     * persisted state.
     */
    public boolean getIsGplayPremium() {
        return isGplayPremium;
    }

    public boolean getIsAmazonPremium() {
        return isAmazonPremium;
    }

    /**
     * Acts only on the PayPal request code when the result is RESULT_OK, data is present and it
     * carries a confirmation. Any other result, including a cancelled payment, is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data != null)
            if(resultCode == Activity.RESULT_OK) {
                if(requestCode == PAYPAL_BILLING_RESULT) {//paypal result
                    final PaymentConfirmation confirm = data.getParcelableExtra(com.paypal.android.sdk.payments.PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                    if (confirm != null) {
                        try {
                            broadcastPremiumSuccess();
                            // Sets the Google Play flag even for a PayPal payment, so
                            // getIsGplayPremium also reports true afterwards.
                            isGplayPremium = true;
                            completePremiumUpgrade();
                        } catch (Exception e) {
                            Toast.makeText(activity, "There was an error processing your payment!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
    }

    /**
     * Skus that match neither configured id after trimming are ignored without any message.
     */
    private void handleGplayPurchase(Purchase purchase) {
        if(purchase.getSku().trim().contentEquals(gplayClassic.trim()) || purchase.getSku().trim().contentEquals(gplaySubscription.trim())) {
            broadcastPremiumSuccess();
            isGplayPremium = true;
            completePremiumUpgrade();
        }
    }

    /**
     * paypalPrice is used only on the PayPal route. When no route is enabled, the user gets an
     * error toast instead.
     */
    public void removeAds(String paypalPrice) {
        if(currentPlatform.contentEquals("2") && (!gplayClassic.contentEquals("0") || !gplaySubscription.contentEquals("0")))
            gPlayRemoveAds();
        else if(currentPlatform.contentEquals("3") && !amazonSKU.contentEquals("0"))
            amazonRemoveAds();
        else if(!currentPlatform.contentEquals("2") && !currentPlatform.contentEquals("3") && !paypalClient.contentEquals("0"))
            payPalRemoveAds(paypalPrice);
        else
            Toast.makeText(activity, "Unable to make purchase ex01", Toast.LENGTH_LONG).show();
    }

    /**
     * When both ids are set, the one-time product wins over the subscription. If billing is not
     * ready, the request is parked in gplayTryBuyAfterConnect and completed by
     * startGplayConnection.
     */
    private void gPlayRemoveAds() {
        if(gplayBillingReady) {
            marketname = "Google Play";
            if(!gplayClassic.contentEquals("0")) {
                BillingFlowParams oneTimePurchaseFlowParams = BillingFlowParams.newBuilder()
                        .setSku(gplayClassic)
                        .setType(BillingClient.SkuType.INAPP)
                        .build();
                mBillingClient.launchBillingFlow(activity, oneTimePurchaseFlowParams);
            } else if(!gplaySubscription.contentEquals("0")) {
                BillingFlowParams oneTimePurchaseFlowParams = BillingFlowParams.newBuilder()
                        .setSku(gplaySubscription)
                        .setType(BillingClient.SkuType.SUBS)
                        .build();
                mBillingClient.launchBillingFlow(activity, oneTimePurchaseFlowParams);
            }
        } else {
            gplayTryBuyAfterConnect = true;
            startGplayConnection();
        }
    }

    private void payPalRemoveAds(String paypalPrice) {
        // A null price falls back to the default amount. A non-numeric string makes the BigDecimal
        // constructor throw NumberFormatException.
        if(paypalPrice == null)
            paypalPrice = "1.99";
        marketname = "PayPal";
        // Charges in USD as a sale, with a description built from the app_name string resource.
        PayPalPayment payment = new PayPalPayment(new BigDecimal(paypalPrice), "USD", activity.getString(R.string.app_name) + " Advertising Removal", PayPalPayment.PAYMENT_INTENT_SALE);
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
        // The outcome returns through onActivityResult under PAYPAL_BILLING_RESULT.
        activity.startActivityForResult(intent, PAYPAL_BILLING_RESULT);
    }

    private void amazonRemoveAds() {
        marketname = "Amazon Appstore";
        if(!amazonSKU.contentEquals("0")) {
            Log.d("PremiumHelper", "Sending Amazon Purchase Request");
            // The result arrives asynchronously in AmazonPurchasingListener.onPurchaseResponse.
            PurchasingService.purchase(amazonSKU);
        } else
            Toast.makeText(activity, "Unable to make purchase ex04", Toast.LENGTH_LONG).show();
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * getIsPremium sees true immediately.
     */
    private void completePremiumUpgrade() {
        final SharedPreferences app_preferences = activity.getSharedPreferences("prefs", 0);
        SharedPreferences.Editor editor = app_preferences.edit();
        editor.putBoolean("premium_upgrade", true);
        editor.apply();
    }

    /**
     * Premium is true if either the purchase flag or the license activation flag is set. Both
     * default to false when they have never been written.
     */
    public boolean getIsPremium() {
        final SharedPreferences app_preferences = activity.getSharedPreferences("prefs", 0);
        boolean gplay = app_preferences.getBoolean("premium_upgrade", false);
        boolean apeMarket = app_preferences.getBoolean("license-activated", false);
        return gplay || apeMarket;
    }

    /**
     * As an inner class, it reads amazonSKU and sets isAmazonPremium on the enclosing helper.
     */
    public class AmazonPurchasingListener implements PurchasingListener {
        /**
         * Never changed from false. It is passed to getPurchaseUpdates when a further page of
         * receipts is requested.
         */
        boolean reset = false;

        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            Log.d("PremiumHelper", "Purchase Response");
            final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    final Receipt receipt = purchaseResponse.getReceipt();
                    // Compares the sku exactly, without the trimming used on the Google Play path.
                    // A mismatch breaks out to the failure log.
                    if (receipt.getSku().contentEquals(amazonSKU)) {
                        broadcastPremiumSuccess();
                        isAmazonPremium = true;
                        completePremiumUpgrade();
                        Log.d("PremiumHelper", "Purchase Response Success");
                        // Fulfillment is reported only after the premium flag has been stored.
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        return;
                    }
                    break;
                // Handled as a success without checking a receipt.
                case ALREADY_PURCHASED:
                    broadcastPremiumSuccess();
                    isAmazonPremium = true;
                    completePremiumUpgrade();
                    return;
                default:
                    // Any other status shows an error toast, then falls through to the failure
                    // log.
                    Toast.makeText(activity, "Unable to make purchase ex03", Toast.LENGTH_LONG).show();
            }
            Log.d("PremiumHelper", "Purchase Response Fail");
        }

        @Override
        public void onProductDataResponse(ProductDataResponse productDataResponse) {

        }

        /**
         * Marks the user premium for each receipt whose sku matches, without notifying the
         * listener. When more receipts remain, it requests the next page, which comes back to this
         * same method.
         */
        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            Log.d("PremiumHelper", "Purchase Updates Response");
            final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
            switch (status) {
                case FAILED:
                    Log.d("PremiumHelper", "Purchase Updates Failed");
                    break;
                case SUCCESSFUL:
                    for (Receipt receipt : response.getReceipts()) {
                        Log.d("PremiumHelper", "Checking owned amazon sku: " + receipt.getSku());
                        if (receipt.getSku().contentEquals(amazonSKU)) {
                            isAmazonPremium = true;
                            completePremiumUpgrade();
                            Log.d("PremiumHelper", "Amazon premium purchase on account!");
                        }
                    }
                    if (response.hasMore())
                        PurchasingService.getPurchaseUpdates(reset);
                    Log.d("PremiumHelper", "Purchase Updates Success");
                    break;
                default:
                    Log.d("PremiumHelper", "Purchase Updates Failed");
            }
        }

        @Override
        public void onUserDataResponse(UserDataResponse userDataResponse) {

        }
    }

    public void setOnPremiumUpgradedListener(onPremiumUpgradedListener responseListener) {
        this.premiumUpgraded = responseListener;
    }

    private void broadcastPremiumSuccess() {
        if (premiumUpgraded == null) {
            Toast.makeText(activity, "Thank you for your support!  You may need to restart the app for your settings to take effect.", Toast.LENGTH_LONG).show();
        } else {
            premiumUpgraded.onPremiumUpgraded(marketname);
        }
    }

    public interface onPremiumUpgradedListener {
        public void onPremiumUpgraded(String marketname);
    }

    /**
     * The null button listener means "Ok" just dismisses the dialog. The title is optional.
     */
    private void popAlert(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("Ok", null );
        if(title != null)
            alertDialog.setTitle(title);
        alertDialog.create().show();
    }

    /**
     * Takes its arguments in the order app id, key id, license, and an optional volume phrase. A
     * non-null fourth argument switches to the volume endpoint and adds a "phrase" parameter.
     */
    private class ActivateLicenseKey extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String response = "";
            String server = "https://store.northwind.example/app_resources/activate_product.php";
            try {
                String volumePhrase = null;
                // handleLicenseKeyFile always passes four arguments, with null as the fourth for a
                // regular license, which keeps the default endpoint.
                if(strings.length > 3) {
                    volumePhrase = strings[3];
                    if(volumePhrase != null)
                        server = "https://store.northwind.example/app_resources/volume_activation.php";
                }

                URL url = new URL(server);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // The read timeout is 10 seconds and the connect timeout is 15 seconds. When
                // either expires, the exception handler returns "fail".
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Builds a form-encoded body. With id "a", key "b" and license "c",
                // getEncodedQuery gives "id=a&key=b&license=c", with no leading question mark.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id", strings[0])
                        .appendQueryParameter("key", strings[1])
                        .appendQueryParameter("license", strings[2]);
                if(volumePhrase != null)
                    builder.appendQueryParameter("phrase",volumePhrase);
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The body has to be fully written and the stream closed before getResponseCode,
                // which sends the request and waits for the reply.
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    // Lines are joined with no separator, so a reply of "success" followed by a
                    // newline becomes exactly "success".
                    while ((line=br.readLine()) != null) {
                        response+=line;
                    }
                }
                else {
                    // Any status other than 200 becomes "fail", which onPostExecute reports as a
                    // connection error.
                    response="fail";
                }

            } catch (Exception e) {
                // Every failure, including a malformed URL or an I/O error, is mapped to "fail".
                e.printStackTrace();
                if(e.getMessage() != null)
                    Log.e("Premium Helper",e.getMessage());
                response = "fail";
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("Premium Helper", "Server Response: " + result);
            if(result == null || result.trim().length() == 0 || result.contentEquals("fail"))
                popAlert("Activation Error", "There was an error connecting to the activation server.  Please try again later.");
            else {
                if(result.trim().contentEquals("success")) {
                    popAlert("Activation Successful!", "Your product has been activated.  Thank you for your support!");

                    // marketname is set before broadcasting so the listener receives this store's
                    // name. Both the purchase flag and the license flag are stored.
                    marketname = "Northwind Store";
                    broadcastPremiumSuccess();
                    completePremiumUpgrade();
                    final SharedPreferences app_preferences = activity.getSharedPreferences("prefs", 0);
                    SharedPreferences.Editor editor = app_preferences.edit();
                    editor.putBoolean("license-activated", true);
                    editor.apply();
                }
                else
                    popAlert("Activation Error", result);
            }
        }
    }

    /**
     * Looks for existing folders among the app's Android/data directory, the storage root,
     * root/fileName, Documents, Downloads and Download. It lists only their direct children and
     * collects names ending in .amk or .avk, ignoring case. The first file whose decoded JSON
     * "appid" equals appID is activated, and if none matches, nothing is shown.
     */
    public void scanForAmkFile(String appID, String fileName) {
        ArrayList<File> amkLocations = new ArrayList();
        ArrayList<File> amkFiles = new ArrayList();
        File appOnlyFiles = null;
        if(activity != null) {
            String packageName = activity.getPackageName();
            if(packageName != null)
                appOnlyFiles = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + packageName);
        }
        File home = Environment.getExternalStorageDirectory();
        // If this path is a plain file, listFiles returns null and it is skipped. If it is a
        // directory, its children are scanned.
        File sDcard = new File(Environment.getExternalStorageDirectory() + "/" + fileName);
        File ddownloads = new File(Environment.getExternalStorageDirectory() + "/Downloads");
        File download = new File(Environment.getExternalStorageDirectory() + "/Download");
        File documents = new File(Environment.getExternalStorageDirectory() + "/Documents");

        if(appOnlyFiles != null && appOnlyFiles.exists())
            amkLocations.add(appOnlyFiles);
        if(home.exists())
            amkLocations.add(home);
        else
            Log.d("AMK Scanner", "Cant find " + home.getPath());
        if(sDcard.exists())
            amkLocations.add(sDcard);
        else
            Log.d("AMK Scanner", "Cant find " + sDcard.getPath());
        if(documents.exists())
            amkLocations.add(documents);
        else
            Log.d("AMK Scanner", "Cant find " + documents.getPath());
        if(ddownloads.exists())
            amkLocations.add(ddownloads);
        else
            Log.d("AMK Scanner", "Cant find " + ddownloads.getPath());
        if(download.exists())
            amkLocations.add(download);
        else
            Log.d("AMK Scanner", "Cant find " + download.getPath());

        for(File folder : amkLocations) {
            // listFiles returns null for anything that is not a directory, or when the listing
            // fails.
            File[] filelist = folder.listFiles();
            if(filelist == null)
                continue;
            for(File file : filelist) {
                if(file == null || file.getName() == null)
                    continue;
                if (file.getName().toLowerCase().endsWith(".amk") || file.getName().toLowerCase().endsWith(".avk"))
                    amkFiles.add(file);
            }
        }

        File theFile = null;
        // The search order of the folders decides which file wins when several match. Files that
        // fail to decode or parse are skipped.
        for(File f : amkFiles) {
            try {
                String contents = getStringFromFile(f);
                byte[] data = Base64.decode(contents, Base64.DEFAULT);
                String text = new String(data);
                JSONObject values = new JSONObject(text);
                String thisAppId = values.getString("appid");
                if(thisAppId.contentEquals(appID)) {
                    theFile = f;
                    break;
                }
            } catch(Exception e) {e.printStackTrace();}
        }

        if(theFile != null)
            handleLicenseKeyFile(theFile, appID, fileName);
    }

    /**
     * Returns silently when the file is missing, and refuses with an alert when the app is already
     * premium, so no activation allowance is used up. A missing "keyid" or "appid" throws, which
     * shows the unreadable-key alert.
     */
    public void handleLicenseKeyFile(File f, String appID, String fileName) {
        if(!f.exists())//did they provide the file?
            return;
        if(getIsPremium()) {
            popAlert("Activation Error", "This product has already been activated.  There is no need to use your license key right now.  Each time you activate your product using this key, you use up one of your activation allowances!");
            return;
        }
        try {
            String contents = getStringFromFile(f);
            byte[] data = Base64.decode(contents, Base64.DEFAULT);
            String text = new String(data);
            Log.d("Premium Helper", "Got Key Data");
            JSONObject values = new JSONObject(text);
            String keyID = values.getString("keyid");
            String thisAppId = values.getString("appid");
            String thisLicense = null;
            String volumePhrase = null;
            // A plain "license" takes precedence over "vlicense". Only the volume form reads
            // "phraseid", which makes the request go to the volume endpoint.
            if(values.has("license"))
                thisLicense = values.getString("license");
            else if(values.has("vlicense")) {
                thisLicense = values.getString("vlicense");
                volumePhrase = values.getString("phraseid");
            }

            if(thisLicense != null && thisAppId.contentEquals(appID))
                new ActivateLicenseKey().execute(thisAppId, keyID, thisLicense, volumePhrase);
            else
                popAlert("Incorrect License Key", "This license key is not for " + fileName + ".  Northwind Store License Keys can only be used with the product that they were generated for.");
        } catch(Exception e) {
            popAlert("Activation Error", "This .amk key file cannot be read!  Make sure that it is a valid key file from Northwind Labs.");
        }
    }

    /**
     * Returns the whole file as text, with a newline after every line.
     */
    private static String getStringFromFile (File f) throws Exception {
        FileInputStream fin = new FileInputStream(f);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

    /**
     * Closing the reader also closes the stream passed in, so that stream cannot be read again.
     * The later fin.close in getStringFromFile then has no effect.
     */
    private static String convertStreamToString(InputStream is) throws Exception {//only call this once
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // A newline is appended even after the last line, so a one-line file "abc" returns
            // "abc\n".
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

}
