package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Pair;

import com.bravimex.apps.library.AnalyticsHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnalyticsTest extends WebAppTestBase {

    /**
     * Each row holds {task class simple name, first parameter, task}, in the order the tasks were
     * started.
     */
    private List<Object[]> tasks;

    @Override
    public void startApp() {
        // The hook goes in before super.startApp so the hits sent during start-up are recorded as
        // well.
        tasks = catchTasks("AnalyticsDataSender");
        super.startApp();
    }

    /** From now on records each AsyncTask started as {class name, first parameter, task}; the named ones are not run. */
    public static List<Object[]> catchTasks(String hold) {
        // Copy-on-write because tasks may be started from pool threads while the test walks the
        // list.
        List<Object[]> started = new CopyOnWriteArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            // this$0, mWorker and mParams are AsyncTask's own internal field names; the runnable
            // handed to the executor is read through them.
            AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(r, "this$0");
            Object[] params = ReflectionHelpers.getField(ReflectionHelpers.getField(task, "mWorker"), "mParams");
            String name = task.getClass().getSimpleName();
            started.add(new Object[]{name, params.length > 0 ? params[0] : null, task});
            // This is a substring test on hold, so a task whose simple name is any part of hold is
            // held as well.
            if (!hold.contains(name)) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
            }
        });
        return started;
    }

    // the analytics hits held so far, each as the values of the given fields
    @SuppressWarnings("unchecked")
    private List<String> hits(String... fields) {
        List<String> hits = new ArrayList<>();
        for (Object[] t : tasks) {
            if (t[0].equals("AnalyticsDataSender")) {
                StringBuilder hit = new StringBuilder();
                for (Pair<String, String> p : (List<Pair<String, String>>) t[1]) {
                    // Values come out in the order the hit lists its pairs, not in the order of
                    // fields; pairs not asked for add nothing.
                    hit.append(Arrays.asList(fields).contains(p.first) ? p.second + " " : "");
                }
                // trim drops the trailing space; a hit holding none of the fields becomes "".
                hits.add(hit.toString().trim());
            }
        }
        return hits;
    }

    // job 29: the first start sends the install and the package, every start the main screen (app and global tracker)
    @Test
    public void installIsSentOnceScreensEveryStart() {
        String[] fields = {"tid", "t", "ec", "ea", "el", "cd"};
        List<String> first = Arrays.asList("3456 event Installation Edition 2", "UA-00000000-16 event Installation Edition 2",
                "3456 event Package Check Android com.bravimex.webapp.core", "3456 appview Main", "UA-00000000-16 appview Web App");
        assertEquals(first, hits(fields));
        tasks.clear();
        start(new Intent(Intent.ACTION_MAIN));
        // Items 3 and 4 of first are the two screen hits; install and package are not sent again.
        assertEquals(first.subList(3, 5), hits(fields));
    }

    // with no installer (or none that looks like a package) the edition picks the store sent with screens
    @Test
    public void storeFallsBackByEdition() {
        // "adb" is not taken as a package, so edition 3 falls back as if there were no installer;
        // an unknown edition such as 7 gives "".
        assertEquals("com.bravimex.market", store(null, "1"));
        assertEquals("com.android.vending", store(null, "2"));
        assertEquals("com.amazon.venezia", store("adb", "3"));
        assertEquals("", store(null, "7"));
        assertEquals("org.example.store", store("org.example.store", "3"));
    }

    private String store(String installer, String edition) {
        // The installer is set before the helper is built, and the list is cleared so get(0) is
        // this screen hit.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), installer);
        tasks.clear();
        new AnalyticsHelper(activity, "UA-1", "App", "1.0", edition).trackScreen("S", false);
        return hits("aiid").get(0);
    }

    // the install flag stays set although no hit got through; one client id is kept until the data is cleared
    @Test
    public void installFlagAndClientId() {
        SharedPreferences prefs = activity.getSharedPreferences("ah_prefs", 0);
        // The id is read before anything below runs; "0" only marks a missing id and is ruled out
        // later.
        String id = prefs.getString("ah_uuid", "0");
        tasks.clear();
        AnalyticsHelper ah = new AnalyticsHelper(activity, "UA-1", "App", "1.0", "2");
        // The install flag set at start-up still holds, so this sends nothing; the two hits come
        // from trackEvent to both trackers.
        ah.trackInstall("2");
        ah.trackEvent("c", "a", "l", true);
        assertEquals(Arrays.asList("UA-1 " + id, "UA-00000000-16 " + id), hits("tid", "cid"));
        // Clearing the prefs drops both the install flag and the client id, so a new id is made
        // below.
        prefs.edit().clear().commit();
        tasks.clear();
        ah = new AnalyticsHelper(activity, "UA-1", "App", "1.0", "2");
        ah.trackInstall("2");
        ah.trackInstall("2");
        String newId = prefs.getString("ah_uuid", "0");
        assertTrue(!newId.equals(id) && !newId.equals("0"));
        // All three hits come from the first trackInstall: install to both trackers and package
        // check to the app's; the second call sends nothing.
        assertEquals(Arrays.asList("UA-1 " + newId, "UA-00000000-16 " + newId, "UA-1 " + newId), hits("tid", "cid"));
    }

    // a sale goes to the app's and the commerce tracker under one transaction id, at 70% of the price
    @Test
    public void transactionGoesToBothTrackers() {
        tasks.clear();
        activity.getAh().trackProductTransaction("premium", "Web App Premium", 10.0);
        List<String> sale = hits("tid", "t", "ti", "ta", "tr");
        // A price of 10.0 is sent as 7.0 (70%), under a transaction id made of "t" and four
        // digits.
        assertTrue(sale.get(0).matches("3456 transaction t\\d{4} Web App Premium 7.0"));
        // The commerce copy must match in every field except the tracker id.
        assertEquals(sale.get(0).replace("3456", "UA-00000000-17"), sale.get(1));
    }
}
