package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import sharedreshost.SharedResourceHost;

public class NetworkTest extends WebAppTestBase {

    /**
     * Waits until the WebView's last loaded URL starts with prefix, for calls whose trailing
     * argument is not checked.
     */
    private void awaitCallStarting(String prefix) {
        await(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith(prefix));
    }

    // hangs up with a reset: the app's reading thread ends on the error
    private static boolean reset(Socket s) throws IOException {
        // A zero linger makes close send a reset instead of a normal shutdown; returning false
        // lets the call stand as a wait condition that is not yet met.
        s.setSoLinger(true, 0);
        s.close();
        return false;
    }

    private static BufferedReader reader(Socket s) throws IOException {
        // The 5 s read timeout makes a missing line fail the test instead of blocking it.
        s.setSoTimeout(5000);
        return new BufferedReader(new InputStreamReader(s.getInputStream()));
    }

    @Test
    public void tcpServerAndClientCarryLinesToAndFromThePage() throws Exception {
        // The page's server on port 47301 is the first socket, so its id is 1.
        page.createTcpSocket(47301);
        awaitPageCall("javascript:wacTcpSocketCreated(1);");
        Socket peer = new Socket("10.203.0.1", 47301);
        BufferedReader in = reader(peer);
        try {
            new PrintWriter(peer.getOutputStream(), true).println("it's up");
            // The apostrophe arrives escaped inside the JavaScript string.
            awaitCallStarting("javascript:wacRecieveSocketMessage(1,'it\\'s up','");
            page.sendTcpSocketMessage(1, "hello", null);
            assertEquals("hello", in.readLine());
        } finally {
            page.closeTcpSocket(1);
            reset(peer);
        }
        // Once closed, the server must refuse connections; a connect that still succeeds is reset
        // and the wait tries again.
        await(() -> {
            try {
                return reset(new Socket("10.203.0.1", 47301));
            } catch (IOException refused) {
                return true;
            }
        });

        try (ServerSocket lan = new ServerSocket()) {
            lan.bind(new InetSocketAddress("10.203.0.7", 47302));
            // The trailing 9 comes back unchanged as the second argument of wacTcpSocketConnected,
            // after the new id 2.
            page.connectToTcpServer("10.203.0.7", 47302, 9);
            awaitPageCall("javascript:wacTcpSocketConnected(2,9);");
            Socket s = lan.accept();
            in = reader(s);
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            out.println("ping");
            awaitCallStarting("javascript:wacRecieveSocketMessage(2,'ping','");
            page.sendTcpSocketMessage(2, "pong", null);
            assertEquals("pong", in.readLine());
            page.closeTcpSocket(2);
            out.println("bye");
            // the client reads one more line, then hangs up
            assertEquals(-1, in.read());
            s.close();
        } finally {
            // Closes socket 2 again for the paths where an assertion failed before the earlier
            // close.
            page.closeTcpSocket(2);
        }
    }

    @Test
    public void lanAddressPortScanAndGet() throws Exception {
        assertEquals("10.203.0.1", page.getLocalIp());
        SharedResourceHost web = new SharedResourceHost("10.203.0.7", 47304);
        // The apostrophe in the name tests escaping in the wacNativeGetBack call.
        web.setName("it's here");
        web.start();
        // an open page server must not hold up the other background work
        page.createTcpSocket(47305);
        try {
            page.scanLanForPorts(47304);
            awaitPageCall("javascript:wacAllPortsScanDone();");
            assertEquals("[\"10.203.0.7\"]", page.returnAllPorts());
            page.nativeGet("a", "http://10.203.0.7:47304/");
            awaitPageCall("javascript:wacNativeGetBack('a','it\\'s here');");
            page.nativeGet("b", "http://10.203.0.8:47304/");
            // An address with no server gives an empty string body.
            awaitPageCall("javascript:wacNativeGetBack('b','');");
        } finally {
            web.stop();
            // The page server opened on 47305 was this test's first socket, so its id is 1.
            page.closeTcpSocket(1);
        }
    }
}
