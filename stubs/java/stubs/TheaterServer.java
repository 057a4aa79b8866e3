package stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * Stand-in for a theater's cue server, the machine that tells the phones in the hall where the show
 * is. It announces itself by datagram to the app's port 30812, on this machine only (127.0.0.1,
 * never a broadcast address), then sends the show's states and playing cues to the app that
 * answers: over a TCP connection that the app opens (TCP_DIRECT_TRIGGER), or as datagrams to the
 * app that registered (UDP_CUE).
 *
 * Run on its own: mvn -q test-compile exec:java -Dexec.mainClass=stubs.TheaterServer -Dexec.classpathScope=test -Dexec.args="tcp 401"
 */
public class TheaterServer implements Closeable {
    public static final int ANNOUNCE_PORT = 30812;
    public static final int UDP_CUE = 0, TCP_DIRECT_TRIGGER = 1;
    public static final byte NOT_STARTED = 0, PLAYING = 1, PAUSED = 2, ENDED = 3, KEEP_ALIVE = 0x7F;

    private final int mode;
    private final int productionId;
    private ServerSocket tcp;
    private Socket client;
    private DatagramSocket udp;
    private volatile SocketAddress registered;
    private final Thread announcer;

    public static void main(String[] args) throws Exception {
        try (TheaterServer show = new TheaterServer(args[0].equals("udp") ? UDP_CUE : TCP_DIRECT_TRIGGER, Integer.parseInt(args[1]))) {
            show.awaitClient();
            System.out.println("An app follows the show");
            show.send(NOT_STARTED);
            for (int[] cue : new int[][]{{1, 0}, {1, 6000}, {2, 0}}) {
                Thread.sleep(10000);
                show.cue(cue[0], cue[1]);
            }
            Thread.sleep(10000);
            show.send(ENDED);
        }
    }

    /** Opens the cue port and announces the show every 200 ms until an app answers. */
    public TheaterServer(int mode, int productionId) throws IOException {
        this.mode = mode;
        this.productionId = productionId;
        InetAddress local = InetAddress.getLoopbackAddress();
        if (mode == TCP_DIRECT_TRIGGER) tcp = new ServerSocket(0, 1, local);
        else udp = new DatagramSocket(0, local);
        announcer = new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                while (client == null && registered == null) {
                    byte[] message = announcement(mode, productionId, port(), System.currentTimeMillis() / 1000).array();
                    socket.send(new DatagramPacket(message, message.length, local, ANNOUNCE_PORT));
                    Thread.sleep(200);
                }
            } catch (IOException | InterruptedException e) {
                // closed
            }
        }, "TheaterAnnouncer");
        announcer.start();
    }

    private int port() {
        return mode == TCP_DIRECT_TRIGGER ? tcp.getLocalPort() : udp.getLocalPort();
    }

    /** An announcement: magic, protocol version, timestamp (s), mode, production id and port. */
    public static ByteBuffer announcement(int mode, int productionId, int port, long timestamp) {
        ByteBuffer buf = ByteBuffer.allocate(21);
        buf.putInt(0xfe6d215d).putShort((short) 1).putLong(timestamp).put((byte) mode).putInt(productionId).putShort((short) port);
        return buf;
    }

    /** Waits for the app: its TCP connection, or its registration datagram. */
    public void awaitClient() throws IOException {
        if (mode == TCP_DIRECT_TRIGGER) {
            client = tcp.accept();
        } else {
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            while (registered == null) {
                udp.receive(packet);
                ByteBuffer message = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
                if (packet.getLength() == 6 && message.getInt() == 0xfe6d215d) registered = packet.getSocketAddress();
            }
        }
    }

    /** A state message: 13 bytes, the server's time at bytes 4 to 11 and the state at byte 12. */
    public void send(byte state) throws IOException {
        write(message(state, 13));
    }

    /** A playing cue: 19 bytes, the state message with the part and the time (ms) in it. */
    public void cue(int part, int timeMs) throws IOException {
        write(message(PLAYING, 19).putShort(13, (short) part).putInt(15, timeMs));
    }

    /** A keep-alive; gives the 8 bytes that the app sends back. */
    public byte[] keepAlive() throws IOException {
        ByteBuffer message = message(KEEP_ALIVE, 13);
        write(message);
        byte[] echo = new byte[8];
        new DataInputStream(client.getInputStream()).readFully(echo);
        return echo;
    }

    public long lastTimestamp;

    private ByteBuffer message(byte state, int length) {
        lastTimestamp = System.currentTimeMillis();
        return ByteBuffer.allocate(length).putInt(0, 0xe2e37122).putLong(4, lastTimestamp).put(12, state);
    }

    private void write(ByteBuffer message) throws IOException {
        byte[] bytes = message.array();
        if (mode == TCP_DIRECT_TRIGGER) {
            OutputStream out = client.getOutputStream();
            out.write(bytes);
            out.flush();
        } else {
            udp.send(new DatagramPacket(bytes, bytes.length, registered));
        }
    }

    @Override
    public void close() throws IOException {
        announcer.interrupt();
        if (client != null) client.close();
        if (tcp != null) tcp.close();
        if (udp != null) udp.close();
    }
}
