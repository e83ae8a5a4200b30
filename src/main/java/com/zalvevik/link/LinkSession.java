/*
 * Runs one peer-to-peer link over Bluetooth RFCOMM or TCP, in either the server or the client
 * role. A start method records the role and launches a connection thread, which opens the socket
 * and then runs a fixed handshake in runProtocol: version ack, string pair, attach, console state.
 * Each stage is reported as a handler message. After the handshake, that thread passes each
 * received packet through a one-slot handoff that processIncoming drains on another thread, while
 * outgoing packets go through a queue on a separate sender thread. Every packet is a 4-byte
 * big-endian length, a 2-byte id and a body.
 */
package com.zalvevik.link;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/*
 * Manages a link connection over Bluetooth or TCP.
 */
public final class LinkSession {

    /**
     * Identifies the service on both Bluetooth sides: the server registers it and the client looks
     * it up, so both must use the same value.
     */
    private static final UUID SERVICE_UUID
            = UUID.fromString("8b4e594c-f39c-457f-a4a4-a11c69f755c9");
    /**
     * Receives status messages: 3 handshake started, 4 string pair received, 5 attach stage, 1
     * handshake complete, 2 final result with the error code in arg1.
     */
    private final Handler handler;
    /**
     * Set by the start methods before the thread starts; it decides which side speaks first in
     * runProtocol.
     */
    private boolean isServer;

    private ConnectionThread connectionThread;
    private PacketReader packetReader;
    private PacketSender packetSender;
    /**
     * Set by stop before tearing down, so the connection thread's exit posts no final result.
     */
    private boolean stopped;

    /**
     * Handler message code that sendAndWait is blocked on, or 0 when nothing is awaited; guarded
     * by this object's monitor.
     */
    private int awaitedReply;
    /**
     * One-packet handoff slot between the reader loop in runProtocol and processIncoming; null
     * means empty.
     */
    private ByteBuffer pendingBuffer;
    private Console console;

    public LinkSession(Handler handler) {
        this.handler = handler;
    }

    /*
     * Returns true if acting as a server, false otherwise.
     * Only valid after the session is started.
     */
    public boolean isServer() {
        return isServer;
    }

    /*
     * Listens for a Bluetooth connection.
     * Progress and the result are posted to the handler.
     */
    public void listenBluetooth() throws IOException {
        isServer = true;
        startThread(new BluetoothServerThread());
    }

    /*
     * Connects to an existing Bluetooth host asynchronously.
     * Progress and the result are posted to the handler.
     */
    public void connectBluetooth(String address) throws IOException {
        isServer = false;
        startThread(new BluetoothClientThread(address));
    }

    /*
     * Listens for a TCP connection.
     * Progress and the result are posted to the handler.
     */
    public void listenTcp(ServerSocket server) {
        isServer = true;
        startThread(new TcpServerThread(server));
    }

    /*
     * Connects to an existing TCP host asynchronously.
     * Progress and the result are posted to the handler.
     */
    public void connectTcp(InetAddress address, int port) {
        isServer = false;
        startThread(new TcpClientThread(address, port));
    }

    /*
     * Stops any active connection or an attempt to establish one.
     * If no session is running, the call throws an exception.
     */
    public void stop(Link link) {
        // Calling stop twice, or before any start method, throws.
        if (connectionThread == null) {
            throw new IllegalStateException();
        }

        // stop connection thread.
        stopped = true;
        // interrupt wakes waits in sendAndWait or putPending, and cancel closes the sockets so
        // that a blocked accept, connect or read fails and run ends.
        connectionThread.interrupt();
        connectionThread.cancel();
        try {
            connectionThread.join();
            // Cleared only after the join, so a new start can't begin while the old thread still
            // runs.
            connectionThread = null;
        } catch (InterruptedException ignore) {}

        // stop packet sender.
        if (packetSender != null) {
            // The sender's loop ends when it is interrupted while waiting on its queue.
            packetSender.interrupt();
            try {
                packetSender.join();
                packetSender = null;
            } catch (InterruptedException ignore) {}
        }

        // release the console.
        if (console != null) {
            // Handed back to the Link that provided it, then forgotten by this session.
            link.releaseConsole(console);
            console = null;
        }
    }

    /*
     * Processes incoming packets until the next keys packet arrives.
     */
    public void processIncoming() throws InterruptedException {
        // Blocks on takePending for each packet. Reset and state packets are applied and the loop
        // continues, while the first keys packet passes its int to the console and returns. Needs
        // an attached console, and packets with other ids are dropped.
        for (;;) {
            ByteBuffer buffer = takePending();
            switch (buffer.getShort()) {
                case 4: // keys
                    console.setKeys(buffer.getInt());
                    return;
                case 5: // reset
                    console.reset(false);
                    break;
                case 6: // state
                    applyState(buffer);
                    break;
            }
        }
    }

    private void sendAck() throws IOException {
        // Version packet: id 1 carrying the int 6. Both sides send it, and runProtocol on the
        // server rejects any other value.
        ByteBuffer buffer = newPacket((short) 1, 4).putInt(6);
        packetSender.send(buffer);
    }

    public void sendStringPair(String key, String value) throws IOException {
        byte[] keyBytes = key.getBytes(), valueBytes = value.getBytes();
        // The body is the key bytes with no length prefix, then an unsigned 16-bit value length,
        // then the value. The receiver reads exactly 32 key bytes, so keys must encode to 32
        // bytes. For example, a 5-byte value gives a 39-byte body and a 45-byte buffer.
        ByteBuffer buffer = newPacket((short) 2, keyBytes.length + 2 + valueBytes.length)
                .put(keyBytes).putShort((short) valueBytes.length).put(valueBytes);
        packetSender.send(buffer);
    }

    public void attachConsole(Console console) throws IOException {
        // Stored before sending so that the state packet handled later can be loaded into it.
        this.console = console;
        ByteBuffer buffer = newPacket((short) 3);
        packetSender.send(buffer);
        // Releases the connection thread blocked in sendAndWait on message 4, so this is expected
        // to be called in reply to the string-pair message.
        acknowledge(4);
    }

    public void sendKeys(int keys) throws IOException {
        ByteBuffer buffer = newPacket((short) 4, 4).putInt(keys);
        packetSender.send(buffer);
    }

    public void sendReset() throws IOException {
        ByteBuffer buffer = newPacket((short) 5);
        packetSender.send(buffer);
    }

    public void sendState(byte[] state) throws IOException {
        // The body is a 4-byte state length followed by the state bytes. For example, 100 bytes of
        // state give a 106-byte payload after the 4-byte prefix.
        ByteBuffer buffer = newPacket((short) 6, 4 + state.length).putInt(state.length).put(state);
        packetSender.send(buffer);
    }

    // reads state buffer from the packet and applies it to the console.
    private int applyState(ByteBuffer buffer) {
        // Returns 0 when loaded, 2 when the declared size is negative or exceeds the bytes left, 3
        // when the console returns -5, and 1 for any other console result.
        int stateSize = buffer.getInt();
        if (stateSize < 0 || stateSize > buffer.remaining()) {
            return 2;
        }
        byte[] state = new byte[stateSize];
        buffer.get(state);
        switch (console.loadStateFromMemory(state)) {
            case 0:
                return 0;
            case -5:
                return 3;
            default:
                return 1;
        }
    }

    // starts a connection thread.
    private void startThread(ConnectionThread connectionThread) {
        // Only one connection thread may exist at a time; stop must run before starting again.
        if (this.connectionThread != null) {
            throw new IllegalStateException();
        }
        stopped = false;
        this.connectionThread = connectionThread;
        connectionThread.start();
    }

    // creates a buffer for a new outgoing packet with the given id.
    private ByteBuffer newPacket(short id, int size) {
        // The size given to newBuffer counts the 2-byte id, so the length prefix covers id plus
        // body; the id is written right after that prefix.
        return PacketSender.newBuffer(2 + size).putShort(id);
    }
    private ByteBuffer newPacket(short id) {
        return newPacket(id, 0);
    }

    // sends a message and awaits for the reply.
    private synchronized void sendAndWait(Message msg) throws IOException {
        msg.sendToTarget();
        // The loop guards against spurious wakeups, since only acknowledge with the same code
        // clears awaitedReply. An interrupt from stop becomes an IOException, which ends the
        // handshake.
        for (awaitedReply = msg.what; awaitedReply != 0; ) {
            try {
                wait();
            } catch (InterruptedException e) {
                awaitedReply = 0;
                throw new IOException();
            }
        }
    }

    // resumes sendAndWait with the given id.
    private synchronized void acknowledge(int id) {
        // A mismatched id is ignored and the waiter stays blocked.
        if (awaitedReply == id) {
            awaitedReply = 0;
            notify();
        }
    }

    // blocks while previous packet is still pending.
    // notifies that the packet has arrived.
    private synchronized void putPending(ByteBuffer buffer) throws InterruptedException {
        // The reader waits until processIncoming has taken the previous packet, so at most one
        // received packet is buffered and the socket is read no faster than packets are consumed.
        while (pendingBuffer != null) {
            wait();
        }
        pendingBuffer = buffer;
        notify();
    }

    // blocks until the packet arrives.
    // notifies that the packet was taken.
    private synchronized ByteBuffer takePending() throws InterruptedException {
        while (pendingBuffer == null) {
            wait();
        }
        ByteBuffer pending = pendingBuffer;
        pendingBuffer = null;
        // Wakes the reader blocked in putPending.
        notify();
        return pending;
    }

    // performs a handshake procedure before entering the duplex mode.
    // returns 0 on success, 2 on protocol error, 1 or 3 if the state could not be applied.
    private int runProtocol(
            InputStream socketInput, OutputStream socketOutput) throws IOException {
        // initialize reader and sender.
        packetReader = new PacketReader(socketInput);
        // The sender thread starts in its constructor, so packets can be queued at once.
        packetSender = new PacketSender(socketOutput);

        // client sends protocol version.
        if (!isServer) {
            // The client opens with its version and the server answers only after checking it, so
            // each side sends exactly one version packet.
            sendAck();
        }

        // verify protocol version.
        ByteBuffer hello = packetReader.readPacket();
        // The client reads the server's answer here but checks only the id, not the int.
        if (hello.getShort() != 1) {
            return 2;
        } else if (isServer) {
            if (hello.getInt() != 6) {
                return 2;
            }
            sendAck();
        }

        // notify handshake started.
        handler.obtainMessage(3).sendToTarget();

        // receive handshake parameters.
        ByteBuffer stringPacket = this.packetReader.readPacket();
        if (stringPacket.getShort() != 2) {
            return 2;
        }

        // The key field has a fixed 32-byte length; the added 2 covers the value length field.
        byte[] keyBytes = new byte[32];
        if (stringPacket.remaining() < keyBytes.length + 2) {
            return 2;
        }
        stringPacket.get(keyBytes);
        // Masked so the short is read as unsigned, which accepts lengths up to 65535.
        int valueSize = stringPacket.getShort() & 0xffff;
        if (valueSize > stringPacket.remaining()) {
            return 2;
        }
        byte[] valueBytes = new byte[valueSize];
        stringPacket.get(valueBytes);
        // Blocks this thread until the main thread answers message 4 by calling attachConsole,
        // which sends this side's attach packet.
        sendAndWait(handler.obtainMessage(
                4, new String[]{new String(keyBytes), new String(valueBytes)}));

        // receive attach command.
        ByteBuffer attach = this.packetReader.readPacket();
        if (attach.getShort() != 3) {
            return 2;
        } else if (!isServer) {
            // The client signals the attach stage as soon as the peer's attach arrives; the server
            // does so only after the state below is applied.
            handler.obtainMessage(5).sendToTarget();
        }
        // receive console state.
        ByteBuffer state = this.packetReader.readPacket();
        if (state.getShort() != 6) {
            return 2;
        }
        // A state that fails to apply ends the handshake with its code as the result.
        int status = applyState(state);
        if (status != 0) {
            return status;
        }

        // server notifies once the state is applied.
        if (isServer) {
            handler.obtainMessage(5).sendToTarget();
        }

        // handshake complete.
        handler.obtainMessage(1).sendToTarget();

        // process incoming packets until interrupted.
        try {
            // Runs until readPacket throws, because cancel closed the socket or the stream ended,
            // or until putPending is interrupted, in which case the result is 0.
            for (;;) {
                ByteBuffer buffer = packetReader.readPacket();
                putPending(buffer);
            }
        } catch (InterruptedException ignore) {}
        return 0;
    }

    /*
     * Thread that establishes connection.
     * Posts the result via the handler to the main thread.
     */
    private abstract class ConnectionThread extends Thread {
        /*
         * Cancels blocked socket operation to stop the connection quickly.
         */
        public abstract void cancel();

        /*
         * Runs the protocol.
         * Returns the result of the protocol.
         */
        protected abstract int runConnection() throws IOException;

        @Override
        public void run() {
            // Stays 1 when the connection or the protocol throws.
            int connectionError = 1;
            try {
                connectionError = runConnection();
            } catch (IOException ignore) {}

            // final callback will be triggered unless the session was stopped.
            if (!stopped) {
                // stop sets stopped first, so a teardown it caused posts nothing; otherwise
                // message 2 carries the result in arg1.
                handler.obtainMessage(2, connectionError, 0).sendToTarget();
            }
        }
    }

    /*
     * Asynchronously connects to a server via bluetooth.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private class BluetoothClientThread extends ConnectionThread {
        private final BluetoothSocket socket;

        public BluetoothClientThread(String address) throws IOException {
            // create the socket.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice server = adapter.getRemoteDevice(address);
            socket = server.createRfcommSocketToServiceRecord(SERVICE_UUID);
            // An ongoing discovery scan slows Bluetooth connections, so it is stopped before
            // runConnection calls connect.
            adapter.cancelDiscovery();
        }

        @Override
        public void cancel() {
            try {
                socket.close();
            } catch (IOException ignore) {}
        }

        @Override
        protected int runConnection() throws IOException {
            // Blocks until connected; cancel closing the socket makes it throw.
            socket.connect();
            return runProtocol(socket.getInputStream(), socket.getOutputStream());
        }
    }

    /*
     * Server-side network thread.
     * Listens for incoming bluetooth connections.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private class BluetoothServerThread extends ConnectionThread {
        private BluetoothServerSocket serverSocket;
        private BluetoothSocket clientSocket;

        public BluetoothServerThread() throws IOException {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Registered at construction, so listenBluetooth reports a failure to listen directly
            // and the record exists before accept.
            serverSocket = adapter.listenUsingRfcommWithServiceRecord("MyBoy", SERVICE_UUID);
        }

        @Override
        public void cancel() {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException ignore) {}
            try {
                if (clientSocket != null) {
                    clientSocket.close();
                }
            } catch (IOException ignore) {}
        }

        @Override
        protected int runConnection() throws IOException {
            clientSocket = serverSocket.accept();
            // Only one peer is accepted: the listener is closed and nulled, so cancel then closes
            // only the client socket.
            serverSocket.close();
            serverSocket = null;
            return runProtocol(clientSocket.getInputStream(), clientSocket.getOutputStream());
        }
    }

    /*
     * Client-side TCP/IP connection.
     */
    private class TcpClientThread extends ConnectionThread {
        private final Socket socket;
        private InetSocketAddress address;

        public TcpClientThread(InetAddress address, int port) {
            this.address = new InetSocketAddress(address, port);
            socket = new Socket();
        }

        @Override
        public void cancel() {
            try {
                socket.close();
            } catch (IOException ignore) {}
        }

        @Override
        protected int runConnection() throws IOException {
            socket.connect(address);
            // The address isn't needed after connect.
            address = null;
            try {
                // With a 500 ms read timeout, PacketReader swallows each timeout and retries, so a
                // slow peer doesn't end the session. No-delay sends small packets at once, and
                // failures to set either option are ignored.
                socket.setSoTimeout(500);
                socket.setTcpNoDelay(true);
            } catch (SocketException ignore) {}
            return runProtocol(socket.getInputStream(), socket.getOutputStream());
        }
    }

    /*
     * TCP/IP server.
     * Listens for an incoming TCP/IP connection.
     */
    private class TcpServerThread extends ConnectionThread {
        private ServerSocket server;
        private Socket client;

        public TcpServerThread(ServerSocket server) {
            this.server = server;
        }

        @Override
        public void cancel() {
            try {
                if (server != null) {
                    server.close();
                }
            } catch (IOException ignore) {}
            try {
                if (client != null) {
                    client.close();
                }
            } catch (IOException ignore) {}
        }

        @Override
        protected int runConnection() throws IOException {
            // The given ServerSocket is closed after a single accept, so the caller can't reuse
            // it.
            client = server.accept();
            try {
                client.setSoTimeout(500);
                client.setTcpNoDelay(true);
            } catch (SocketException ignore) {}
            server.close();
            server = null;
            return runProtocol(client.getInputStream(), client.getOutputStream());
        }
    }

    /*
     * Asynchronously writes packets on a stream.
     */
    private static class PacketSender extends Thread {
        private final OutputStream output;
        /**
         * Packets waiting to be written, oldest first; guarded by the sender's monitor.
         */
        private final ArrayList<ByteBuffer> queue = new ArrayList<ByteBuffer>(4);

        public PacketSender(OutputStream output) {
            this.output = output;
            start();
        }

        public static ByteBuffer newBuffer(int size) {
            // The length prefix is the payload size, not counting its own 4 bytes.
            return ByteBuffer.allocate(4 + size).putInt(size);
        }

        public void send(ByteBuffer packet) throws IOException {
            // Once run has exited after a write error or an interrupt, further sends fail instead
            // of queuing with no thread to write them.
            if (!isAlive()) {
                throw new IOException("Sender thread is dead.");
            }
            enqueue(packet);
        }

        @Override
        public void run() {
            try {
                for (;;) {
                    ByteBuffer packet = dequeue();
                    // Writes the whole backing array, so each buffer must be filled exactly to its
                    // allocated size.
                    output.write(packet.array());
                    output.flush();
                }
            } catch (IOException ignore) {
            } catch (InterruptedException ignore) {}
        }

        private synchronized void enqueue(ByteBuffer packet) {
            // Notifies only on the empty-to-non-empty change, the only state in which dequeue can
            // be waiting.
            if (queue.isEmpty()) {
                notify();
            }
            queue.add(packet);
        }

        private synchronized ByteBuffer dequeue() throws InterruptedException {
            while (queue.isEmpty()) {
                wait();
            }
            return queue.remove(0);
        }
    }

    /*
     * Blocking socket reader for packets.
     */
    private static class PacketReader {
        /**
         * Largest first allocation, so a large declared length isn't allocated in full before its
         * data arrives.
         */
        private static final int CHUNK_SIZE = 65536;
        private final InputStream input;
        private final byte[] header = new byte[4];

        public PacketReader(InputStream input) {
            this.input = input;
        }

        public ByteBuffer readPacket() throws IOException {
            readFully(header);
            // Big-endian decode of the 4-byte length; a set top bit makes it negative and the
            // packet is rejected.
            int payloadSize =
                    (header[0] << 24) & 0xff000000 | (header[1] << 16) & 0xff0000
                    | (header[2] << 8) & 0xff00 | (header[3] << 0) & 0xff;
            if (payloadSize < 0) {
                throw new IOException("Invalid packet size.");
            }
            // allocate the payload in steps as data arrives.
            byte[] payload = new byte[Math.min(payloadSize, CHUNK_SIZE)];
            // A zero size gives an empty payload on the first pass, which breaks out at once.
            int filled = 0;
            for (;;) {
                readFully(payload, filled, payload.length - filled);
                filled = payload.length;
                if (filled == payloadSize) {
                    break;
                }
                // Doubles the buffer, capped at payloadSize and computed as a long so the doubling
                // can't overflow. For 200000 bytes the sizes go 65536, then 131072, then 200000.
                payload = Arrays.copyOf(payload, (int) Math.min(payloadSize, 2L * filled));
            }
            return ByteBuffer.wrap(payload);
        }

        public byte[] readFully(byte[] buffer) throws IOException {
            readFully(buffer, 0, buffer.length);
            return buffer;
        }

        private void readFully(byte[] buffer, int offset, int length) throws IOException {
            int bytesRead = 0;
            while (bytesRead < length) {
                try {
                    // Reads until length bytes arrive; end of stream (-1) throws, while a read
                    // timeout just retries.
                    int incrementalCount = input.read(buffer, offset + bytesRead, length - bytesRead);
                    if (incrementalCount >= 0) {
                        bytesRead += incrementalCount;
                    } else {
                        throw new IOException();
                    }
                } catch (SocketTimeoutException ignore) {}
            }
        }
    }
}
