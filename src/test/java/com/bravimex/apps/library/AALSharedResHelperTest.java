/*
 * Starts a local shared-resource host that offers one raw printer and three scanners, then checks
 * what the helper finds there: the host address, the printer name and config, and the scanners
 * that have a feeder or a flatbed. It then checks that raw print data is sent only when the full
 * address is given. The test idles Robolectric's main looper in a polling loop with a ten-second
 * limit, so work posted there can run. The host is stopped in finally, so its port is released
 * even when an assertion fails.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import sharedreshost.SharedResourceHost;

@RunWith(RobolectricTestRunner.class)
public class AALSharedResHelperTest {

    @Test
    public void capabilitiesAreReadAndPrintRawNeedsTheExactAddress() throws Exception {
        SharedResourceHost host = new SharedResourceHost("10.203.0.7", 2734);
        host.setRawPrinter("Receipt", "Q0ZH");
        host.addScanner("s1", "Flatbed", false, true);
        host.addScanner("s2", "Feeder", true, false);
        host.addScanner("s3", "Nothing", false, false);
        host.start();
        try {
            AALSharedResHelper helper = new AALSharedResHelper();
            ArrayList<AALSharedResHelper.LauncherSharedResource> shares = helper.getFoundShares();
            long end = System.currentTimeMillis() + 10000;
            // Waits for both a share and a non-empty scanner list, so the capability checks below
            // do not race the discovery.
            while (shares.isEmpty() || shares.get(0).getScanners().isEmpty()) {
                assertTrue(System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            AALSharedResHelper.LauncherSharedResource share = shares.get(0);
            assertEquals(1, shares.size());
            // The stored address carries the scheme and the port, and that exact string is what
            // printRaw accepts below.
            assertEquals("http://10.203.0.7:2734", share.getHostAddress());
            assertTrue(share.getHasRawPrinter());
            assertEquals("Receipt", share.getRawPrinterName());
            assertEquals("Q0ZH", share.getRawPrinterConfigBase64());
            // a scanner with neither feeder nor flatbed is left out
            ArrayList<AALSharedResHelper.LauncherSharedResourceScanner> scanners = share.getScanners();
            assertEquals(2, scanners.size());
            assertEquals("s1", scanners.get(0).getScannerId());
            assertTrue(scanners.get(0).getHasFlatbed() && !scanners.get(0).getHasFeeder());
            assertEquals("Feeder", scanners.get(1).getScannerName());
            assertTrue(scanners.get(1).getHasFeeder() && !scanners.get(1).getHasFlatbed());

            // The bare host without scheme and port must not produce a job, so only the second
            // call's "yes" should reach the printer.
            helper.printRaw("10.203.0.7", "no");
            helper.printRaw("http://10.203.0.7:2734", "yes");
            // Waits up to five seconds for one job. The count check that follows confirms the
            // bare-address call added none.
            assertTrue(host.waitForPrintJobs(1, 5000));
            assertEquals(1, host.getPrintJobs().size());
            assertEquals("yes", new String(host.getLastPrintJob(), "UTF-8"));
        } finally {
            host.stop();
        }
    }
}
