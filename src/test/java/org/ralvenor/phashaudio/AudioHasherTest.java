/*
 * Checks AudioHasher's matching. The hashes of production 101's "nl" soundtrack are computed once
 * per test instance, and find hashes a sound and compares it with them by bit error rate with a
 * 0.15 threshold. A slice should be found at its offset with confidence at least 0.7, other sounds
 * should stay below 0.65, and a sound too short for a block should give position -1 with
 * confidence 0.
 */
package org.ralvenor.phashaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.Soundtrack;

public class AudioHasherTest {
    private final AudioHasher hasher = new AudioHasher(8000);
    private final AudioHashInfo soundtrack = hasher.calc(Soundtrack.of(101, "nl"), 12);

    private AudioHashDistance find(float[] sound) {
        return hasher.audiohash_distance_ber(hasher.calc(sound, 12), soundtrack, 0.15f, 12);
    }

    @Test
    public void aSliceIsFoundAtItsPlace() {
        // 7.5 s into the soundtrack, a place that lies between two frames.
        AudioHashDistance found = find(Soundtrack.slice(Soundtrack.of(101, "nl"), 60037, 20000));
        assertTrue("confidence " + found.cs, found.cs >= 0.7);
        // 60037 / 8000 is about 7.5046 s; the 0.016 s tolerance covers the gap to the nearest
        // frame.
        assertEquals(7.5, hasher.getSecsOffset(8000, found.pos), 0.016);
    }

    @Test
    public void aSoundThatIsNotThereStaysBelowAMatch() {
        assertTrue(find(Soundtrack.slice(Soundtrack.generate(7, 3), 0, 20000)).cs < 0.65);
        assertTrue(find(Soundtrack.slice(Soundtrack.of(102, "nl"), 8000, 20000)).cs < 0.65);
    }

    @Test
    public void aSoundShorterThanABlockIsNotCompared() {
        // 2048 + 5 × 128 = 2688 samples.
        AudioHashDistance found = find(Soundtrack.slice(Soundtrack.of(101, "nl"), 0, 2048 + 5 * 128));
        assertEquals(-1, found.pos);
        assertEquals(0.0, found.cs, 0.0);
    }
}
