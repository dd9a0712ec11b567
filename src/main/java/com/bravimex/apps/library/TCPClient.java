/*
 * Runs a line-based TCP connection over a socket that it opens from a host and port or receives
 * ready-made. run() blocks the calling thread: it creates the writer and reader, hands each
 * received line with the server id and GUID to the listener, and ends when the peer closes,
 * disconnect takes effect or an error occurs. It then closes the socket. sendMessage works only
 * while the writer made by run exists, and badSocket records any failure.
 */
package com.bravimex.apps.library;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.UUID;

public class TCPClient {

    private OnMessageReceived mMessageListener = null;
    private boolean badSocket = false;
    // while this is true, the client will continue running
    private volatile boolean socketActive = false;
    // used to send messages
    private PrintWriter out;
    // used to read messages from the server
    private BufferedReader in;
    private String ipad;
    private Socket socket;
    /**
     * A random UUID per instance, sent with every message so that listeners can tell the
     * connections apart.
     */
    private String socketGuid;
    private String serverMessage = null;
    private int tcpServerId = 0;

    public interface OnMessageReceived {
        public void messageReceived(int serverId, String message, String socketGuid);
    }

    /**
     * On failure the socket is left null and badSocket is set, so callers check getBadSocket
     * before calling run.
     */
    public TCPClient(String ipad, int port)
    {
        this.socketGuid = UUID.randomUUID().toString();
        this.ipad = ipad;

        try {
            this.socket = new Socket(this.ipad, port);
        }
        catch (IOException e) {
            e.printStackTrace();
            badSocket = true;
            this.socket = null;
        }

        Log.d("New Client","Client connected with address!");
    }

    public TCPClient(Socket socket)
    {
        this.socket = socket;
        this.socketGuid = UUID.randomUUID().toString();

        Log.d("New Client","Client connected with a socket!");
    }

    public void setMessageRecievedListener(OnMessageReceived listener)
    {
        this.mMessageListener = listener;
    }

    public void setTcpServerId(int newId)
    {
        this.tcpServerId = newId;
    }

    public int getTcpServerId()
    {
        return this.tcpServerId;
    }

    public String getSocketGuid()
    {
        return socketGuid;
    }

    public boolean getBadSocket()
    {
        return  this.badSocket;
    }

    public boolean getServerRunning()
    {
        return socketActive;
    }

    //sends the message entered by client to the server
    public void sendMessage(String message){
        if(this.ipad != null) {
            Log.d("Socket Message", "Sending (" + this.ipad + "): " + message);
        }
        else
        {
            Log.d("Socket Message", "Sending: " + message);
        }

        // out exists only once run has started, so a send made before then, or after a write
        // error, is logged as a failure and dropped.
        if(out != null && !out.checkError()) {
            out.println(message);
            out.flush();
        }
        else
        {
            Log.e("Socket Message", "SEND FAIL!");
        }
    }

    // When we want to gracefully shutdown the client
    public void disconnect()
    {
        // Only clears the flag; the read loop sees it after the next line arrives or the socket
        // closes.
        socketActive = false;
    }

    public void run() {
        socketActive = true;
        if(this.ipad != null) {
            Log.d("Socket Start", "Running Socket Client (" + this.ipad + ")");
        }
        else
        {
            Log.d("Socket Start", "Running Socket Client from Existing Socket");
        }

        try {
            //sends the message to the server
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream())), true);

            //receives the message which the server sends back
            in = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));

            //in this while the client listens for the messages sent by the server
            while (socketActive) {

                // Returns null when the peer closes, which ends the loop.
                serverMessage = in.readLine();
                if (serverMessage == null) {
                    break;
                }

                if (mMessageListener != null) {
                    // Lines are trimmed before delivery but logged untrimmed.
                    mMessageListener.messageReceived(tcpServerId, serverMessage.trim(), socketGuid);
                }

                Log.d("Client Message",serverMessage);
                serverMessage = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            badSocket = true;
            socketActive = false;
        }

        // Clears the flag on every exit path, so getServerRunning reports false, as the check in
        // TCPServer.broadcastMessage relies on.
        socketActive = false;

        try {
            if (this.socket != null) {
                this.socket.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            badSocket = true;
        }
        this.socket = null;
    }
}
