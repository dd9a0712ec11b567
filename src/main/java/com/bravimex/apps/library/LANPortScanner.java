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
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Probes every host (1 to 254) of the device's /24 subnet on one TCP port. The scan starts from the
 * constructor on a small thread pool, and the listener is called once, on the main thread, with
 * the addresses that accepted the connection.
 */
public class LANPortScanner {

    // at most this many probes are open at the same time
    private static final int SCAN_THREADS = 32;

    private final int port;
    private final int timeoutMs;
    private final OnScanCompleteListener listener;
    private final ArrayList<String> foundHosts = new ArrayList<>();
    private final AtomicInteger remaining = new AtomicInteger(0);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public LANPortScanner(int port, int timeoutMs, OnScanCompleteListener listener) {
        this.port = port;
        this.timeoutMs = timeoutMs;
        this.listener = listener;
        startScan();
    }

    /**
     * The first IPv4 address of this device that is not a loopback address, or null when there is
     * none. The interface itself may be the loopback one (the address is what counts).
     */
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return null;
            }
            for (NetworkInterface ni : Collections.list(interfaces)) {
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

    private void startScan() {
        String localAddress = getLocalIpAddress();
        String[] splitAddress = (localAddress == null) ? new String[0] : localAddress.split("\\.");

        // not on a network: report an empty list
        if (splitAddress.length != 4) {
            finish();
            return;
        }

        String scanBase = splitAddress[0] + "." + splitAddress[1] + "." + splitAddress[2] + ".";
        Log.d("LANPortScanner", "scanning " + scanBase + "1-254 on port " + port);

        remaining.set(254);
        ExecutorService pool = Executors.newFixedThreadPool(SCAN_THREADS);
        for (int host = 1; host <= 254; host++) {
            final String checkThisIP = scanBase + host;
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    if (probe(checkThisIP)) {
                        synchronized (foundHosts) {
                            foundHosts.add(checkThisIP);
                        }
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

    // true when the host accepts a connection on our port within the timeout
    private boolean probe(String ip) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, port), timeoutMs);
            Log.d("LANPortScanner", "FOUND: " + ip + ":" + port);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    private void finish() {
        final ArrayList<String> result;
        synchronized (foundHosts) {
            result = new ArrayList<>(foundHosts);
        }
        // probes end in any order, so sort by the last part of the address
        Collections.sort(result, (a, b) -> Integer.compare(lastOctet(a), lastOctet(b)));

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.scanComplete(result);
                }
            }
        });
    }

    private static int lastOctet(String ip) {
        return Integer.parseInt(ip.substring(ip.lastIndexOf('.') + 1));
    }

    public interface OnScanCompleteListener {
        void scanComplete(ArrayList<String> ports);
    }
}
