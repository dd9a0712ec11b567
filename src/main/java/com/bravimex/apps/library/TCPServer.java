package com.bravimex.apps.library;

import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Manages multiple client connections
public class TCPServer {
    private OnMessageReceived mMessageListener = null;
    private ConcurrentHashMap<String, TCPClient> connectedClients;
    private boolean badSocket = false;
    private volatile boolean socketActive = false;
    private ServerSocket server;
    private boolean autoBroadcast = false;
    private int tcpServerId = 0;

    /**
     * If binding fails, server stays null and run() ends at once. Check getBadSocket first.
     */
    public TCPServer(int port)
    {
        connectedClients = new ConcurrentHashMap<String, TCPClient>();

        try {
            server = new ServerSocket(port);
        }
        catch (IOException e) {
            e.printStackTrace();
            badSocket = true;
            server = null;
        }
    }

    public void setAutoBroadcast(boolean autoBroadcastMessages)
    {
        this.autoBroadcast = autoBroadcastMessages;
    }

    public void setMessageRecievedListener(OnMessageReceived listener)
    {
        this.mMessageListener = listener;
    }

    public boolean getBadSocket()
    {
        return this.badSocket;
    }

    public void setTcpServerId(int newId)
    {
        this.tcpServerId = newId;
    }

    public int getTcpServerId()
    {
        return this.tcpServerId;
    }

    // When we want to gracefully shutdown the server and its clients
    public void disconnect()
    {
        socketActive = false;

        // Closing the server socket ends a blocked accept. For the clients this clears their flags
        // only; a thread blocked in readLine is not interrupted.
        ServerSocket listening = server;
        try {
            if (listening != null) {
                listening.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        for(TCPClient client : connectedClients.values())
        {
            client.disconnect();
        }
    }

    public void run() {
        socketActive = true;

        while(socketActive)
        {
            try {
                Socket socket = server.accept();

                TCPClient newClient = new TCPClient(socket);
                String currentGuid = newClient.getSocketGuid();
                newClient.setMessageRecievedListener(clientMessageRecieved);
                Log.d("Connected", socket.getInetAddress().toString() + " : " + currentGuid);
                // Clients are keyed by a random UUID and are removed when their thread ends.
                // broadcastMessage skips any that is not running by checking getServerRunning.
                connectedClients.put(currentGuid, newClient);

                // Each client runs on its own thread, so this listener and the map are reached
                // from several threads; the map is a concurrent one.
                new SocketThread(newClient) {
                    @Override
                    public void run() {
                        super.run();
                        connectedClients.remove(currentGuid);
                    }
                }.start();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                socketActive = false;
                badSocket = true;
            }
        }

        socketActive = false;

        try {
            if (this.server != null) {
                this.server.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            badSocket = true;
        }
        this.server = null;
    }

    private TCPClient.OnMessageReceived clientMessageRecieved = new TCPClient.OnMessageReceived() {
        @Override
        public void messageReceived(int serverId, String message, String socketGuid) {
            // With auto-broadcast, the host listener is still called, but through broadcastMessage
            // instead of directly.
            if(autoBroadcast)
            {
                broadcastMessage(message, socketGuid, null);
            }
            else
            {
                if(mMessageListener != null)
                {
                    mMessageListener.messageReceived(message.trim(), socketGuid);
                }
            }
        }
    };

    public void broadcastMessage(String message, String senderGuid, String onlySendToThisSocket)
    {
        Log.d("Got Message",message);

        if(message != null && senderGuid != null)
        {
            Iterator it = connectedClients.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                String currentGuid = pair.getKey().toString();

                // Send to everyone except for the original sender and if onlySendToThisSocket was specified
                // only send to the specified socket
                if(!currentGuid.contentEquals(senderGuid) && (onlySendToThisSocket == null || currentGuid.contentEquals(onlySendToThisSocket)))
                {
                    TCPClient connectedClient = (TCPClient)pair.getValue();

                    // Verify the socket is still connected
                    if(connectedClient.getServerRunning())
                    {
                        connectedClient.sendMessage(message);
                    }
                }
            }

            // If this method was called by a connected device and a listener is attached for host messages call it
            if(!senderGuid.contentEquals("server") && mMessageListener != null)
            {
                mMessageListener.messageReceived(message.trim(), senderGuid);
            }
        }
    }

    public interface OnMessageReceived {
        public void messageReceived(String message, String senderGuid);
    }

    /**
     * Wraps TCPClient.run so each accepted connection reads on its own thread.
     */
    public static class SocketThread extends Thread {
        private TCPClient client;

        public SocketThread(TCPClient socketClient) {
            client = socketClient;
        }

        public void run() {
            Log.d("Client Thread", client.getSocketGuid() + " is running!");

            client.run();

            Log.d("Client Thread", client.getSocketGuid() + " is dead!");
        }
    }
}
