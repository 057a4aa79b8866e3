/*
 * Names one ad by variant and index together with its start time, or acts as an end marker when no
 * further ad follows.
 */
package nl.q42.soundfocus.playback;

public class ADToken {
    public final String variant;
    public final int ad;
    public final long startTime; // HINT: if negative, marks Token as END

    public ADToken(String variant, int ad, long startTime) {
        this.variant = variant;
        this.ad = ad;
        this.startTime = startTime;
    }

    /**
     * Builds the end marker. variant is null here, so callers must check isEnd before using
     * variant or ad.
     */
    public ADToken() {
        this.variant = null;
        this.ad = 0;
        this.startTime = -1L;
    }

    public boolean isEnd() {
        return startTime < 0;
    }
}
