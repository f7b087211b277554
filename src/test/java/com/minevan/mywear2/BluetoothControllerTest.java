/*
 * Drives BluetoothController through MainActivity against Robolectric's Bluetooth shadows: one
 * paired device named Peer plays the other side. A client link is fed and drained through the
 * socket's input feeder and output sink, and a server link comes from handing that device to the
 * waiting accept. Writes and reads use the same writeUTF-plus-two-ints layout as the controller.
 * await() waits for the controller's worker threads while the main looper runs.
 */
package com.minevan.mywear2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;

import androidx.preference.ListPreference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The Bluetooth link, with Robolectric's adapter, paired device and sockets as the other side. */
public class BluetoothControllerTest extends AppTest {
    static final String PEER = "Peer";
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice peer;

    @Before
    public void setUp() {
        // From Android 12 the controller's getBondedDevices calls need this permission; without it
        // the paired list stays empty and connect finds no device.
        shadowOf(app)
                .grantPermissions("android.permission.BLUETOOTH_CONNECT");
        peer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(peer).setName(PEER);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(peer)));
        // MainActivity's statics outlive each test.
        MainActivity.bluetoothServerStarted = false;
        MainActivity.connectionState = "";
        MainActivity.reconnectAllowed = true;
        MainActivity.pairedDeviceNames = new String[0];
    }

    @Test
    public void clientFromSettingsSendsKeyEventsAndIsKeyedByTheDevice() throws Exception {
        MainActivity activity = launch(false, true, PEER, true);
        // connect() runs on its own thread, so the state is awaited rather than checked once.
        await(() -> "Connected".equals(MainActivity.connectionState));
        BluetoothSocket link = activity.btService.socket;
        assertEquals(PEER, prefs()
                .getString("lastconnectedbluetoothdevice", ""));

        keyRemotely(activity, shadowOf(link).getInputStreamFeeder());

        key(0);
        PipedInputStream sink = shadowOf(link).getOutputStreamSink();
        // The single sender thread keeps the order in which the press queued its messages.
        assertEquals("EVENT DOWN 0 0", read(sink));
        assertEquals("SPEED 60 0", read(sink));
        assertEquals("EVENT UP 0 0", read(sink));

        prefs(false, false, PEER, true);
        screen.pause().resume();
        // disconnect() closes the link on the sender thread, and each reader then ends through
        // dropLink, so both are awaited.
        await(() -> !link.isConnected() && ended(activity.btService.readers));
        assertEquals("Disconnected", MainActivity.connectionState);
    }

    @Test
    public void serverAcceptsTheDeviceAndStopsWithDisconnect() throws Exception {
        // Speed detection is off here, so a received SPEED replaces the local speed.
        MainActivity activity = launch(true, false, "", false);
        await(() -> activity.btService.serverSocket != null);
        // Hands the peer to the waiting accept and returns the socket that accept gives the
        // server.
        BluetoothSocket link = shadowOf(activity.btService.serverSocket).deviceConnected(peer);
        // setStatus("New client") relabels the view with the link count, S1 for one link.
        await(() -> "S1".equals(text("startbluetoothserver")));

        keyRemotely(activity, shadowOf(link).getInputStreamFeeder());
        write(shadowOf(link).getInputStreamFeeder(), "SPEED", 20);
        await(() -> "20".equals(text("speedtextview")));
        // Traced: 150.0 / 20 * 40.0 = 300 ms per dot.
        assertEquals(300, MainActivity.dotLength);

        key(0);
        PipedInputStream sink = shadowOf(link).getOutputStreamSink();
        assertEquals("EVENT DOWN 0 0", read(sink));
        assertEquals("SPEED 20 0", read(sink));
        assertEquals("EVENT UP 0 0", read(sink));

        prefs(false, false, "", false);
        screen.pause().resume();
        // stopServer queues its closes behind this DISCONNECT on the sender thread, so the peer
        // still gets it.
        assertEquals("DISCONNECT 0 0", read(sink));
        BluetoothController server = activity.btService;
        // Closing the server socket makes the waiting accept throw, which ends the accept thread;
        // the readers end as the links close.
        await(() -> !link.isConnected() && server.links.isEmpty()
                && ended(server.readers) && ended(Arrays.asList(server.acceptThread)));
        assertEquals("Server stopped", MainActivity.connectionState);
    }

    @Test
    public void grantingBluetoothFillsTheSettingsDeviceList() {
        Activity settings = Robolectric.buildActivity(SettingsActivity2.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) ((SettingsActivity2) settings)
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Calls the fragment's permission callback directly with a grant, as the system would once
        // the user allowed it.
        fragment.onRequestPermissionsResult(20,
                new String[]{"android.permission.BLUETOOTH_CONNECT"},
                new int[]{PackageManager.PERMISSION_GRANTED});

        ListPreference devices = fragment.findPreference("selectedbluetoothdevice");
        assertEquals(Arrays.asList(PEER), Arrays.asList(devices.getEntries()));
        assertEquals(Arrays.asList(PEER), Arrays.asList(devices.getEntryValues()));
    }

    @Test
    public void bluetoothOffShowsItAndConnectsNothing() throws Exception {
        shadowOf(adapter).setEnabled(false);
        MainActivity activity = launch(false, true, PEER, true);
        await(() -> "Bluetooth off".equals(MainActivity.connectionState));
        key(0);
        idle();
        // A key press must still open no socket and leave the status unchanged.
        assertNull(activity.btService.socket);
        assertEquals("Bluetooth off", MainActivity.connectionState);
    }

    @Test
    public void clientOfAnUnpairedNameDoesNotConnect() throws Exception {
        MainActivity activity = launch(false, true, "Stranger", true);
        // No bonded device has this name, so connect() stops before opening a socket or saving the
        // device.
        await(() -> "Device not paired".equals(MainActivity.connectionState));
        assertNull(activity.btService.socket);
        assertEquals("", prefs()
                .getString("lastconnectedbluetoothdevice", ""));
    }

    @Test
    public void lostConnectionIsShownAndDropsTheLink() throws Exception {
        MainActivity activity = launch(false, true, PEER, true);
        await(() -> "Connected".equals(MainActivity.connectionState));
        BluetoothSocket link = activity.btService.socket;

        // Closing the feeder ends the client's input, so its reader's read fails and dropLink
        // reports Connection lost and clears socket.
        shadowOf(link).getInputStreamFeeder().close();

        await(() -> "Connection lost".equals(MainActivity.connectionState));
        assertNull(activity.btService.socket);
        assertFalse(link.isConnected());
    }

    @Test
    public void disconnectFromTheServerEndsTheClientLink() throws Exception {
        MainActivity activity = launch(false, true, PEER, true);
        await(() -> "Connected".equals(MainActivity.connectionState));
        BluetoothSocket link = activity.btService.socket;

        // The reader stops on DISCONNECT with the reason Disconnected, and dropLink closes the
        // link.
        write(shadowOf(link).getInputStreamFeeder(), "DISCONNECT", 0);

        await(() -> "Disconnected".equals(MainActivity.connectionState));
        assertFalse(link.isConnected());
    }

    void prefs(boolean server, boolean client, String device, boolean detect) {
        prefs().edit()
                .putBoolean("bluetoothserver", server).putBoolean("bluetoothclient", client)
                .putString("selectedbluetoothdevice", device)
                .putBoolean("usedetectedspeed", detect).commit();
    }

    MainActivity launch(boolean server, boolean client, String device, boolean detect) {
        prefs(server, client, device, detect);
        return start();
    }

    /** A 300 ms press sent by the device: at the 100 ms dot of speed 60 it is a dash, a T. */
    void keyRemotely(MainActivity activity, PipedOutputStream feeder) throws Exception {
        write(feeder, "EVENT DOWN", 0);
        // keyState changes on the UI thread when handleMessage's post runs, so it is awaited.
        await(() -> MainActivity.keyState == 1);
        pass(300);
        write(feeder, "EVENT UP", 0);
        await(() -> MainActivity.keyState == 0);
        // Passes the one-second decode that key-up posts on the main looper, so the letter is out.
        pass(1100);
        assertEquals("T", activity.decodedText);
        // showTalker sets this from the link's device name on each EVENT message.
        assertEquals(PEER, text("whostalking"));
    }

    /**
     * Same layout send() writes: the text by writeUTF, then two ints, the second always 0 here.
     */
    static void write(PipedOutputStream feeder, String text, int a) throws IOException {
        DataOutputStream out = new DataOutputStream(feeder);
        out.writeUTF(text);
        out.writeInt(a);
        out.writeInt(0);
        out.flush();
    }

    static String read(PipedInputStream sink) throws Exception {
        // Waits for the first bytes, then reads one message in the same layout and joins its parts
        // with spaces, as in "EVENT DOWN 0 0".
        await(() -> sink.available() > 0);
        DataInputStream in = new DataInputStream(sink);
        return in.readUTF() + " " + in.readInt() + " " + in.readInt();
    }

    static boolean ended(List<Thread> threads) {
        for (Thread thread : threads) {
            if (thread.isAlive()) {
                return false;
            }
        }
        return true;
    }

}
