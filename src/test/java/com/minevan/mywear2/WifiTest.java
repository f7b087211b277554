/*
 * Runs MainActivity as a WiFi server or client against real sockets on loopback addresses. role()
 * writes the settings before start(), and peer() opens test sockets to the server. send and
 * receive move one writeUTF frame at a time. The link's effects show up on the screen only later,
 * so the tests wait on the label, speed and text fields. After each test the link is stopped and
 * every test socket is closed.
 */
package com.minevan.mywear2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The WiFi link, with peers on this machine's loopback addresses. */
public class WifiTest extends AppTest {
    /**
     * Holds every socket the test opens or accepts, so all of them are closed after the test.
     */
    final List<Socket> peers = new ArrayList<>();
    /**
     * The port chosen by role(), where the server listens or the client connects.
     */
    int port;

    @After
    public void stopTheLink() throws IOException {
        main.stopWifi();
        for (Socket peer : peers) {
            peer.close();
        }
    }

    void role(String role) throws IOException {
        // Binding port 0 takes a free port from the system. The socket is released at once so the
        // activity can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        prefs().edit().putBoolean(role, true).putString("wifiserverport", String.valueOf(port))
                .putString("wifiserverip", "127.0.0.1").putString("username", "amy").commit();
    }

    /** A peer at its own loopback address: the server tells its clients apart by address. */
    Socket peer(String address) throws Exception {
        // A connect is refused while the server is not yet listening, so this retries every 20 ms,
        // up to 101 tries, and then rethrows the last refusal.
        for (int i = 0; ; i++) {
            Socket peer = new Socket();
            peer.bind(new InetSocketAddress(address, 0));
            try {
                peer.connect(new InetSocketAddress("127.0.0.1", port), 1000);
                // The 5 s read timeout makes receive() fail rather than hang when nothing arrives.
                peer.setSoTimeout(5000);
                peers.add(peer);
                return peer;
            } catch (IOException refused) {
                peer.close();
                if (i == 100) {
                    throw refused;
                }
                Thread.sleep(20);
            }
        }
    }

    static void send(Socket peer, String message) throws IOException {
        // writeUTF sends a two-byte length and then the text, so each message stays a single
        // frame.
        new DataOutputStream(peer.getOutputStream()).writeUTF(message);
    }

    static String receive(Socket peer) throws IOException {
        // Reads exactly one frame. DataInputStream adds no buffering, so creating a new one per
        // call loses no data.
        return new DataInputStream(peer.getInputStream()).readUTF();
    }

    /** A 150 ms press from the other side, a dot at speed 60. */
    void keyFrom(Socket peer, String name) throws Exception {
        send(peer, "EVENTDOWN;" + name);
        // Waits for each edge to take effect, so the 150 ms is measured between the two.
        await(() -> MainActivity.keyState == 1);
        pass(150);
        send(peer, "EVENTUP;" + name);
        await(() -> MainActivity.keyState == 0);
    }

    int labelColour() {
        return ((TextView) view("startwifiserver")).getCurrentTextColor();
    }

    @Test
    public void serverIsKeyedByAPeerAndPassesItsKeyingOn() throws Exception {
        role("wifiserver");
        start();
        Socket bob = peer("127.0.0.2");
        // The label shows "S" followed by the number of connected clients.
        await(() -> text("startwifiserver").equals("S1"));
        Socket other = peer("127.0.0.3");
        await(() -> text("startwifiserver").equals("S2"));

        keyFrom(bob, "bob");
        await(() -> text("inputtext").equals("E") && text("whostalking").equals("bob"));
        // The other peer receives bob's events passed on in their original order.
        assertEquals("EVENTDOWN;bob", receive(other));
        assertEquals("EVENTUP;bob", receive(other));
    }

    @Test
    public void clientHandlerKeepsPingingClientsAndTakesSpeedsWhenDetectionIsOff() throws Exception {
        role("wifiserver");
        start();
        Socket bob = peer("127.0.0.2");
        await(() -> WifiConnection.clients.size() == 1);
        // The handler the server created for bob.
        ClientHandler client = WifiConnection.clients.get(0);

        // More than 30 whole seconds without a "P" drop the client; other messages don't count.
        client.lastPingTime = SystemClock.uptimeMillis() - 30999;
        client.checkTimeout();
        assertTrue(WifiConnection.clients.contains(client));
        client.lastPingTime = SystemClock.uptimeMillis() - 31000;
        client.handleMessage("P");
        assertTrue(WifiConnection.clients.contains(client));
        client.lastPingTime = SystemClock.uptimeMillis() - 31000;
        client.handleMessage("SPEED 20");
        // "SPEED 20" is not a ping, so the timeout check drops the client and the label falls to
        // S0.
        assertFalse(WifiConnection.clients.contains(client));
        await(() -> text("startwifiserver").equals("S0"));

        // A key event from a peer turns detection off, and its speed then holds.
        Socket ann = peer("127.0.0.3");
        // The key event comes first to turn detection off, so the speed that follows is accepted.
        send(ann, "EVENTUP;ann");
        send(ann, "SPEED 20");
        await(() -> text("speedtextview").equals("20"));
        // At speed 20 the dot length is 300 ms.
        assertEquals(300, MainActivity.dotLength);
    }

    /** The server's reader threads, one a client. */
    static long readers() {
        // Counts the live threads that have a stack frame in a nested or anonymous class of
        // ClientHandler, whose names are the class name plus "$".
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(ClientHandler.class.getName() + "$"))).count();
    }

    @Test
    public void aPeerWhoseConnectionIsResetLeavesNoReader() throws Exception {
        role("wifiserver");
        start();
        Socket bob = peer("127.0.0.2");
        await(() -> text("startwifiserver").equals("S1") && readers() > 0);
        // Turning linger on with a time of zero makes close() reset the connection instead of
        // ending it normally.
        bob.setSoLinger(true, 0);
        bob.close();
        // The server's reader must end on the reset.
        await(() -> readers() == 0);
    }

    @Test
    public void switchingTheServerToAClientStopsTheServer() throws Exception {
        role("wifiserver");
        start();
        peer("127.0.0.2");
        await(() -> text("startwifiserver").equals("S1"));
        screen.pause();
        prefs().edit().putBoolean("wifiserver", false).putBoolean("wificlient", true).commit();
        screen.resume();
        // The client finds no server at the address that the old one listened on.
        await(() -> labelColour() == Color.parseColor("#880000"));
        // "C" marks client mode, and red means no connection.
        assertEquals("C", text("startwifiserver"));
    }

    @Test
    public void clientSendsItsKeyingIsKeyedByTheServerAndReconnects() throws Exception {
        role("wificlient");
        // The test plays the server on the chosen port. The 5 s accept timeout makes a client that
        // never connects fail the test.
        try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            start();
            Socket link = server.accept();
            peers.add(link);
            // Green means connected.
            await(() -> labelColour() == Color.parseColor("#008800"));

            key(150);
            List<String> sent = new ArrayList<>();
            // Reads messages up to the release. Only the presence of the speed and the press is
            // checked, not their order.
            while (!sent.contains("EVENTUP;amy")) {
                sent.add(receive(link));
            }
            assertTrue(sent.containsAll(List.of("SPEED 60", "EVENTDOWN;amy")));

            // The second of silence decodes the "E" and opens a word gap, which gives "E E" after
            // srv's dot.
            pass(1000);
            keyFrom(link, "srv");
            await(() -> text("whostalking").equals("srv") && text("inputtext").equals("E E"));

            // Closing from the server side turns the label red. The next press makes the client
            // connect again, and the test accepts that new connection.
            link.close();
            await(() -> labelColour() == Color.parseColor("#880000"));
            key(150);
            peers.add(server.accept());
            await(() -> labelColour() == Color.parseColor("#008800"));
        }
    }

    @Test
    public void ipChangeRestartsAServerThatIsNotRunning() throws Exception {
        role("wifiserver");
        WifiManager wifi;
        // Holding the port keeps the server from starting, so the first IP change finds it not
        // running.
        try (ServerSocket taken = new ServerSocket(port)) {
            start();
            wifi = (WifiManager) main.getSystemService(Context.WIFI_SERVICE);
            changeIp(wifi, "192.0.2.5");
            // Each IP change is recorded in lastLocalIp.
            assertEquals("192.0.2.5", main.lastLocalIp);
        }
        // With the port now free, the new IP restarts the server, and a peer can connect.
        changeIp(wifi, "192.0.2.6");
        peer("127.0.0.2");
        assertEquals("192.0.2.6", main.lastLocalIp);
    }

    void changeIp(WifiManager wifi, String ip) throws Exception {
        // Sets a WifiInfo carrying the new address, then sends the connectivity broadcast. idle()
        // lets the activity's receiver run.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
        main.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
    }
}
