/*
 * Builds the client registration datagram and turns a decrypted server announcement into a typed
 * announcement object. Decoding checks, in order, the magic number, protocol version, timestamp
 * age and mode byte. Any failed check, or any exception while reading, returns null. The mode then
 * decides whether a port follows and which subclass is built.
 */
package nl.q42.soundfocus.playback.theater;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class ServerMessageCoder {
	public static class ServerAnnouncement {
		public final int protocolVersion;
		public final ServerMode serverMode;
		public final int productionId;
		public final InetAddress serverAddr;

		public ServerAnnouncement(int version, ServerMode mode, int productionId, InetAddress addr) {
			protocolVersion = version;
			serverMode = mode;
			this.productionId = productionId;
			serverAddr = addr;
		}

		/**
		 * The wire value of each mode goes into vs in the static block; valueOf(int) returns null
		 * for a number with no mode.
		 */
		public enum ServerMode {
			UDP_CUE(0), TCP_DIRECT_TRIGGER(1), RTP_AUDIO(2);

			public final int value;

			private static final HashMap<Integer, ServerMode> vs = new HashMap<>();

			static {
				for(ServerMode sm : values())
					vs.put(sm.value, sm);
			}

			ServerMode(int i) {
				value = i;
			}

			public static ServerMode valueOf(int i) {
				return vs.get(i);
			}
		}
	}

	public static class UDPCueAnnouncement extends ServerAnnouncement {
		public final int serverPort;

		public UDPCueAnnouncement(int version, ServerMode mode, int productionId, int port, InetAddress addr) {
			super(version, mode, productionId, addr);
			serverPort = port;
		}
	}

	public static class TCPDirectAnnouncement extends ServerAnnouncement {
		public int serverPort;

		public TCPDirectAnnouncement(int version, ServerMode mode, int productionId, int port, InetAddress addr) {
			super(version, mode, productionId, addr);
			serverPort = port;
		}
	}

	public static class RTPAudioAnnouncement extends ServerAnnouncement {
		public RTPAudioAnnouncement(int version, ServerMode mode, int productionId, InetAddress addr) {
			super(version, mode, productionId, addr);
		}
	}

	/**
	 * The registration message and the server announcements begin with the same magic value.
	 */
	private static int serverAnnounceMagic = 0xfe6d215d;
	private static int timeCueMagic = 0xe2e37122;
	private static short protocolVersion = 0x0001; // 1

	public static ByteBuffer encodeClientRegistration() {
		// 4 bytes of magic plus 2 of version, big-endian. The returned buffer is positioned at 6
		// with nothing remaining, so callers must flip it or use its backing array.
		byte[] register = new byte[6];
		ByteBuffer buf = ByteBuffer.wrap(register);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.putInt(serverAnnounceMagic);
		buf.putShort(protocolVersion);
		return buf;
	}

	public static ServerAnnouncement decodeAnnouncementMessage(ServerCipher cipher, DatagramPacket packet) {
		try {
			// After decryption the expected layout is int magic, short version, long timestamp,
			// byte mode, int production id and, for UDP_CUE and TCP_DIRECT_TRIGGER, a short port.
			ByteBuffer packetData = cipher.decodeServerMessage(packet);
			int magic;

			magic = packetData.getInt();
			if (magic != serverAnnounceMagic) {
				System.out.println(String.format("Incorrect magic %d vs. %d!", magic, serverAnnounceMagic));
				return null;
			}

			short version = packetData.getShort();
			if (version != protocolVersion) {
				System.out.println(String.format("Unknown protocol version %d", version));
				return null;
			}

			long timestamp = packetData.getLong();
			// The timestamp is in seconds since the epoch; it is rejected when it is more than
			// 43200 s (12 hours) older than the device clock, and a timestamp in the future is
			// accepted.
			if (timestamp < (System.currentTimeMillis() / 1000L) - 43200) {
				System.out.println(String.format("Server timestamp too old, replay attack? (recv: %d, current: %d)", timestamp, System.currentTimeMillis() / 1000L));
				return null;
			}

			// get() yields a signed byte, so only 0, 1 and 2 map to modes, and anything else is
			// reported as unknown.
			int serverModeNum = packetData.get();
			ServerAnnouncement.ServerMode serverMode = ServerAnnouncement.ServerMode.valueOf(serverModeNum);
			if (serverMode == null) {
				System.out.println(String.format("Unknown server mode %d", serverModeNum));
				return null;
			}

			int productionId = packetData.getInt();
			int serverPort;
			switch (serverMode) {
				case UDP_CUE:
					 // Masking reads the port as unsigned, so a raw short of -1 becomes 65535.
					 serverPort = packetData.getShort() & 0xFFFF;
					return new UDPCueAnnouncement(version, serverMode, productionId, serverPort, packet.getAddress());
				case TCP_DIRECT_TRIGGER:
					serverPort = packetData.getShort() & 0xFFFF;
					return new TCPDirectAnnouncement(version, serverMode, productionId, serverPort, packet.getAddress());
				case RTP_AUDIO:
					return new RTPAudioAnnouncement(version, serverMode, productionId, packet.getAddress());
			}
		} catch (Exception e) {
			return null; // Undecodable or malformed packet
		}

		return null;
	}

}
