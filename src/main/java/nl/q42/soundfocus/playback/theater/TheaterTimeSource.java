/*
 * Receives show time cues from a theater server over wifi and turns them into TimeMatch values and
 * status notices for the play service. listen asks the wifi handler to connect, and
 * theaterWifiConnected(true) starts a single ReceiveThread. That thread repeatedly opens a
 * broadcast socket on port 30812, waits for an announcement that ServerMessageCoder decodes with
 * serverCipher, and then runs either a UDP session (a RegisterThread keeps re-sending a
 * registration while encrypted cue datagrams are read) or a TCP session (fixed-size cue frames
 * read from a stream). Both session kinds hand each message to processServerMessage. When a
 * session ends the thread goes back to discovery, until shutdown stops it.
 */
package nl.q42.soundfocus.playback.theater;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.q42.soundfocus.R;
import nl.q42.soundfocus.activities.EarcatchPlayActivity;
import nl.q42.soundfocus.playback.PlayService;
import nl.q42.soundfocus.playback.TimeMatch;
import nl.q42.soundfocus.playback.TimeReceiver;
import nl.q42.soundfocus.playback.TimeSource;
import nl.q42.soundfocus.playback.theater.wifi.WifiHandler;
import nl.q42.soundfocus.playback.theater.wifi.WifiHandlerFactory;

/**
 * A TimeSource whose acquisition start and stop calls are forwarded to listen and stop.
 */
public class TheaterTimeSource extends TimeSource {

    /**
     * At most one receive thread exists; the field is non-null only between startListening and
     * stopListening, which are the only methods that set it.
     */
    ReceiveThread receiveThread;
    /**
     * Decodes both the announcement datagrams and UDP cue datagrams; it is built from the service
     * resources in the constructor.
     */
    ServerCipher serverCipher;
    private WifiHandler wifiHandler;
    /**
     * Last error reported through onWifiOffError; it stays null until the first report.
     */
    EarcatchPlayActivity.WifiError wifiError;

    @Override
    public String[] getRequiredPermissions() {
        return new String[]{
           Manifest.permission.ACCESS_FINE_LOCATION
        };
    }

    @Override
    public int getPermissionRationale() {
        return R.string.wifi_rationale;
    }

    @Override
    public int getPermissionErrorText() {
        return R.string.location_access_error;
    }

    @Override
    public void startAcquisition() {
        listen();
    }

    @Override
    public void stopAcquisition() {
        stop();
    }

    /**
     * The error is kept in wifiError even when the service has no activity to show it to.
     */
    private void publishWifiError() {
        Log.d("TheaterTimeSource", "Telling play activity about wifi error");
        EarcatchPlayActivity act = playService.getActivity();
        if (act != null) {
            act.setWifiError(wifiError);
        }
    }

    /**
     * A connect only starts a thread if none is running, so repeated connect reports are harmless;
     * a disconnect stops the thread and shows the connecting notice again.
     */
    public void theaterWifiConnected(boolean connected) {
        if (connected) {
            Log.d("TheaterTimeSource", "Wifi connected");
            startListening();
        } else {
            Log.d("TheaterTimeSource", "Wifi disconnected");
            stopListening();
            playService.postMessage(TimeReceiver.MessageType.NOTICE, R.string.connecting_to_wifi);
        }
    }

    /**
     * Every error, NONE included, is passed on so the activity can also clear a shown error; only
     * a real error stops listening, and NONE does not restart it.
     */
    public void onWifiOffError(EarcatchPlayActivity.WifiError error) {
        wifiError = error;
        publishWifiError();
        if (error != EarcatchPlayActivity.WifiError.NONE) {
            Log.d("TheaterTimeSource", "Wifi error");
            stopListening();
        }
    }

    /**
     * Sends the client registration from the same socket the cue loop reads, so the datagrams'
     * source port is the port cue packets are received on.
     */
    class RegisterThread extends Thread implements Closeable {

        private ServerMessageCoder.UDPCueAnnouncement announcement;
        private DatagramSocket socket;

        public RegisterThread(DatagramSocket socket, ServerMessageCoder.UDPCueAnnouncement announce) {
            super("EarcatchRegisterThread");
            this.announcement = announce;
            this.socket = socket;
        }

        /**
         * The interrupt wakes the thread from its sleep; join is retried when the caller is
         * interrupted, so this never returns before the thread has ended.
         */
        public void terminate() {
            interrupt();
            while (true) {
                try {
                    join();
                    return;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            try {
                // Encoded once and resent unchanged; the packet length is buffer.position(), the
                // number of bytes the encoder wrote.
                ByteBuffer buffer = ServerMessageCoder.encodeClientRegistration();
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer.array(), buffer.position(), announcement.serverAddr, announcement.serverPort);
                    socket.send(packet);
                    sleep(3750); // Re-register periodically
                }
            } catch (InterruptedException e) {
                // Interruption from terminate is the normal way this loop ends.
                return;
            } catch (IOException e) {
                // A send failure ends re-registration only; the cue receive loop in
                // handleUDPAnnouncements keeps running.
                e.printStackTrace();
            }
        }

        /**
         * Lets try-with-resources in handleUDPAnnouncements stop the thread when the cue loop
         * ends.
         */
        @Override
        public void close() throws IOException {
            terminate();
        }
    }

    /**
     * Runs discovery and the cue session that follows it; it is created and shut down only through
     * startListening and stopListening.
     */
    class ReceiveThread extends Thread {

        /**
         * Written by the thread calling shutdown and read by the run loop, hence volatile.
         */
        volatile boolean shallRun = true;
        /**
         * Volatile because shutdown closes it from another thread while run replaces it with a new
         * socket on each discovery pass.
         */
        volatile DatagramSocket announceSocket;
        DatagramSocket cueSocket;
        Socket tcpDirectSocket;
        WifiManager.MulticastLock multicastLock;

        public ReceiveThread() {
            super("EarcatchReceiveThread");
        }

        /**
         * Closing the sockets makes the blocked receive or read throw, so run reaches its loop
         * test, sees shallRun false and exits; join then waits for that. Calling this from the
         * receive thread itself would never return.
         */
        public void shutdown() {
            Log.d("TheaterTimeSource", "Stopping receive thread");
            shallRun = false;
            if (cueSocket != null) {
                cueSocket.close();
            }
            if (announceSocket != null) {
                announceSocket.close();
            }
            if (tcpDirectSocket != null) {
                try {
                    tcpDirectSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            while(true) {
                try {
                    join();
                    return;
                } catch (InterruptedException e) {
                    // Keep waiting until the thread has finished
                }
            }
        }

        void processServerMessage(ByteBuffer cueMsg) {
            Log.d("TheaterTimeSource", "Processing server message");

            // Message layout, with the ByteBuffer's default big-endian order: offsets 4 to 11 hold
            // the server timestamp, offset 12 the state, and for state 1 offsets 13 to 14 the part
            // and 15 to 18 the timestamp in that part, 19 bytes in all.
            byte state = cueMsg.get(12);
            long serverTimestamp = cueMsg.getLong(4);

            if (state == 1) { // Playing
                short part = cueMsg.getShort(13);
                int timestamp = cueMsg.getInt(15);
                // Parts are spaced 100000000 apart: part 1 with timestamp 5000 gives 5000, part 2
                // gives 100005000. The value is computed in int arithmetic, where products fit up
                // to part 22.
                TimeMatch match = new TimeMatch("ad", (part - 1) * 100000000 + timestamp, System.currentTimeMillis());
                playService.postDebugMessage(String.format("[%d] CUE %d %d", serverTimestamp, part, timestamp));
                postTimeMatch(match);
            } else { // Not playing
                // Every non-playing state, including keep-alive and unknown values, first reports
                // that the source is listening; unknown states post nothing further.
                playService.postListening();
                switch (state) {
                    case 0:
                        playService.postDebugMessage(String.format("[%d] NOT STARTED", serverTimestamp));
                        playService.postMessage(TimeReceiver.MessageType.NOTICE, R.string.show_not_started);
                        break;
                    case 2:
                        playService.postDebugMessage(String.format("[%d] PAUSED", serverTimestamp));
                        playService.postMessage(TimeReceiver.MessageType.NOTICE, R.string.show_paused);
                        break;
                    case 3:
                        playService.postDebugMessage(String.format("[%d] ENDED", serverTimestamp));
                        playService.postMessage(TimeReceiver.MessageType.NOTICE, R.string.show_ended);
                        break;
                    case 0x7F: // aka 127
                        System.out.println("Keep alive");
                        try {
                            // Echoes the 8-byte server timestamp (offsets 4 to 11) back to the
                            // server over the TCP connection.
                            tcpDirectSocket.getOutputStream().write(cueMsg.array(), 4, 8);
                            playService.postDebugMessage("Received keep-alive");
                        } catch (IOException e) {
                            playService.postDebugMessage("FAILED to return keep-alive");
                        }
                        break;
                }
            }
        }

        /**
         * Runs one UDP cue session: a fresh socket on a system-chosen local port, bound through
         * the wifi handler, receives into one reused 1024-byte packet while the RegisterThread
         * announces that port to the server.
         */
        private void handleUDPAnnouncements(ServerMessageCoder.UDPCueAnnouncement announce) throws IOException {
            byte[] buf = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);

            playService.postMessage(TimeReceiver.MessageType.NOTICE, R.string.found_theater);

            this.cueSocket = new DatagramSocket();
            wifiHandler.bindSocket(this.cueSocket);

            // Try-with-resources stops the register thread and closes the cue socket whenever the
            // receive loop ends, which only happens by an exception, for example when shutdown
            // closes cueSocket or a packet does not decode.
            try (DatagramSocket socket = this.cueSocket; RegisterThread registerThread = new RegisterThread(this.cueSocket, announce)) {
                registerThread.start();

                while (true) {
                    this.cueSocket.receive(packet);
                    // Each datagram is decoded by the cipher before parsing; an exception here
                    // ends the session and run goes back to discovery.
                    ByteBuffer cueMsg = serverCipher.decodeServerMessage(packet);
                    processServerMessage(cueMsg);
                }
            }
        }

        /**
         * Runs one TCP cue session. Each frame is 13 bytes, followed by 6 more only when byte 12
         * is 1 (playing): a paused frame is 13 bytes and a playing frame 19.
         */
        private void handleTCPAnnouncement(ServerMessageCoder.TCPDirectAnnouncement announce) throws IOException {
            playService.postDebugMessage("Received TCP announcement");
            try {
                playService.postMessage(TimeReceiver.MessageType.NOTICE, R.string.found_theater);

                playService.postDebugMessage(String.format("Connecting to time cue stream @ %s:%d", announce.serverAddr.toString(), announce.serverPort));
                tcpDirectSocket = new Socket();
                wifiHandler.bindSocket(tcpDirectSocket);
                // Disables Nagle's algorithm so the small keep-alive echoes are sent without
                // delay.
                tcpDirectSocket.setTcpNoDelay(true);
                tcpDirectSocket.connect(new InetSocketAddress(announce.serverAddr, announce.serverPort));
                playService.postDebugMessage(String.format("Time cue connected from local port %s:%d",
                        tcpDirectSocket.getLocalAddress().toString(),
                        tcpDirectSocket.getLocalPort()));

                InputStream inStream = tcpDirectSocket.getInputStream();
                BufferReader reader = new BufferReader(inStream);
                // Socket.isConnected stays true after close, so in practice the loop ends through
                // one of the returns or an exception.
                while (tcpDirectSocket.isConnected()) {
                    playService.postDebugMessage("Waiting for time cue");
                    // A fresh zeroed buffer per frame, so a 13-byte frame never carries bytes 13
                    // to 18 from an earlier frame.
                    byte[] buffer = new byte[19];
                    // A count below the requested 13 is taken as the end of the stream; the socket
                    // is closed, the received bytes are logged in hex and the session ends.
                    int rcvLen = reader.read(buffer, 0, 13);
                    if (rcvLen < 13) {
                        tcpDirectSocket.close();
                        StringBuilder builder = new StringBuilder();
                        builder.append(String.format("Short read (%d): ", rcvLen));
                        for (int i = 0; i < rcvLen; i++) {
                            builder.append(String.format("%02x ", buffer[i]));
                        }
                        playService.postDebugMessage(builder.toString());
                        return;
                    }

                    playService.postDebugMessage("Received cue packet");
                    if (buffer[12] == 1) {
                        playService.postDebugMessage("Received cue is 'playing'");
                        int rcvLen2 = reader.read(buffer, 13, 6);
                        if (rcvLen2 < 6) {
                            tcpDirectSocket.close();
                            StringBuilder builder = new StringBuilder();
                            builder.append(String.format("Short read (%d): ", rcvLen));
                            for (int i = 0; i < rcvLen + rcvLen2; i++) {
                                builder.append(String.format("%02x ", buffer[i]));
                            }
                            playService.postDebugMessage(builder.toString());
                            return;
                        }
                    }

                    ByteBuffer cueMsg = ByteBuffer.wrap(buffer);
                    processServerMessage(cueMsg);
                }
            } catch (IOException e) {
                playService.postDebugMessage(e.toString());
                System.out.println(e);
                // Rethrown so run logs it and goes back to discovery, with this session's socket
                // closed.
                tcpDirectSocket.close();
                throw e;
            }
        }

        /**
         * Picks the IPv4 broadcast address to listen on by scoring interface names. Names must
         * match letters followed by digits, and the trailing number is subtracted: wlan0 scores 0,
         * wlan1 scores -1 and ap0 scores -1000000. Names containing neither ap nor wlan, or not
         * fitting the pattern, such as p2p-wlan0-0, are skipped. Returns null when nothing
         * qualifies.
         */
        public InetAddress findBroadcastAddress() {
            InetAddress best = null;
            Log.d("TheaterTimeSource", "Looking for broadcast address");
            try {
                int bestScore = Integer.MIN_VALUE;

                Pattern pattern = Pattern.compile("^[a-z]+(\\d+)$");

                // Determine best interface
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface interf = interfaces.nextElement();
                    String ifName = interf.getDisplayName();

                    int ifScore = Integer.MIN_VALUE;
                    // The ap and swlan test comes first, so swlan0 is penalized although it also
                    // contains wlan.
                    if (ifName.contains("ap") || ifName.contains("swlan")) { // Access point interfaces are heavily penalized
                        ifScore = -1000000;
                    } else if (ifName.contains("wlan")) {
                        ifScore = 0;
                    }

                    // Do we even have a chance?
                    if (ifScore > Integer.MIN_VALUE) {
                        Matcher m = pattern.matcher(ifName);
                        if (m.matches()) {
                            StringBuilder addressesBuilder = new StringBuilder();
                            List<InterfaceAddress> addrs = interf.getInterfaceAddresses();
                            ifScore -= Integer.valueOf(m.group(1));
                            for (InterfaceAddress addr : addrs) {
                                InetAddress bcAddr = addr.getBroadcast();
                                if (bcAddr != null && bcAddr instanceof Inet4Address) {
                                    // The strict comparison keeps the first address found at a
                                    // given score, so on a tie the interface enumerated first and
                                    // its first IPv4 broadcast address win.
                                    if (ifScore > bestScore) {
                                        addressesBuilder.append(String.format("score %d: %s [%s]", ifScore, addr.getAddress().getHostAddress(), addr.getBroadcast().getHostAddress()));
                                        best = bcAddr;
                                        bestScore = ifScore;
                                    }
                                }
                            }
                            String ifLog = String.format("%s (%s): %s", interf.getDisplayName(), interf.getName(), addressesBuilder.toString());
                            playService.postDebugMessage(ifLog);
                        }
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }
            Log.d("TheaterTimeSource", String.format("Best match broadcast address: %s", String.valueOf(best)));
            return best;
        }

        @Override
        public void run() {
            WifiManager manager = (WifiManager) playService.getSystemService(Context.WIFI_SERVICE);
            multicastLock = manager.createMulticastLock("Earcatch Theater Multicast Lock");
            // A multicast lock lets the device receive broadcast announcements while it is on
            // wifi; it is released when the thread ends.
            multicastLock.acquire();

            playService.postDebugMessage("Starting discovery thread");
            byte[] buf = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            while (shallRun) {
                playService.postMessage(TimeReceiver.MessageType.NOTICE, R.string.looking_for_theater);
                try {
                    playService.postDebugMessage("Opening announcement socket");
                    // Binding to the broadcast address on port 30812 receives announcements sent
                    // there; with a null address from findBroadcastAddress the socket binds the
                    // wildcard address instead.
                    announceSocket = new DatagramSocket(30812, findBroadcastAddress());
                    // A shutdown that came before the socket was set could not close it.
                    if (!shallRun) continue;
                    announceSocket.setBroadcast(true);
                    wifiHandler.bindSocket(announceSocket);

                    playService.postDebugMessage(String.format("Announcement socket open and bound to %s:%d",
                            announceSocket.getLocalAddress().toString(),
                            announceSocket.getLocalPort()));

                    // Blocks until an announcement arrives or shutdown closes the socket.
                    announceSocket.receive(packet);
                    playService.postDebugMessage("Received announcement");

                    ServerMessageCoder.ServerAnnouncement announce = ServerMessageCoder.decodeAnnouncementMessage(serverCipher, packet);

                    // A null or unrecognized announcement is only logged, and the loop starts
                    // discovery again.
                    if (announce != null && announce instanceof ServerMessageCoder.UDPCueAnnouncement) {
                        handleUDPAnnouncements((ServerMessageCoder.UDPCueAnnouncement) announce);
                    } else if (announce != null && announce instanceof ServerMessageCoder.TCPDirectAnnouncement) {
                        handleTCPAnnouncement((ServerMessageCoder.TCPDirectAnnouncement)announce);
                    } else {
                        playService.postDebugMessage("Unimplemented server mode");
                        System.out.println("Unimplemented mode");
                    }
                } catch (SocketException e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    playService.postDebugMessage(sw.toString());
                    e.printStackTrace();
                } catch (IOException e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    playService.postDebugMessage(sw.toString());
                    e.printStackTrace();
                } catch (Exception e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    playService.postDebugMessage(sw.toString());
                    e.printStackTrace();
                } finally {
                    // The announcement socket stays open for the whole UDP or TCP session because
                    // both handlers run inside this try; it is closed and nulled only afterwards,
                    // so the next pass can rebind port 30812.
                    playService.postDebugMessage("Closing announcement socket");
                    if (announceSocket != null) {
                        announceSocket.close();
                        announceSocket = null;
                    }
                }
            }
            // Reached once shallRun is false, pairing with the acquire at the start of run.
            multicastLock.release();
        }
    }

    /**
     * The wifi handler receives this source, and the cipher reads its data from the service
     * resources.
     */
    public TheaterTimeSource(PlayService service) {
        super(service);
        this.wifiHandler = WifiHandlerFactory.create(this);
        this.serverCipher = new ServerCipher(service.getResources());
    }

    private void restartConnection() {
        Log.d("TheaterTimeSource", "Restarting connection");
        stopListening();
        startListening();
    }

    /**
     * Starts only the wifi connection; the receive thread is started later by
     * theaterWifiConnected(true).
     */
    public void listen() {
        Log.d("TheaterTimeSource", "Listening requested");
        playService.postMessage(TimeReceiver.MessageType.NOTICE, R.string.connecting_to_wifi);
        wifiHandler.startConnection();
    }

    /**
     * Does nothing when a thread already runs, so at most one thread ever binds port 30812.
     */
    private void startListening() {
        if (receiveThread == null) {
            Log.d("TheaterTimeSource", "Starting to listen");
            receiveThread = new ReceiveThread();
            receiveThread.start();
        }
    }

    /**
     * shutdown blocks until the old thread has ended, so a following startListening never overlaps
     * the old thread's sockets.
     */
    private void stopListening() {
        if (receiveThread != null) {
            Log.d("TheaterTimeSource", "Stopping to listen");
            receiveThread.shutdown();
            receiveThread = null;
        }
    }

    /**
     * Listening stops before the wifi connection is dropped, so the thread is ended before its
     * network goes away.
     */
    public void stop() {
        Log.d("TheaterTimeSource", "Stop requested");
        stopListening();
        wifiHandler.stopConnection();
    }
}
