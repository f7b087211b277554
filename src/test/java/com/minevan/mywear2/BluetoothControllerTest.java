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
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.preference.ListPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/** The Bluetooth link, with Robolectric's adapter, paired device and sockets as the other side. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothControllerTest {
    static final String PEER = "Peer";
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice peer;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.BLUETOOTH_CONNECT");
        peer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(peer).setName(PEER);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(peer)));
        // MainActivity's statics outlive each test.
        MainActivity.bluetoothServerStarted = false;
        MainActivity.connectionState = "";
        MainActivity.reconnectAllowed = true;
        MainActivity.emptyArgs = new String[0];
    }

    @Test
    public void clientFromSettingsSendsKeyEventsAndIsKeyedByTheDevice() throws Exception {
        ActivityController<MainActivity> screen = launch(false, true, PEER, true);
        MainActivity activity = screen.get();
        await(() -> "Connected".equals(MainActivity.connectionState));
        BluetoothSocket link = activity.btService.socket;
        assertEquals(PEER, PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("lastconnectedbluetoothdevice", ""));

        keyRemotely(activity, shadowOf(link).getInputStreamFeeder());

        press(activity);
        PipedInputStream sink = shadowOf(link).getOutputStreamSink();
        assertEquals("EVENT DOWN 0 0", read(sink));
        assertEquals("SPEED 60 0", read(sink));
        assertEquals("EVENT UP 0 0", read(sink));

        prefs(false, false, PEER, true);
        screen.pause().resume();
        await(() -> !link.isConnected() && ended(activity.btService.readers));
        assertEquals("Disconnected", MainActivity.connectionState);
    }

    @Test
    public void serverAcceptsTheDeviceAndStopsWithDisconnect() throws Exception {
        ActivityController<MainActivity> screen = launch(true, false, "", false);
        MainActivity activity = screen.get();
        await(() -> activity.btService.serverSocket != null);
        BluetoothSocket link = shadowOf(activity.btService.serverSocket).deviceConnected(peer);
        await(() -> "S1".equals(text(activity, "startbluetoothserver")));

        keyRemotely(activity, shadowOf(link).getInputStreamFeeder());
        write(shadowOf(link).getInputStreamFeeder(), "SPEED", 20);
        await(() -> "20".equals(text(activity, "speedtextview")));
        assertEquals(300, MainActivity.dotLength);

        press(activity);
        PipedInputStream sink = shadowOf(link).getOutputStreamSink();
        assertEquals("EVENT DOWN 0 0", read(sink));
        assertEquals("SPEED 20 0", read(sink));
        assertEquals("EVENT UP 0 0", read(sink));

        prefs(false, false, "", false);
        screen.pause().resume();
        assertEquals("DISCONNECT 0 0", read(sink));
        BluetoothController server = activity.btService;
        await(() -> !link.isConnected() && server.links.isEmpty()
                && ended(server.readers) && ended(Arrays.asList(server.acceptThread)));
        assertEquals("Server stopped", MainActivity.connectionState);
    }

    @Test
    public void grantingBluetoothFillsTheSettingsDeviceList() {
        Activity settings = Robolectric.buildActivity(SettingsActivity2.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) ((SettingsActivity2) settings)
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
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
        MainActivity activity = launch(false, true, PEER, true).get();
        await(() -> "Bluetooth off".equals(MainActivity.connectionState));
        press(activity);
        idle();
        assertNull(activity.btService.socket);
        assertEquals("Bluetooth off", MainActivity.connectionState);
    }

    @Test
    public void clientOfAnUnpairedNameDoesNotConnect() throws Exception {
        MainActivity activity = launch(false, true, "Stranger", true).get();
        await(() -> "Device not paired".equals(MainActivity.connectionState));
        assertNull(activity.btService.socket);
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("lastconnectedbluetoothdevice", ""));
    }

    @Test
    public void lostConnectionIsShownAndDropsTheLink() throws Exception {
        MainActivity activity = launch(false, true, PEER, true).get();
        await(() -> "Connected".equals(MainActivity.connectionState));
        BluetoothSocket link = activity.btService.socket;

        shadowOf(link).getInputStreamFeeder().close();

        await(() -> "Connection lost".equals(MainActivity.connectionState));
        assertNull(activity.btService.socket);
        assertFalse(link.isConnected());
    }

    @Test
    public void disconnectFromTheServerEndsTheClientLink() throws Exception {
        MainActivity activity = launch(false, true, PEER, true).get();
        await(() -> "Connected".equals(MainActivity.connectionState));
        BluetoothSocket link = activity.btService.socket;

        write(shadowOf(link).getInputStreamFeeder(), "DISCONNECT", 0);

        await(() -> "Disconnected".equals(MainActivity.connectionState));
        assertFalse(link.isConnected());
    }


    static void prefs(boolean server, boolean client, String device, boolean detect) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("bluetoothserver", server).putBoolean("bluetoothclient", client)
                .putString("selectedbluetoothdevice", device)
                .putBoolean("usedetectedspeed", detect).commit();
    }

    static ActivityController<MainActivity> launch(boolean server, boolean client, String device,
            boolean detect) {
        prefs(server, client, device, detect);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A 300 ms press sent by the device: at the 100 ms dot of speed 60 it is a dash, a T. */
    static void keyRemotely(MainActivity activity, PipedOutputStream feeder) throws Exception {
        write(feeder, "EVENT DOWN", 0);
        await(() -> MainActivity.keyState == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        write(feeder, "EVENT UP", 0);
        await(() -> MainActivity.keyState == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("T", activity.decodedText);
        assertEquals(PEER, text(activity, "whostalking"));
    }

    static void press(MainActivity activity) {
        TextView key = view(activity, "morsebutton");
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, 1, 1, 0);
            key.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    static void write(PipedOutputStream feeder, String text, int a) throws IOException {
        DataOutputStream out = new DataOutputStream(feeder);
        out.writeUTF(text);
        out.writeInt(a);
        out.writeInt(0);
        out.flush();
    }

    static String read(PipedInputStream sink) throws Exception {
        await(() -> sink.available() > 0);
        DataInputStream in = new DataInputStream(sink);
        return in.readUTF() + " " + in.readInt() + " " + in.readInt();
    }

    static <T extends android.view.View> T view(Activity activity, String name) {
        return activity.findViewById(activity.getResources()
                .getIdentifier(name, "id", activity.getPackageName()));
    }

    static String text(Activity activity, String name) {
        return ((TextView) view(activity, name)).getText().toString();
    }

    static boolean ended(List<Thread> threads) {
        for (Thread thread : threads) {
            if (thread.isAlive()) {
                return false;
            }
        }
        return true;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, without moving its clock, until the link's threads get there. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }
}
