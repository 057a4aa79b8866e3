/*
 * One ad item after conversion: a packed or scaled time and the file to play.
 */
package nl.q42.soundfocus.playback;

import java.io.Serializable;

public class AdEntry implements Serializable {
    public long time;
    public String file;
}
