/*
 * Hands MediaPlayer slices of a byte array held in memory.
 */
package nl.q42.soundfocus.playback;

import android.media.MediaDataSource;

/**
 * Serves a description clip that was read into memory to MediaPlayer.
 */
public class BufferedMediaSource extends MediaDataSource {
    private final byte[] data;

    public BufferedMediaSource(byte[] data) {
        this.data = data;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) {
        // Returning -1 tells the reader that the end of the data was reached.
        if (position >= data.length) return -1;
        // For example, with 100 bytes, position 90 and size 32, ten bytes are copied.
        int length = (int) Math.min(size, data.length - position);
        System.arraycopy(data, (int) position, buffer, offset, length);
        return length;
    }

    @Override
    public long getSize() {
        return data.length;
    }

    @Override
    public void close() {
    }
}
