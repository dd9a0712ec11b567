/*
 * Starts the TCP server on a fixed local port in its own thread and connects three clients, each
 * on its own socket thread, to check message routing. Without auto-broadcast, a client's message
 * reaches only the host listener; with it, the message also reaches the other clients. Server
 * broadcasts go to one client chosen by id or to all clients, and do not call the host listener.
 * Blocking queues collect what each listener hears, so every wait has a five-second limit. Finally
 * the server is disconnected, and a new client is checked to report a bad socket.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TCPServerTest {

    private final LinkedBlockingQueue<String> hostHeard = new LinkedBlockingQueue<>();

    /**
     * Waits up to five seconds for the client to report that it is running, then 100 ms more as a
     * margin before messages are sent.
     */
    private TCPClient client(LinkedBlockingQueue<String> heard) throws Exception {
        TCPClient c = new TCPClient("127.0.0.1", 47320);
        c.setMessageRecievedListener((id, message, guid) -> heard.add(message));
        new TCPServer.SocketThread(c).start();
        for (int i = 0; i < 500 && !c.getServerRunning(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        return c;
    }

    // what the host listener got next, as "message from sender"
    private String[] nextHeard() throws InterruptedException {
        String s = hostHeard.poll(5, TimeUnit.SECONDS);
        assertTrue(s != null);
        return s.split("\n");
    }

    /**
     * Collects everything a client hears until the broadcast w arrives. Because w is sent last on
     * the same connection, the list holds all earlier traffic for that client.
     */
    private static List<String> untilW(LinkedBlockingQueue<String> q) throws InterruptedException {
        List<String> got = new ArrayList<>();
        while (!got.contains("w")) {
            String s = q.poll(5, TimeUnit.SECONDS);
            assertTrue(s != null);
            got.add(s);
        }
        return got;
    }

    @Test
    public void broadcastSkipsTheSenderAndHonoursOneTarget() throws Exception {
        TCPServer server = new TCPServer(47320);
        server.setMessageRecievedListener((message, guid) -> hostHeard.add(message + "\n" + guid));
        Thread serving = new Thread(server::run);
        serving.start();
        LinkedBlockingQueue<String> aq = new LinkedBlockingQueue<>(), bq = new LinkedBlockingQueue<>(), cq = new LinkedBlockingQueue<>();
        TCPClient a = client(aq), b = client(bq), c = client(cq);

        // without auto-broadcast a message goes to the host only
        a.sendMessage("a");
        // The host listener joins the message and the sender's id with a newline, so part 1 is the
        // id the server gave the client; b's id is used later to target it.
        String aGuid = nextHeard()[1];
        b.sendMessage("b");
        String bGuid = nextHeard()[1];
        c.sendMessage("c");
        assertEquals("c", nextHeard()[0]);

        // with it, to the other clients and the host
        server.setAutoBroadcast(true);
        a.sendMessage("y");
        assertEquals(Arrays.asList("y", aGuid), Arrays.asList(nextHeard()));
        // from the server: one socket, or everyone; the host listener is not called
        server.broadcastMessage("z", "server", bGuid);
        server.broadcastMessage("w", "server", null);

        // a sent y, so it hears only w. b gets y, the targeted z and w. c gets y and w, but not z.
        assertEquals(Arrays.asList("w"), untilW(aq));
        assertEquals(Arrays.asList("y", "z", "w"), untilW(bq));
        assertEquals(Arrays.asList("y", "w"), untilW(cq));
        // y was already taken off the host queue, so an empty queue shows that the server's own
        // broadcasts did not reach the host listener.
        assertTrue(hostHeard.isEmpty());
        assertTrue(!aGuid.contentEquals(bGuid));

        // disconnect ends the accept loop and frees the port; a client that then cannot connect ends its run quietly
        server.disconnect();
        serving.join(5000);
        assertTrue(!serving.isAlive());
        TCPClient lost = new TCPClient("127.0.0.1", 47320);
        // The client already reports a bad socket straight after construction, because the port
        // has been freed; run then returns without throwing.
        assertTrue(lost.getBadSocket());
        lost.run();
    }
}
