/*
 * Reads from a stream until length bytes fill buf from off, or the stream ends; a result below
 * length means end of stream.
 */
package nl.q42.soundfocus.playback.theater;

import java.io.IOException;
import java.io.InputStream;

public class BufferReader {
	public BufferReader(InputStream stream) {
		this.stream = stream;
	}

	InputStream stream;

	public int read(byte[] buf, int off, int length) throws IOException {
		int total = 0;
		while(total < length) {
			int rd = this.stream.read(buf, off + total, length - total);
			if(rd == -1) {
				return total;
			} else {
				total += rd;
			}
		}
		return total;
	}
}
