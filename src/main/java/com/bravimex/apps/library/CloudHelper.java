/*
 * Sends a listing request to a cloud API whose URL path is built from a facebook api key, a
 * facebook account id and the market id, and logs the first line of the reply. The constructor or
 * setFacebookInfo triggers it through createCloudPlaceholders, which runs a DataSender task off
 * the main thread. onPostExecute hands a "getlisting" reply to parseAndHandleCloudListing.
 * fetchedCloudAtInit keeps setFacebookInfo from repeating the constructor's request for the same
 * account.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class CloudHelper {

    private Context context;
    private File localFolder;

    /**
     * Set true only by the constructor, when both facebook values are not "0"; cleared when
     * setFacebookInfo receives a different account id.
     */
    private boolean fetchedCloudAtInit = false;

    /**
     * As in the rest of the class, "0" marks a value as unset.
     */
    private String baseCloudAPI = "https://cloud.vendor.example:2728/";
    private String apeMarketId = "0";
    private String facebookApiKey = "0";
    private String facebookAccountId = "0";

    public CloudHelper(Context c, File f, String mid, String fak, String fid){

        context = c;
        localFolder = f;

        apeMarketId = mid;
        // If either facebook value is null, both stay "0" and no request is made.
        if (fak != null && fid != null) {
            facebookApiKey = fak;
            facebookAccountId = fid;
            if (!facebookApiKey.contentEquals("0") && !facebookAccountId.contentEquals("0")) {
                fetchedCloudAtInit = true;

                createCloudPlaceholders();
            }
        }

        Log.d("CloudHelper", "CloudHelper is Init!");

    }

    public void setFacebookInfo(String fak, String fid) {
        Log.d("CloudHelper", "got facebook accountid: " + fid);
        // Null input resets both values to "0" without a request. A new account id triggers a
        // request, while the constructor's own account does not. Because only the constructor sets
        // the flag, repeating the same id after an unset start requests each time.
        if (fak == null || fid == null) {
            facebookApiKey = "0";
            facebookAccountId = "0";
        }
        else {
            if ( !fid.contentEquals(facebookAccountId) ) {
                fetchedCloudAtInit = false;
            }
            facebookApiKey = fak;
            facebookAccountId = fid;
            if (fetchedCloudAtInit == false) createCloudPlaceholders();
        }

    }

    public void setLocalFolder(File f) {
        localFolder = f;
    }

    /**
     * Requires all three values to be set. Example: key K, account A and market 7 give base +
     * "K/A/7". The empty pair list makes DataSender use GET.
     */
    private void createCloudPlaceholders() {
        if (!facebookApiKey.contentEquals("0")
                && !apeMarketId.contentEquals("0")
                && !facebookAccountId.contentEquals("0")) {
            String cloudUrl = baseCloudAPI + facebookApiKey + "/" + facebookAccountId + "/" + apeMarketId;
            List<Pair> listPair = new ArrayList<>();
            DataSender ds = new DataSender(cloudUrl, "getlisting");
            ds.execute(listPair);
        }

    }


    /**
     * Joins the pairs as a form-encoded body in list order. Example: [("a","1"), ("b","x y")]
     * gives "a=1&b=x+y". Both members must be Strings or the cast throws.
     */
    private String getQuery(List<Pair> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode((String) pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode((String) pair.second, "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Performs one HTTP request per execute; apiFunction tells onPostExecute how to handle the
     * reply.
     */
    private class DataSender extends AsyncTask<List<Pair>, Void, String> {

        private String apiUrl;
        private String apiFunction;

        public DataSender(String apiUrlIn, String apiFunctionIn) {
            apiUrl = apiUrlIn;
            apiFunction = apiFunctionIn;
        }

        protected String doInBackground(List<Pair> ... args) {

            // The url carries the api key, so it is not logged.
            Log.d("CloudHelper", "requesting "+apiFunction);

            // A non-empty pair list is sent as a POST body; an empty list makes a plain GET.
            String method = ( args[0].size() > 0 ) ? "POST" : "GET";

            HttpURLConnection conn = null;
            try {

                URL url = new URL(apiUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod(method);

                conn.setDoInput(true);

                // Only a POST has a body; opening the output stream would turn a GET into a POST.
                if (method.contentEquals("POST")) {
                    conn.setDoOutput(true);

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(getQuery(args[0]));
                    writer.flush();
                    writer.close();
                    os.close();
                }

                conn.connect();

                String line;
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream())
                );
                // Only the first line of the response is used.
                while ((line = reader.readLine()) != null) {
                    return line;
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Returned when the request throws or the reply has no lines; onPostExecute logs it as
            // an error.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            if ( result == null ) {
                Log.e("CloudHelper", "Null result for "+apiFunction);
                return;
            }

            // Only "getlisting" replies are handled; other function names are ignored.
            if ( apiFunction.contentEquals("getlisting") ) {
                parseAndHandleCloudListing(result);
            }

        }


    }

    /**
     * Only logs the reply.
     */
    private void parseAndHandleCloudListing(String listing) {

        Log.d("CloudHelper", "Listing Back: " + listing);


    }

}
