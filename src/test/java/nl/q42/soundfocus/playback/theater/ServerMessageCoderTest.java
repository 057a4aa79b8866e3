/*
 * Checks ServerMessageCoder.decodeAnnouncementMessage on announcements built by
 * TheaterServer.announcement. TCP and UDP modes yield their own announcement types, carrying the
 * server port and production id. A changed magic number, an old timestamp, an unknown mode or a
 * message cut short each give null. decode places the bytes inside a larger buffer at an offset,
 * so the coder has to honour the packet's offset and length.
 */
package nl.q42.soundfocus.playback.theater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.Test;

import stubs.TheaterServer;

public class ServerMessageCoderTest {
    /**
     * The announcement timestamps are given in seconds, so NOW is in seconds too.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;

    private static ServerMessageCoder.ServerAnnouncement decode(ByteBuffer message) {
        byte[] bytes = message.array();
        // The datagram sits inside a larger buffer, as a received one does.
        byte[] buffer = new byte[bytes.length + 10];
        System.arraycopy(bytes, 0, buffer, 5, bytes.length);
        // An offset of 5 and the exact length: reading from offset 0 or to the buffer's end would
        // pick up the padding bytes.
        DatagramPacket packet = new DatagramPacket(buffer, 5, bytes.length, InetAddress.getLoopbackAddress(), 30812);
        return ServerMessageCoder.decodeAnnouncementMessage(new ServerCipher(null), packet);
    }

    @Test
    public void readsTcpAndUdpAnnouncements() {
        ServerMessageCoder.ServerAnnouncement tcp = decode(TheaterServer.announcement(TheaterServer.TCP_DIRECT_TRIGGER, 401, 65000, NOW));
        assertTrue(tcp instanceof ServerMessageCoder.TCPDirectAnnouncement);
        assertEquals(65000, ((ServerMessageCoder.TCPDirectAnnouncement) tcp).serverPort);
        assertEquals(401, tcp.productionId);
        ServerMessageCoder.ServerAnnouncement udp = decode(TheaterServer.announcement(TheaterServer.UDP_CUE, 401, 4000, NOW));
        assertEquals(4000, ((ServerMessageCoder.UDPCueAnnouncement) udp).serverPort);
    }

    @Test
    public void refusesWrongMagicOldTimestampsAndUnknownModes() {
        ByteBuffer wrongMagic = TheaterServer.announcement(TheaterServer.TCP_DIRECT_TRIGGER, 401, 4000, NOW);
        // The magic number is overwritten in place at byte 0.
        wrongMagic.putInt(0, 0xe2e37122);
        assertNull(decode(wrongMagic));
        // The age limit lies between 43000 and 43201 seconds: one second past it is refused, while
        // 43000 passes.
        assertNull(decode(TheaterServer.announcement(TheaterServer.TCP_DIRECT_TRIGGER, 401, 4000, NOW - 43201)));
        assertTrue(decode(TheaterServer.announcement(TheaterServer.TCP_DIRECT_TRIGGER, 401, 4000, NOW - 43000)) != null);
        assertNull(decode(TheaterServer.announcement(5, 401, 4000, NOW)));
        // The first 17 bytes only, shorter than a full announcement.
        ByteBuffer cut = ByteBuffer.wrap(java.util.Arrays.copyOf(TheaterServer.announcement(TheaterServer.UDP_CUE, 401, 4000, NOW).array(), 17));
        assertNull(decode(cut));
    }
}
