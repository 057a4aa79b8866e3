/*
 * Checks how ADDataSource picks the next audio description from a time or after a token, how
 * recent plays are skipped, and how cues act as barriers. Every entry is filed under the key "ad"
 * with its index as ad.
 */
package nl.q42.soundfocus.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class ADDataSourceTest {

    /**
     * Builds one entry per given time, in the order given.
     */
    private static ADDataSource source(long... times) {
        AdEntry[] entries = new AdEntry[times.length];
        for (int i = 0; i < times.length; i++) {
            entries[i] = new AdEntry();
            entries[i].time = times[i];
            entries[i].file = "ad" + i + ".wav";
        }
        HashMap<String, AdEntry[]> ads = new HashMap<>();
        ads.put("ad", entries);
        return new ADDataSource(ads);
    }

    @Test
    public void aDescriptionPlayedLessThanFiveSecondsAgoIsNotOfferedAgain() {
        ADDataSource source = source(1000, 3000, 8000);
        ADToken first = source.findNextAD("ad", 500);
        assertEquals(0, first.ad);
        source.markPlayed(first);
        // After markPlayed, the same query at 500 skips description 0. Starting from a token with
        // index -1 also lands on 1.
        assertEquals(1, source.findNextAD("ad", 500).ad);
        assertEquals(1, source.findNextAd(new ADToken("ad", -1, 0)).ad);
    }

    @Test
    public void lightCuesHoldTheDescriptionsBackUntilTheirCue() {
        ADDataSource source = source(1000, 3000, 8000, 100000500);
        // Cue times are set by hand. 4242 is no cue, so its index is -1.
        source.cues = new long[]{0, 6000, 100000000};
        assertEquals(-1, source.findCueIdx(4242));

        // With the barrier at cue 0, the descriptions at 1000 and 3000 come through. The one at
        // 8000 lies past the next cue, 6000, so null is returned.
        source.setBarrier(source.findCueIdx(0));
        assertEquals(0, source.findNextAD("ad", 0).ad);
        ADToken second = source.findNextAd(source.findNextAD("ad", 0));
        assertEquals(3000, second.startTime);
        assertNull(source.findNextAd(second));
        assertNull(source.findNextAD("ad", 4000));

        // Each later barrier lets the next stretch through. After the last description comes an
        // end token, not null.
        source.setBarrier(source.findCueIdx(6000));
        assertEquals(8000, source.findNextAD("ad", 6000).startTime);
        source.setBarrier(source.findCueIdx(100000000));
        ADToken last = source.findNextAD("ad", 100000000);
        assertEquals(3, last.ad);
        assertTrue(source.findNextAd(last).isEnd());
    }

    @Test
    public void pastTheLastDescriptionComesTheEnd() {
        ADDataSource source = source(1000, 3000);
        // 3001 is past the last time, 3000, so the end comes. From 2000 the next description is at
        // 3000, and after it comes the end.
        assertTrue(source.findNextAD("ad", 3001).isEnd());
        assertTrue(source.findNextAd(source.findNextAD("ad", 2000)).isEnd());
    }
}
