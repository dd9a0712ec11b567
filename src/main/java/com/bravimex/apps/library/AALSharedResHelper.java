package com.bravimex.apps.library;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scans the local /24 subnet for hosts answering on port 2734 and collects them as shared
 * resources. The scan starts from the constructor and runs on background threads, so results
 * arrive after the constructor returns.
 */
public class AALSharedResHelper {

    /**
     * Filled from up to 255 checker threads and read from the caller's thread through
     * getFoundShares; the list grows as hosts reply and is never cleared.
     */
    private ArrayList<LauncherSharedResource> foundShares = new ArrayList<>();

    // constructor
    public AALSharedResHelper() {
        // attempt to find shares here
        findApeAppsLauncherResources();
    }

    // find resources
    private void findApeAppsLauncherResources() {
        // first check to make sure we have a local address
        String localAddress = LANPortScanner.getLocalIpAddress();
        // No local address means nothing can be scanned, so the list stays empty.
        if (localAddress == null) {
            // not on the network
            return;
        }

        // split it
        String[] splitAddress = localAddress.split("\\.");
        if (splitAddress.length < 3) {
            // something wrong with the ip address
            return;
        }

        // build starter IP address
        String scanBase = splitAddress[0] + "." + splitAddress[1] + "." + splitAddress[2] + ".";

        // start a scanner for each
        for (int thisAddress = 1; thisAddress < 256; thisAddress++) {
            // Hosts 1 through 255 are probed, which includes the device's own address and the .255
            // address.
            String checkThisIP = scanBase + Integer.toString(thisAddress);
            // Every probe goes to plain HTTP on port 2734; the resource's host address is stored
            // in this form and later has "/method" appended to it.
            String checkThisAddress = "http://" + checkThisIP + ":2734";

            // start the checker
            ResourceCheckerThread thisThread = new ResourceCheckerThread(checkThisAddress);
            // One thread per address, so a full scan starts 255 threads at once with no limit and
            // no join.
            thisThread.start();
        }
    }

    // checks a single address for a shared resource
    public class ResourceCheckerThread extends Thread {
        String urlToCheck;

        // constructor
        public ResourceCheckerThread(String urlToCheckParam) {
            urlToCheck = urlToCheckParam;
        }

        // run
        @Override
        public void run() {
            // Any failure, such as a refused connection, a timeout or a bad URL, is taken to mean
            // no resource is at this address and is silently dropped.
            try {
                // attempt request
                URL servicesUrl = new URL(urlToCheck);
                // No connect timeout is set here, so an address that never answers holds its
                // thread until the system gives up.
                URLConnection urlConnection = servicesUrl.openConnection();
                BufferedReader responseReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                // create the resource
                LauncherSharedResource newResource = new LauncherSharedResource();

                // get server name
                String serverName = responseReader.readLine();
                responseReader.close();

                // set resource properties
                newResource.setHostName(serverName);
                // The host address must match exactly what printRaw is later given, because
                // printRaw compares the two strings.
                newResource.setHostAddress(urlToCheck);
                // The first line of the response is a provisional host name; the capabilities
                // reply replaces it with its "server" value.
                Log.d("AALSRH", "FOUND: " + urlToCheck);

                // query capabilities
                ResourceInterfacerCaller infoCaller = new ResourceInterfacerCaller(newResource, "capabilities", null);
                // Capabilities load asynchronously, so a resource can sit in the list with no
                // scanners or printer info until the reply is parsed.
                infoCaller.execute();

                // add to our list; the checker threads add at the same time
                synchronized (foundShares) {
                    foundShares.add(newResource);
                }
            } catch (Exception notFound) {
                // don't do anything
            }
        }
    }

    // raw print class definition
    public class LauncherSharedResource {
        /**
         * Populated first by the checker thread and then by the capabilities reply; until that
         * reply arrives the printer and scanner fields keep their defaults.
         */
        private String hostName;
        private String hostAddress;
        private boolean hasRawPrinter;
        private String rawPrinterName;
        private String rawPrinterConfig;
        private ArrayList<LauncherSharedResourceScanner> availableScanners = new ArrayList<>();

        // constructor
        public LauncherSharedResource() {

        }

        // setters
        public void setHasRawPrinter(boolean hasRawPrinterIn) { hasRawPrinter = hasRawPrinterIn; }
        public void setRawPrinterName(String rawPrinterNameIn) { rawPrinterName = rawPrinterNameIn; }
        public void setRawPrinterConfig(String rawPrinterConfigIn) { rawPrinterConfig = rawPrinterConfigIn; }

        // getters
        public boolean getHasRawPrinter() { return hasRawPrinter; }
        public String getRawPrinterName() { return rawPrinterName; }
        /**
         * Returns the "rawPrintConfig" string exactly as the server sent it; nothing here decodes
         * it.
         */
        public String getRawPrinterConfigBase64() { return rawPrinterConfig; }

        public void setHostName(String hostNameIn) { hostName = hostNameIn; }
        public void setHostAddress(String hostAddressIn) { hostAddress = hostAddressIn; }
        public String getHostName() { return hostName; }
        public String getHostAddress() { return hostAddress; }

        /**
         * Replaces the list rather than emptying it, so a list previously returned by getScanners
         * keeps its old entries.
         */
        public void clearScanners() {
            availableScanners = new ArrayList<>();
        }

        public void addScanner(LauncherSharedResourceScanner newScanner) {
            availableScanners.add(newScanner);
        }

        /**
         * Returns the live list. scanDocument finds a scanner's owner by identity through
         * contains(), so callers must pass instances taken from this list.
         */
        public ArrayList<LauncherSharedResourceScanner> getScanners() {
            return availableScanners;
        }
    }

    // scanner
    public class LauncherSharedResourceScanner {
        /**
         * Populated only from a capabilities entry, and kept only if it reports a feeder or a
         * flatbed.
         */
        private String scannerName;
        private String scannerId;
        private boolean hasFlatbed = false;
        private boolean hasFeeder = false;

        // setters
        public void setScannerId(String scannerIdIn) { scannerId = scannerIdIn; }
        public void setScannerName(String scannerNameIn) { scannerName = scannerNameIn; }
        public void setHasFlatbed(boolean hasFlatbedIn) { hasFlatbed = hasFlatbedIn; }
        public void setHasFeeder(boolean hasFeederIn) { hasFeeder = hasFeederIn; }

        // getters
        public String getScannerId() { return scannerId; }
        public String getScannerName() { return scannerName; }
        public boolean getHasFlatbed() { return hasFlatbed; }
        public boolean getHasFeeder() { return hasFeeder; }
    }

    // get shares
    public ArrayList<LauncherSharedResource> getFoundShares() {
        // Returns the live list while checker threads may still be adding to it.
        return foundShares;
    }

    // print raw function
    public void printRaw( String thisHostAddress, String rawBase64 ) {
        // Sends the data to every found resource whose address matches exactly. With no match
        // nothing is sent and nothing is reported.
        Log.d("AALSRH", "PRINT RAW: " + thisHostAddress);
        Log.d("AALSRH", "PRINT RAW: " + rawBase64);
        for (int thisResCount = 0; thisResCount < foundShares.size(); thisResCount++) {
            LauncherSharedResource thisRes = foundShares.get(thisResCount);
            if (thisRes.getHostAddress().contentEquals(thisHostAddress)) {
                // send raw.  Fire interfacer
                ResourceInterfacerCaller printCaller = new ResourceInterfacerCaller(thisRes, "printraw", rawBase64);
                printCaller.execute();
            }
        }
    }

    /**
     * Only one scan callback is kept. A second call before the first completes replaces the
     * listener, and the first caller is never notified.
     */
    public void scanDocument(LauncherSharedResourceScanner useScanner, String format, onScanDoneListener scanDoneListener) {
        // add a callback
        tmpScanCallbackHolder = scanDoneListener;

        // set a default format if none provided
        if (format == null) {
            // "default" is sent as the scan source when no format is given.
            format = "default";
        }

        // attempt to scan document
        if (useScanner != null) {
            // Takes the first resource whose scanner list holds this exact scanner instance.
            // LauncherSharedResourceScanner does not override equals, so contains() compares
            // references.
            for (int thisResCount = 0; thisResCount < foundShares.size(); thisResCount++) {
                if (foundShares.get(thisResCount).getScanners().contains(useScanner)) {
                    LauncherSharedResource thisResource = foundShares.get(thisResCount);

                    // we have a resource and scanner - build post data
                    try {
                        JSONObject postData = new JSONObject();
                        postData.put("scanner", useScanner.getScannerId());
                        postData.put("source", format);
                        String postDataSend = postData.toString();

                        // interface the scanner
                        ResourceInterfacerCaller scanCaller = new ResourceInterfacerCaller(thisResource, "scanimage", postDataSend);
                        // The result is delivered later through onPostExecute. If building the
                        // JSON fails, the method still returns here and the listener is never
                        // called.
                        scanCaller.execute();
                    } catch (Exception scanFailed) {
                        scanFailed.printStackTrace();
                    }

                    // don't try to scan again here
                    return;
                }
            }
        }

        // no matching scanner - notify the listener with no result
        if (tmpScanCallbackHolder != null) {
            // Without a matching scanner, or with a null scanner, the listener gets null right
            // away.
            tmpScanCallbackHolder.onScanDone(null);
        }
        tmpScanCallbackHolder = null;
    }

    // callback for scanning
    public interface onScanDoneListener {
        void onScanDone(String base64image);
    }
    /**
     * Set by scanDocument and cleared once a scan result, or a no-scanner null, has been
     * delivered.
     */
    private onScanDoneListener tmpScanCallbackHolder;

    // resource interfacer, calls remote methods.
    // if sendPost is null, it will be a GET, otherwise a POST
    private class ResourceInterfacerCaller extends AsyncTask<List<Pair>, Void, String> {

        private String methodCall;
        private LauncherSharedResource sharedResource;
        private String sendPost;

        public ResourceInterfacerCaller(LauncherSharedResource sharedResourceParam, String methodCallParam, String sendPostParam) {
            methodCall = methodCallParam;
            sharedResource = sharedResourceParam;
            sendPost = sendPostParam;
            Log.d("AALSRH", "INTERFACE METHOD: " + methodCall);
        }

        @Override
        protected String doInBackground(List<Pair>... servicesList) {
            String downloadResponse;
            // On error the callback receives "fail" rather than null, so a failed scan reaches the
            // listener as the string "fail".
            downloadResponse = "fail";
            HttpURLConnection urlConnection = null;
            try {
                // build url
                String urlBuild = sharedResource.getHostAddress() + "/" + methodCall;
                Log.d("AALSRH", "TRYING: " + urlBuild);
                URL servicesUrl = new URL(urlBuild);

                // connect
                urlConnection = (HttpURLConnection) servicesUrl.openConnection();
                // setDoOutput(true) makes HttpURLConnection use POST even when sendPost is null,
                // so capabilities requests are not plain GETs.
                urlConnection.setDoOutput(true);

                // set the connection timeout to 2 minutes - this will also give us time to make any
                // scans that might be pending.
                urlConnection.setConnectTimeout(120000);

                // if we need to write data, then create an output stream we can push our data to
                if (sendPost != null) {
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(sendPost);
                    writer.flush();
                    writer.close();
                    os.close();
                }

                // continue with the connection
                urlConnection.connect();

                // read now
                BufferedReader responseReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                // Only the first line is read, so any result must fit on a single line, such as
                // one base64 image or one JSON object.
                downloadResponse = responseReader.readLine();
                Log.d("AALSRH", "GOT BACK: " + downloadResponse);
            } catch (Exception downloadFailed) {
                downloadFailed.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // return result
            return downloadResponse;
        }

        @Override
        protected void onPostExecute(String resultJson) {
            // readLine returns null for an empty body, and that case is ignored entirely, so a
            // scan waiter gets no callback.
            if (resultJson != null) {
                // a scan has just finished and we need to msg the watcher
                if (methodCall.contentEquals("scanimage")) {
                    if (tmpScanCallbackHolder != null) {
                        tmpScanCallbackHolder.onScanDone(resultJson);
                        tmpScanCallbackHolder = null;
                    }
                }

                // we need to process this data
                if (methodCall.contentEquals("capabilities")) {
                    // A missing key or a wrong type throws, leaving the resource partly updated
                    // from whatever was already set.
                    try {
                        // convert data to JSON object
                        JSONObject jsonParse = new JSONObject(resultJson);

                        // set values
                        sharedResource.setHostName(jsonParse.getString("server"));
                        sharedResource.setHasRawPrinter(jsonParse.getBoolean("rawPrint"));

                        // get raw data
                        if (sharedResource.getHasRawPrinter()) {
                            sharedResource.setRawPrinterName(jsonParse.getString("rawPrintName"));
                            sharedResource.setRawPrinterConfig(jsonParse.getString("rawPrintConfig"));
                        }

                        // get scanners
                        JSONArray scanners = jsonParse.getJSONArray("scanners");
                        // An empty "scanners" array leaves the earlier scanner list unchanged
                        // instead of clearing it.
                        if (scanners.length()>0) {
                            sharedResource.clearScanners();

                            // scanners exist
                            for (int thisScanner = 0; thisScanner < scanners.length(); thisScanner++) {
                                // create the scanner
                                JSONObject getScanner = scanners.getJSONObject(thisScanner);
                                LauncherSharedResourceScanner scanner = new LauncherSharedResourceScanner();

                                // get data
                                scanner.setScannerName(getScanner.getString("name"));
                                scanner.setScannerId(getScanner.getString("id"));
                                scanner.setHasFeeder(getScanner.getBoolean("hasFeeder"));
                                scanner.setHasFlatbed(getScanner.getBoolean("hasFlatbed"));

                                // this scanner doesn't disclose itself as having any means of scanning - ignore it.
                                if ((scanner.getHasFeeder()) || (scanner.getHasFlatbed())) {
                                    // add scanner to the resource
                                    sharedResource.addScanner(scanner);
                                }
                            }
                        }

                        // done - logging only
                        Log.d("AALSRH", "PARSE SUCCESS: " + sharedResource.getHostName());

                    } catch (Exception jsonParseFail) {
                        jsonParseFail.printStackTrace();
                    }
                }

            }
        }
    }
}
