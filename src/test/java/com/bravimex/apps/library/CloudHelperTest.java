package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

/** Job 30's CloudHelper: when the cloud listing is requested (each request is one background task, counted, not run). */
@RunWith(RobolectricTestRunner.class)
public class CloudHelperTest {

    private int requests = 0;

    @Before
    public void countRequests() {
        ShadowPausedAsyncTask.overrideExecutor(r -> requests++);
    }

    private CloudHelper helper(String mid, String fak, String fid) {
        return new CloudHelper(RuntimeEnvironment.getApplication(), new File("app"), mid, fak, fid);
    }

    @Test
    public void listingNeedsKeyAccountAndMarket() {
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
    }
}
