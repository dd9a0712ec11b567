/*
 * Binds a listening socket on one address and port, starts a scan for that port with a 2000
 * timeout, and checks that the callback fires once, with a list holding only that address, on the
 * main looper's thread. The test idles the main looper while polling with a ten-second limit. It
 * then waits 300 ms and idles again, so any second delivery would be counted before the socket
 * closes.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LANPortScannerTest {

    @Test
    public void theOpenPortIsReportedOnceOnTheMainThread() throws Exception {
        List<ArrayList<String>> results = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        try (ServerSocket nine = new ServerSocket()) {
            nine.bind(new InetSocketAddress("10.203.0.9", 47330));
            new LANPortScanner(47330, 2000, ports -> {
                results.add(ports);
                threads.add(Thread.currentThread());
            });
            long end = System.currentTimeMillis() + 10000;
            while (results.isEmpty()) {
                assertTrue(System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, results.size());
        assertEquals(Arrays.asList("10.203.0.9"), results.get(0));
        // Under Robolectric the main looper's thread is the test thread itself, so this shows the
        // callback was posted to the main looper.
        assertEquals(Looper.getMainLooper().getThread(), threads.get(0));
    }
}
