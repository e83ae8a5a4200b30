/*
 * Runs two LinkSession peers through a handshake over loopback TCP and over Robolectric's
 * simulated Bluetooth, then checks state, key and reset traffic and the release of consoles on
 * stop. Each Peer owns a session whose Handler runs on the shared app HandlerThread. Its callback
 * answers the session's messages 3, 4 and 5 and queues every other message for result(). The test
 * thread builds the peers, starts one listening and the other connecting, waits on result() for
 * each side, and stops both sessions with a Link.
 */
package com.zalvevik.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LinkSessionTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own looper thread, shared by
     * all of its Peers and ended by quit().
     */
    private final HandlerThread thread = new HandlerThread("app");

    /** Plays the app's part on the session's handler and keeps the result. */
    private class Peer implements Handler.Callback {
        final LinkSession session;
        final Console console = new Console();
        final byte[] state;
        final BlockingQueue<Message> results = new LinkedBlockingQueue<Message>();

        Peer(byte[] state) {
            // The second Peer of a test finds the thread already running, and starting a Thread
            // twice throws IllegalThreadStateException.
            if (!thread.isAlive()) {
                thread.start();
            }
            this.state = state;
            session = new LinkSession(new Handler(thread.getLooper(), this));
        }

        @Override
        public boolean handleMessage(Message msg) {
            try {
                if (msg.what == 3) {
                    session.sendStringPair("0123456789abcdef0123456789abcdef", "rom");
                } else if (msg.what == 4) {
                    assertEquals("rom", ((String[]) msg.obj)[1]);
                    session.attachConsole(console);
                } else if (msg.what == 5) {
                    session.sendState(state);
                } else {
                    // The message is copied because the Looper recycles msg once this method
                    // returns, which would clear what and arg1 before result() reads them.
                    results.add(Message.obtain(msg));
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return true;
        }

        /** Returns 0 once the handshake is done, else the error of message 2. */
        int result() throws InterruptedException {
            // Waits up to 10 seconds for the first message other than 3, 4 and 5. A what of 1
            // gives 0, and anything else gives its arg1.
            Message result = results.poll(10, TimeUnit.SECONDS);
            return result.what == 1 ? 0 : result.arg1;
        }
    }

    @After
    public void quit() {
        thread.quit();
    }

    private static ServerSocket loopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, which the tests read back with getLocalPort().
        // A backlog of 1 is enough for the single peer that connects.
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @Test
    public void tcpSessionsHandshakeExchangeAndStop() throws Exception {
        Peer host = new Peer(new byte[]{1, 2}), guest = new Peer(new byte[]{3});
        ServerSocket server = loopbackServer();
        host.session.listenTcp(server);
        guest.session.connectTcp(InetAddress.getLoopbackAddress(), server.getLocalPort());
        assertEquals(0, host.result());
        assertEquals(0, guest.result());
        assertTrue(host.session.isServer());
        // Each console holds the other peer's state, which each side sent in answer to message 5.
        assertArrayEquals(guest.state, host.console.state);
        assertArrayEquals(host.state, guest.console.state);

        guest.session.sendState(new byte[]{9});
        guest.session.sendKeys(0x21);
        host.session.processIncoming();
        assertArrayEquals(new byte[]{9}, host.console.state);
        assertEquals(0x21, host.console.keys);
        guest.session.sendReset();
        guest.session.sendKeys(0x40);
        host.session.processIncoming();
        assertNull(host.console.state);
        // The Console stub's reset sets keys to 0 and state to null, so 0x40 here shows that the
        // keys sent after the reset were applied after it.
        assertEquals(0x40, host.console.keys);

        Link link = new Link();
        host.session.stop(link);
        guest.session.stop(link);
        assertTrue(link.released.contains(host.console) && link.released.contains(guest.console));
    }

    @Test
    public void otherVersionAndEmptyStateEndTheHandshake() throws Exception {
        Peer host = new Peer(new byte[]{1});
        ServerSocket server = loopbackServer();
        host.session.listenTcp(server);
        Socket other = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        // Ten bytes, big-endian by ByteBuffer's default: an int 6, a short 1 and an int 5, written
        // straight to the host by a plain socket rather than by a LinkSession guest.
        other.getOutputStream().write(ByteBuffer.allocate(10).putInt(6).putShort((short) 1).putInt(5).array());
        // 2 is the arg1 of the first message that result() takes from the host.
        assertEquals(2, host.result());
        host.session.stop(new Link());
        other.close();

        Peer empty = new Peer(new byte[0]), guest = new Peer(new byte[]{3});
        server = loopbackServer();
        empty.session.listenTcp(server);
        guest.session.connectTcp(InetAddress.getLoopbackAddress(), server.getLocalPort());
        // The Console stub returns -1 for an empty state, so the guest that loads the empty host's
        // state is expected to report an error rather than message 1.
        assertNotEquals(0, guest.result());
        guest.session.stop(new Link());
        empty.session.stop(new Link());
    }

    /** Carries bytes from one Bluetooth socket's output to the other's input. */
    private static void carry(final InputStream from, final OutputStream to) {
        Thread carrier = new Thread() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                try {
                    // Copies until the source returns -1, or until it throws when a side closes.
                    // The flush hands each chunk to the reader at once.
                    for (int count; (count = from.read(buffer)) >= 0; ) {
                        to.write(buffer, 0, count);
                        to.flush();
                    }
                } catch (IOException ignore) {
                    // a side closed.
                }
            }
        };
        // Made a daemon so that a carrier still blocked in read() does not keep the JVM alive
        // after the test.
        carrier.setDaemon(true);
        carrier.start();
    }

    @Test
    public void bluetoothSessionsHandshake() throws Exception {
        String address = "00:11:22:33:44:55";
        Peer host = new Peer(new byte[]{1}), guest = new Peer(new byte[]{2});
        host.session.listenBluetooth();
        guest.session.connectBluetooth(address);
        // Reflection reaches LinkSession's private connectionThread field and its serverSocket and
        // socket fields, so renaming them breaks this test. Both listenBluetooth and
        // connectBluetooth must have created these fields before this line reads them.
        BluetoothServerSocket listening = ReflectionHelpers.getField(ReflectionHelpers.getField(host.session, "connectionThread"), "serverSocket");
        // Robolectric's shadow makes the pending accept() yield a socket for this device and
        // returns that socket.
        BluetoothSocket accepted = shadowOf(listening).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        BluetoothSocket connecting = ReflectionHelpers.getField(ReflectionHelpers.getField(guest.session, "connectionThread"), "socket");
        // Two carriers, one for each direction, join the guest's connecting socket to the host's
        // accepted one.
        carry(shadowOf(connecting).getOutputStreamSink(), shadowOf(accepted).getInputStreamFeeder());
        carry(shadowOf(accepted).getOutputStreamSink(), shadowOf(connecting).getInputStreamFeeder());

        assertEquals(0, host.result());
        assertEquals(0, guest.result());
        assertArrayEquals(guest.state, host.console.state);
        assertArrayEquals(host.state, guest.console.state);
        host.session.stop(new Link());
        guest.session.stop(new Link());
    }
}
