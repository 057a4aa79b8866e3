package nl.q42.soundfocus.playback.theater;

import android.content.res.Resources;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Turns a datagram from the theater's server into a buffer that ServerMessageCoder and the cue
 * reader read from position 0. The messages travel in the same layout as the TCP cues.
 */
public class ServerCipher {
    public ServerCipher(Resources resources) {
    }

    public ByteBuffer decodeServerMessage(DatagramPacket packet) {
        // Copies only the received bytes. The packet's buffer can be longer and start at an
        // offset, and readers expect data at position 0.
        byte[] data = new byte[packet.getLength()];
        System.arraycopy(packet.getData(), packet.getOffset(), data, 0, packet.getLength());
        // Big-endian is ByteBuffer's default; it is set here to keep the wire order explicit.
        return ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
    }
}
