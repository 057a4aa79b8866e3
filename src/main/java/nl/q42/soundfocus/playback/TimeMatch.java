package nl.q42.soundfocus.playback;

/**
 * The response object a time source sends when it wants to notify time matches
 */
public class TimeMatch {
    /**
     * part is the part number of the production being matched.
     */
    public TimeMatch(String variant, long offset, long matchTime, int part) {
        this.variant = variant;
        this.offset = offset;
        this.matchTime = matchTime;
        this.part = part;
    }

    public TimeMatch(String variant, long offset, long matchTime) {
        this(variant, offset, matchTime, 0);
    }

    public final String variant;

    /**
     * The time offset in milliseconds in a variant from which playback is requested
     */
    public final long offset;

    /**
     * The system time in milliseconds matching the offset. The system matches this to
     * offset to calculate the ad time.
     */
    public final long matchTime;

    /**
     * The part number; defaults to 0.
     */
    public final int part;
}
