package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/** Job 30's CloudHelper: when the cloud listing is requested (each request is one background task, counted, not run, but for the last). */
@RunWith(RobolectricTestRunner.class)
public class CloudHelperTest {

    /**
     * Each task handed to the executor adds one; none of them runs.
     */
    private int requests = 0;

    @Before
    public void countRequests() {
        // Replacing the executor means a request is counted instead of sent.
        ShadowPausedAsyncTask.overrideExecutor(r -> requests++);
    }

    private CloudHelper helper(String mid, String fak, String fid) {
        return new CloudHelper(RuntimeEnvironment.getApplication(), new File("app"), mid, fak, fid);
    }

    @Test
    public void listingNeedsKeyAccountAndMarket() throws Exception {
        // Each of these lacks one thing (a null key, account "0" or market "0"), so none sends a
        // request; setting the info later does not get past market "0".
        helper("77", null, "a");
        helper("77", "k", "0");
        helper("0", "k", "a");
        helper("0", null, null).setFacebookInfo("k", "a");
        assertEquals(0, requests);

        CloudHelper ch = helper("77", "k", "a");
        assertEquals(1, requests);
        // fetched at construction: the same account is not asked again, a new one is
        ch.setFacebookInfo("k", "a");
        assertEquals(1, requests);
        ch.setFacebookInfo("k", "b");
        assertEquals(2, requests);
        // a null clears both values and sends nothing
        ch.setFacebookInfo(null, "b");
        assertEquals(2, requests);

        // the listing, with no parameters, is asked for with a GET
        try (ServerSocket cloud = new ServerSocket(0)) {
            // Timeouts make a missing request fail the test instead of hanging it.
            cloud.setSoTimeout(5000);
            // The base URL points at the local socket, so the request line can be read.
            ReflectionHelpers.setField(ch, "baseCloudAPI", "http://127.0.0.1:" + cloud.getLocalPort() + "/");
            // A real pool, so this last request actually runs.
            ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            ch.setFacebookInfo("k", "c");
            try (Socket s = cloud.accept()) {
                s.setSoTimeout(5000);
                // The path is key/account/market: "/k/c/77".
                assertEquals("GET /k/c/77 HTTP/1.1", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
            }
        }
    }
}
