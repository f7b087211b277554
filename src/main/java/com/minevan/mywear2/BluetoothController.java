package com.minevan.mywear2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BluetoothController {

    // The RFCOMM service record the server registers and the client looks up; both sides must
    // use the same one.
    static final UUID SERVICE_UUID = UUID.fromString("58345f4a-200c-49dd-8353-a3ab8945e203");

    BluetoothAdapter adapter = null;

    // There is an adapter and it is on.
    boolean bluetoothEnabled = false;

    // Names of the paired devices, in the order the adapter gives them.
    ArrayList<String> deviceNames = new ArrayList<String>();

    // How many devices the server keeps connected at once; special mode sets 6.
    int maxConnections = 1;

    // True when the other devices are connected to this one as its clients (server and special
    // mode): send() then writes to every accepted link, otherwise to the link connect() opened.
    boolean connectedAsClient = false;

    Context context;

    MainActivity activity = null;

    volatile BluetoothServerSocket serverSocket = null;

    Thread acceptThread = null;

    // Links the server accepted.
    CopyOnWriteArrayList<BluetoothSocket> links = new CopyOnWriteArrayList<BluetoothSocket>();

    // The link connect() opened.
    volatile BluetoothSocket socket = null;

    CopyOnWriteArrayList<Thread> readers = new CopyOnWriteArrayList<Thread>();

    volatile boolean serverStopped = false;

    volatile boolean stopped = false;

    // Messages go out one at a time on this thread, in the order send() was called, so an EVENT
    // UP never overtakes its EVENT DOWN and DISCONNECT leaves before stop() closes the links.
    ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "Bluetooth send");
            t.setDaemon(true);
            return t;
        }
    });

    public BluetoothController(Context context) {
        this.context = context;
        try {
            // The settings screen builds one too, only for the device list; the link itself needs
            // MainActivity for the views and the key.
            if (context instanceof MainActivity)
                activity = (MainActivity) context;

            adapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothEnabled = adapter != null && adapter.isEnabled();

            // From Android 12 this needs BLUETOOTH_CONNECT. Without it, or without an adapter,
            // it throws and the list stays empty.
            for (BluetoothDevice device : adapter.getBondedDevices())
                deviceNames.add(device.getName());
        } catch (Exception e) {
        }

        if (!bluetoothEnabled)
            setStatus(adapter == null ? "No Bluetooth" : "Bluetooth off", false);
    }

    void start(boolean server) {
        if (server)
            startServer();
        else
            connect();
    }

    void stop(String role) {
        if (role.equals("server"))
            stopServer();
        else
            disconnect();
    }

    void startServer() {

        serverStopped = false;

        acceptThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    serverSocket = adapter.listenUsingRfcommWithServiceRecord(MainActivity.appName,
                            SERVICE_UUID);

                    setStatus("Bluetooth server started", true);

                    while (true) {

                        // Waits for the next device. stopServer() ends the wait with an
                        // IOException.
                        BluetoothSocket link = serverSocket.accept();

                        // A full server turns the new device away and keeps the ones it has.
                        if (links.size() >= maxConnections) {
                            try {
                                link.close();
                            } catch (Exception e) {
                            }
                            continue;
                        }

                        String name = nameOf(link.getRemoteDevice());

                        links.add(link);

                        showToast("New client: " + name);
                        setStatus("New client", true);

                        startReader(link, true, name);
                    }

                } catch (IOException e) {
                    // Listening failed, or the socket failed later without stopServer() (e.g.
                    // Bluetooth was turned off).
                    if (serverSocket == null)
                        setStatus("Unable to start server", true);
                    else if (!serverStopped)
                        setStatus("Server stopped", true);
                } catch (Exception e) {
                    setStatus("Unable to start server", true);
                }
            }

        });
        acceptThread.start();

        try {
            activity.showTalkingView();
        } catch (Exception e) {
        }
    }

    void connect() {

        // Cleared first so an earlier disconnect() does not end the new link.
        stopped = false;

        (new Thread(new Runnable() {

            @Override
            public void run() {
                BluetoothDevice device = null;
                try {
                    for (BluetoothDevice d : adapter.getBondedDevices()) {
                        if (MainActivity.selectedBluetoothDevice.equals(d.getName()))
                            device = d;
                    }
                } catch (Exception e) {
                }

                if (device == null) {
                    setStatus("Device not paired", false);
                    return;
                }

                String name = nameOf(device);
                BluetoothSocket link;
                try {
                    link = device.createRfcommSocketToServiceRecord(SERVICE_UUID);

                    // Blocks until the server accepts, and throws when there is none.
                    link.connect();
                } catch (Exception e) {
                    if (!MainActivity.hideErrorDetails)
                        showToast(e.toString());
                    setStatus("Unable to connect", false);
                    return;
                }

                // disconnect() came while connecting.
                if (stopped) {
                    try {
                        link.close();
                    } catch (Exception e) {
                    }
                    return;
                }

                socket = link;

                // MainActivity reads it back as lastBluetoothDevice.
                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("lastconnectedbluetoothdevice", name);
                    editor.commit();
                } catch (Exception e) {
                }

                // Status strings must match those in setStatus exactly, since that method sets
                // the colour from them.
                setStatus("Connected", false);

                startReader(link, false, name);
            }

        })).start();

        try {
            activity.showTalkingView();
        } catch (Exception e) {
        }
    }

    void startReader(final BluetoothSocket link, final boolean server, final String name) {

        Thread reader = new Thread(new Runnable() {

            @Override
            public void run() {
                String reason = "Connection lost";
                try {
                    DataInputStream in = new DataInputStream(link.getInputStream());

                    // Each message is the text as writeUTF writes it (a 2-byte length, then the
                    // characters) followed by its two numbers as 4-byte ints; see send().
                    while (true) {
                        String text = in.readUTF();
                        int a = in.readInt();
                        int b = in.readInt();

                        if (text.equals("DISCONNECT")) {
                            reason = "Disconnected";
                            break;
                        }

                        handleMessage(text, a, b, name);
                    }
                } catch (IOException e) {
                    // EOFException when the other side closed the link, another IOException when
                    // it dropped, or when disconnect() or stopServer() closed it here.
                } catch (Exception e) {
                }

                dropLink(link, server, reason);
            }

        });
        readers.add(reader);
        reader.start();
    }

    void handleMessage(final String text, final int a, final int b, final String name) {

        // The key and the views belong to the UI thread, so a remote key-up's one-second decode
        // is posted on the main looper like a local one.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (text.equals("EVENT DOWN"))
                        activity.onMorseKeyDown(false);
                    else if (text.equals("EVENT UP"))
                        activity.onMorseKeyUp(false);
                    else if (text.equals("SPEED") && !MainActivity.useDetectedSpeed && a > 0) {
                        // The sender's speed replaces ours only while speed detection is off.
                        MainActivity.detectedSpeed = a;
                        MainActivity.currentSpeed = a;
                        MainActivity.dotMs = MainActivity.dotLength = (int) (150.0 / a * 40.0);
                        textView("speedtextview").setText("" + a);
                    }
                } catch (Exception e) {
                }
            }

        });

        if (text.startsWith("EVENT"))
            showTalker(name);
    }

    // Ends one link, from its reader as that stops: the link failed, DISCONNECT came, or
    // disconnect() or stopServer() closed it.
    void dropLink(BluetoothSocket link, boolean server, String reason) {
        readers.remove(Thread.currentThread());

        try {
            link.close();
        } catch (Exception e) {
        }

        if (server) {
            links.remove(link);
            if (!serverStopped)
                setStatus("Client disconnected", true);
        } else {
            if (socket == link)
                socket = null;
            if (!stopped)
                setStatus(reason, false);
        }
    }

    void send(String text, int a, int b) {

        // One wire form for every message, read back the same way in startReader: writeUTF of
        // the text, then the two numbers with writeInt. It is built in memory first so the
        // message goes out in one write.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(text);
            out.writeInt(a);
            out.writeInt(b);
        } catch (Exception e) {
            return;
        }

        try {
            sender.execute(new Runnable() {

                @Override
                public void run() {
                    ArrayList<BluetoothSocket> targets = new ArrayList<BluetoothSocket>();
                    if (connectedAsClient)
                        targets.addAll(links);
                    else if (socket != null)
                        targets.add(socket);

                    for (BluetoothSocket link : targets) {
                        // A failed write is left to that link's reader, which sees the loss too.
                        try {
                            link.getOutputStream().write(bytes.toByteArray());
                            link.getOutputStream().flush();
                        } catch (Exception e) {
                        }
                    }
                }

            });
        } catch (Exception e) {
        }
    }

    void disconnect() {
        stopped = true;

        // Queued behind what is still to be sent. Closing the socket is what unblocks the reader
        // on a device; the interrupt unblocks one that waits in a stream that closing leaves
        // open.
        final BluetoothSocket link = socket;
        try {
            sender.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        link.close();
                    } catch (Exception e) {
                    }
                    for (Thread reader : readers)
                        reader.interrupt();
                }

            });
        } catch (Exception e) {
        }

        setStatus("Disconnected", false);

        try {
            activity.hideTalkingView();
        } catch (Exception e) {
        }
    }

    void stopServer() {
        serverStopped = true;

        // Closing ends a waiting accept on a device; the interrupt ends one that waits in a
        // queue instead.
        try {
            serverSocket.close();
        } catch (Exception e) {
        }

        try {
            acceptThread.interrupt();
        } catch (Exception e) {
        }

        // The links are closed behind the DISCONNECT that stopBluetoothServer sent just before.
        try {
            sender.execute(new Runnable() {

                @Override
                public void run() {
                    for (BluetoothSocket link : links) {
                        try {
                            link.close();
                        } catch (Exception e) {
                        }
                    }
                    links.clear();
                    for (Thread reader : readers)
                        reader.interrupt();
                }

            });
        } catch (Exception e) {
        }

        setStatus("Server stopped", true);

        try {
            activity.hideTalkingView();
        } catch (Exception e) {
        }
    }

    String nameOf(BluetoothDevice device) {
        try {
            String name = device.getName();
            return name != null ? name : device.getAddress();
        } catch (Exception e) {
            return "";
        }
    }

    // The app's views are looked up by name in its own resources.
    TextView textView(String name) {
        return activity.findViewById(
                activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    void showTalker(final String name) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        textView("whostalking").setText(name);
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    void showToast(final String message) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        Log.d("Bluetooth", message);
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    void setStatus(final String message, final boolean server) {
        // Without MainActivity (the settings screen) there is nothing to show.
        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // sendEventDown reconnects a client whose state is not "Connected".
                MainActivity.connectionState = message;

                try {
                    TextView t = textView("startbluetoothserver");

                    // Client statuses are always toasted; server statuses toast only for start
                    // and stop, while the client-count ones just relabel the view.
                    if (!server) {
                        showToast(message);
                        if (message.equals("Connected"))
                            t.setTextColor(Color.parseColor("#008800"));
                        else if (message.equals("Reconnecting"))
                            t.setTextColor(Color.parseColor("#00FFFF"));
                        else
                            // "No Bluetooth", "Bluetooth off", "Device not paired",
                            // "Unable to connect", "Connection lost", "Disconnected"
                            t.setTextColor(Color.parseColor("#880000"));
                    } else {
                        if (message.equals("Bluetooth server started")) {
                            showToast(message);
                            t.setTextColor(Color.parseColor("#008800"));
                        }
                        if (message.equals("Unable to start server")
                                || message.equals("Server stopped")) {
                            showToast(message);
                            t.setTextColor(Color.parseColor("#880000"));
                        }
                        if (message.equals("New client") || message.equals("Client disconnected")) {
                            t.setText("S" + links.size());
                        }
                    }
                } catch (Exception e) {
                }
            }

        });
    }
}
