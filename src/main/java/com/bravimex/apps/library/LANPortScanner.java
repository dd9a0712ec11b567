package com.bravimex.apps.library;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Probes every host (1 to 254) of the device's /24 subnet on one TCP port. The scan starts from the
 * constructor on a small thread pool, and the listener is called once, on the main thread, with
 * the addresses that accepted the connection.
 */
public class LANPortScanner {

    private final ArrayList<String> foundHosts = new ArrayList<>();
    private final AtomicInteger remaining = new AtomicInteger(254);
    private final OnScanCompleteListener listener;

    public LANPortScanner(final int port, final int timeoutMs, OnScanCompleteListener listener) {
        this.listener = listener;

        String localAddress = getLocalIpAddress();
        // not on a network: report an empty list
        if (localAddress == null) {
            finish();
            return;
        }

        String scanBase = localAddress.substring(0, localAddress.lastIndexOf('.') + 1);
        Log.d("LANPortScanner", "scanning " + scanBase + "1-254 on port " + port);

        // at most 32 probes are open at the same time
        ExecutorService pool = Executors.newFixedThreadPool(32);
        for (int host = 1; host <= 254; host++) {
            final String checkThisIP = scanBase + host;
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(checkThisIP, port), timeoutMs);
                        Log.d("LANPortScanner", "FOUND: " + checkThisIP + ":" + port);
                        synchronized (foundHosts) {
                            foundHosts.add(checkThisIP);
                        }
                    } catch (Exception e) {
                        // nothing there
                    }
                    // the last probe to end reports the result
                    if (remaining.decrementAndGet() == 0) {
                        finish();
                    }
                }
            });
        }
        // the queued probes still run; the threads end once the queue is empty
        pool.shutdown();
    }

    // The first IPv4 address of this device that is not a loopback address, or null when there is none
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.d("LANPortScanner", "getLocalIpAddress failed: " + e.getMessage());
        }
        return null;
    }

    private void finish() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.scanComplete(foundHosts);
            }
        });
    }

    public interface OnScanCompleteListener {
        void scanComplete(ArrayList<String> ports);
    }
}
