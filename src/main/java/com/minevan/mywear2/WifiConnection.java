/*
 * Manages one peer-to-peer Morse key link over WiFi, as either a TCP server for several clients or
 * a single client of a remote server. Each message is one writeUTF string: key events look like
 * "EVENTDOWN;name", and speed updates look like "SPEED 20". Outgoing messages go through send,
 * which tags events and writes from a fresh background thread. The client's reader thread passes
 * incoming messages to handleMessage, which drives MainActivity's key and speed state. Connection
 * results flow through updateStatus on the UI thread, which sets the connected flag that reconnect
 * depends on.
 */
package com.minevan.mywear2;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.minevan.morsecodeengineerlite.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class WifiConnection {

    /**
     * Static, so it is shared by every instance; startServer replaces it with an empty list, and
     * both server send paths iterate it from worker threads.
     */
    static ArrayList<ClientHandler> clients = new ArrayList<ClientHandler>();

    /**
     * socket is the client's connection to the server; clientSocket holds the most recently
     * accepted connection on the server side.
     */
    Socket socket, clientSocket;

    boolean isServer = false;

    Context context;

    MainActivity activity;

    boolean serverStopped = false;

    /**
     * Read by the client reader loop only after a message arrives, so a blocked read is ended by
     * disconnect closing the socket, not by this flag alone.
     */
    boolean stopped = false;

    String statusMessage = "";

    String status = "";

    /**
     * Written only inside updateStatus's UI-thread runnable, according to the exact status string
     * passed in.
     */
    boolean connected = false;

    ServerSocket serverSocket = null;

    /**
     * Filled by getLocalIp and used by send as the sender name when the username is blank.
     */
    static String localIp = "";

    KeepAliveTask task = null;

    /**
     * Counts outgoing key events so that send can attach a periodic speed update.
     */
    int eventCounter = 0;

    /**
     * Cleared for 15 seconds after each reconnect attempt, so repeated key presses during that
     * window do not start further client threads.
     */
    boolean canReconnect = true;

    /**
     * The context must be the MainActivity. If the cast or the start call throws, the exception is
     * swallowed and no server or client thread is started.
     */
    public WifiConnection(Context context, boolean isServer) {
        try {

            this.context = context;
            activity = (MainActivity) context;

            this.isServer = isServer;

            if (isServer)
                startServer();
            else
                startClient();

        } catch (Exception e) {
        }

    }

    /**
     * Only clients reconnect, and only when updateStatus has marked the link down. Example: if the
     * key is pressed at 0 s and again at 5 s while disconnected, only the first press starts a
     * client; a press after 15 s can start another.
     */
    void reconnect() {
        try {
            if (!isServer) {
                if (!connected && canReconnect) {
                    updateStatus("Reconnecting", false);
                    startClient();
                    // The Handler is bound to the calling thread's Looper, so that thread must
                    // have one for the delayed reset to run.
                    canReconnect = false;
                    // allow the next reconnect attempt after 15 seconds
                    final Handler ha = new Handler();
                    ha.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                canReconnect = true;
                            } catch (Exception e) {
                            }
                        }
                    }, 15000);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Key-state messages are matched with contains, so "EVENTDOWN;alice" presses the key and
     * "EVENTUP;alice" releases it. The false argument is passed to MainActivity for remote events.
     */
    void handleMessage(String message) {

        if (message.contains("EVENTDOWN"))
            activity.onMorseKeyDown(false);
        else if (message.contains("EVENTUP"))
            activity.onMorseKeyUp(false);

        try {
            // The text after the first ';' is the sender's name. An event without ';' throws on
            // index 1, and that exception is swallowed before useDetectedSpeed is cleared.
            if (message.contains("EVENT") && !message.contains("SPEED")) {
                showTalker(message.split(";")[1]);
                // Receiving a remote event lets later SPEED messages from the peer take effect
                // again; a local send sets this flag back to true.
                MainActivity.useDetectedSpeed = false;
            }
        } catch (Exception e) {
        }

        if (!message.contains("SPEED"))
            return;

        try {
            // Incoming speed is ignored while this side has recently sent its own events. Example:
            // "SPEED 20" splits into ["SPEED","20"], so speed is 20.
            if (!MainActivity.useDetectedSpeed) {
                String a[] = message.split(" ");
                int speed = Integer.parseInt(a[1]);

                MainActivity.detectedSpeed = speed;
                MainActivity.currentSpeed = speed;
                // The dot length in ms is 6000 / wpm. For example, 20 gives 150/20*40 = 300, and
                // 12 gives 500.
                MainActivity.dotMs = MainActivity.dotLength = (int) (150.0 / speed * 40.0);
                activity.updateSpeed(speed);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends to every client except the one whose address equals except. The comparison uses
     * InetAddress.toString(), which includes a '/' separator, unlike the slash-stripped IP shown
     * in startServer's toast.
     */
    void broadcastExcept(final String message, final String except) {
        (new Thread(new Runnable() {

            @Override
            public void run() {
                Looper.prepare();
                try {
                    for (ClientHandler client : clients) {
                        Socket s = client.socket;

                        if (s.getInetAddress().toString().equals(except))
                            continue;

                        try {
                            (new DataOutputStream(s.getOutputStream())).writeUTF(message);
                        } catch (Exception e) {
                        }

                    }
                } catch (Exception e) {
                }
            }

        })).start();
    }

    /**
     * For event messages the sender tag is appended before sending, and the talker label is
     * updated locally. Each write runs on a new thread, so callers never block on the network.
     */
    void send(String message) {

        if (message.contains("EVENT")) {
            // key events carry the sender's name, or the local IP when no name is set
            message += ";" + (MainActivity.username.trim().equals("") ? localIp
                    : MainActivity.username);

            try {
                showTalker(MainActivity.username.trim().equals("") ? localIp : MainActivity.username);
            } catch (Exception e) {
            }

            // every tenth event also sends the current speed
            if (eventCounter % 10 == 0)
                send("SPEED " + MainActivity.currentSpeed);

            eventCounter++;

            // The counter wraps to 1 rather than 0, so after a wrap the next speed update goes out
            // at 10, not immediately.
            if (eventCounter == 1000000) eventCounter = 1;

            // Marks this side as the active sender, so peer SPEED messages are ignored until a
            // peer event arrives.
            MainActivity.useDetectedSpeed = true;
        }

        // The server fans each message out to all clients, and a failed write to one client does
        // not stop the others.
        if (isServer) {
            final String message2 = message;
            (new Thread(new Runnable() {

                @Override
                public void run() {
                    Looper.prepare();
                    try {
                        for (ClientHandler client : clients) {
                            Socket s = client.socket;
                            try {
                                (new DataOutputStream(s.getOutputStream())).writeUTF(message2);
                            } catch (Exception e) {
                            }

                        }
                    } catch (Exception e) {
                    }
                }

            })).start();

        } else {

            // The socket is captured before reconnect runs. A reconnect replaces the field on
            // another thread, so this write still targets the old socket.
            final Socket s = socket;
            final String message2 = message;

            // Pressing the key while disconnected is the trigger for a reconnect attempt.
            if (message.contains("EVENTDOWN"))
                reconnect();

            (new Thread(new Runnable() {

                @Override
                public void run() {
                    Looper.prepare();

                    try {
                        (new DataOutputStream(s.getOutputStream())).writeUTF(message2);
                    } catch (Exception e) {
                    }

                }

            })).start();
        }
    }

    /**
     * findViewById and setText must run on the UI thread, so the update is posted through
     * runOnUiThread.
     */
    void showTalker(final String name) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((TextView) activity.findViewById(R.id.whostalking)).setText(name);
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Connects and then reads in a loop on a background thread, while the keep-alive task and the
     * talking view start immediately without waiting for the connection.
     */
    void startClient() {

        (new Thread(new Runnable() {

            @Override
            public void run() {
                // Looper.prepare gives this worker thread a message queue, which Android requires
                // before some UI-related objects can be created on it.
                Looper.prepare();
                try {

                    stopped = false;

                    try {
                        socket = new Socket();

                        // The connect attempt times out after 5000 ms, and a timeout reaches the
                        // SocketTimeoutException branch below.
                        socket.connect(
                                new InetSocketAddress(MainActivity.wifiServerIp,
                                        MainActivity.wifiServerPort), 5000);

                        status = "WiFi connected";
                        updateStatus(status, false);

                        while (true) {

                            try {

                                // readUTF blocks until one complete length-prefixed string
                                // arrives, matching the writeUTF calls on the sending side.
                                String s = (new DataInputStream(
                                        socket.getInputStream()))
                                        .readUTF();

                                handleMessage(s);

                            } catch (EOFException e) {
                                // Each status string below must exactly match a case in
                                // updateStatus, which clears connected for all of these failure
                                // cases.
                                status = "Connection lost";
                                updateStatus(status, false);
                                break;
                            } catch (SocketException e) {
                                // Closing the socket from disconnect also lands here, because a
                                // blocked read then throws SocketException.
                                status = "No WiFI";
                                updateStatus(status, false);
                                break;
                            } catch (Exception e) {
                                status = "Exception";
                                updateStatus(status, false);
                                break;
                            }

                            if (stopped)
                                break;
                        }

                        socket.close();
                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                        if (!MainActivity.hideErrorDetails)
                            showToast(e.toString() + "1,"
                                    + (e.getLocalizedMessage() != null ? e.getLocalizedMessage().toString() : "-"));
                        status = "Unable to connect. Timeout";
                        updateStatus(status, false);
                    } catch (ConnectException e) {
                        e.printStackTrace();
                        status = "Connection refused";
                        updateStatus(status, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (!MainActivity.hideErrorDetails)
                            showToast(e.toString() + "2,"
                                    + (e.getLocalizedMessage() != null ? e.getLocalizedMessage().toString() : "-"));
                        status = "Unable to connect";
                        updateStatus(status, false);
                    }
                } catch (Exception e) {
                    showToast(e.toString());
                }
            }

        })).start();

        try {
            task = new KeepAliveTask(this);
            // From Honeycomb on, execute() runs AsyncTasks one at a time, so the thread pool lets
            // this long-running task run alongside other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                task.execute();
        } catch (Exception e) {
        }

        try {
            activity.showTalkingView();
        } catch (Exception e) {
        }
    }

    /**
     * Each accepted socket gets its own thread that constructs the ClientHandler with this
     * connection as its owner.
     */
    void handleClient(final Socket clientSocket) {

        final WifiConnection owner = this;

        (new Thread(new Runnable() {

            @Override
            public void run() {
                Looper.prepare();
                try {
                    new ClientHandler(owner, clientSocket);
                } catch (Exception e) {
                }
            }

        })).start();
    }

    void startServer() {

        // Starting a server empties the shared client list, including the entries from any earlier
        // server.
        clients = new ArrayList<ClientHandler>();

        (new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Looper.prepare();

                    serverStopped = false;

                    serverSocket = new ServerSocket(MainActivity.wifiServerPort);

                    updateStatus("WiFi server started", true);

                    while (true) {

                        // accept blocks until a client arrives. Closing serverSocket from
                        // stopServer makes it throw, which ends this loop through the IOException
                        // catch.
                        clientSocket = serverSocket.accept();

                        Socket s = clientSocket;

                        String IP = s.getInetAddress().toString().replace("/", "");
                        int port = s.getPort();

                        showToast("New client IP: " + IP + "\nPort: " + port);

                        // After each accepted client, the listener is closed and a new one is
                        // opened on the same port before the client is handed off.
                        serverSocket.close();

                        serverSocket = new ServerSocket(MainActivity.wifiServerPort);

                        handleClient(clientSocket);
                    }

                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        })).start();

        try {
            task = new KeepAliveTask(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                task.execute();
        } catch (Exception e) {
        }

        try {
            activity.showTalkingView();
        } catch (Exception e) {
        }
    }

    /**
     * Posts the toast to the UI thread so it can be called from any worker thread, and also logs
     * the text under the "WiFi" tag.
     */
    void showToast(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    Log.d("WiFi", message);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Each step has its own try block, so a null socket or task does not stop the talking view
     * from being hidden.
     */
    void disconnect() {
        stopped = true;
        try {
            // Closing the socket unblocks the reader thread's readUTF, which then ends the loop
            // with the "No WiFI" status.
            socket.close();
        } catch (Exception e) {
        }

        try {
            task.stopped = true;
        } catch (Exception e) {
        }

        try {
            activity.hideTalkingView();
        } catch (Exception e) {
        }
    }

    /**
     * Closing the listening socket ends the accept loop. The flag set here is not read anywhere in
     * this class.
     */
    void stopServer() {
        serverStopped = true;

        try {
            serverSocket.close();
        } catch (Exception e) {
        }

        try {
            task.stopped = true;
        } catch (Exception e) {
        }

        try {
            activity.hideTalkingView();
        } catch (Exception e) {
        }
    }

    /**
     * Maps exact status strings to the connected flag and the colour of the startwifiserver view.
     * Green means up, dark red means down, and cyan means reconnecting; strings that match no case
     * leave the state unchanged.
     */
    void updateStatus(final String message, final boolean server) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                TextView t = activity.findViewById(R.id.startwifiserver);

                // Client statuses always show a toast, whereas server statuses show one only when
                // starting or stopping.
                if (!server) {
                    showToast(message);
                    if (message.equals("WiFi connected")) {
                        connected = true;
                        t.setTextColor(Color.parseColor("#008800"));
                    }
                    if (message.equals("Connection lost")) {
                        connected = false;
                        t.setTextColor(Color.parseColor("#880000"));
                    }
                    if (message.equals("No WiFI")) {
                        connected = false;
                        t.setTextColor(Color.parseColor("#880000"));
                    }
                    if (message.equals("Exception")) {
                        connected = false;
                        t.setTextColor(Color.parseColor("#880000"));
                    }
                    if (message.equals("Unable to connect. Timeout")) {
                        connected = false;
                        t.setTextColor(Color.parseColor("#880000"));
                    }
                    if (message.equals("Unable to connect")) {
                        connected = false;
                        t.setTextColor(Color.parseColor("#880000"));
                    }
                    if (message.equals("Connection refused")) {
                        connected = false;
                        t.setTextColor(Color.parseColor("#880000"));
                    }
                    if (message.equals("Reconnecting")) {
                        connected = false;
                        t.setTextColor(Color.parseColor("#00FFFF"));
                    }
                } else {
                    if (message.equals("WiFi server started")) {
                        showToast(message);
                        connected = true;
                        t.setTextColor(Color.parseColor("#008800"));
                    }
                    if (message.equals("Server stopped")) {
                        showToast(message);
                        connected = false;
                        t.setTextColor(Color.parseColor("#880000"));
                    }
                    if (message.equals("New client")) {
                        // Shows the client count with an "S" prefix; for example, two clients
                        // display "S2".
                        t.setText("S" + clients.size());
                    }
                    if (message.equals("Client disconnected")) {
                        t.setText("S" + clients.size());
                    }
                }
            }

        });
    }

    public String getLocalIp() {
        String ip = "";
        try {
            WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipInt = wifiInfo.getIpAddress();
            ip = Formatter.formatIpAddress(ipInt);
            localIp = ip;
        } catch (Exception e) {
            // On any failure the cached address is cleared, and the method returns an empty
            // string.
            localIp = "";
        }
        return ip;
    }
}
