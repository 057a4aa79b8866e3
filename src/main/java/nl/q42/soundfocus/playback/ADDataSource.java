package nl.q42.soundfocus.playback;

import java.util.HashMap;

/**
 * Chooses the next ad to play for a variant, limited by the next theater cue and by a replay
 * cooldown.
 */
public class ADDataSource {
    long[] cues = null;
    /**
     * Maps ad index to when it was last played; indices are not kept separately per variant.
     */
    private final HashMap<Integer, Long> playedAds;
    /**
     * Ads at or after this time are not offered; the max value means no limit.
     */
    long playBarrier = Long.MAX_VALUE;
    private final HashMap<String, AdEntry[]> ads;

    /**
     * Milliseconds before a played ad may be offered again.
     */
    final private static long replayThreshold = 5000;

    public ADDataSource(HashMap<String, AdEntry[]> ads) {
        this.ads = ads;
        playedAds = new HashMap<>();
    }

    /**
     * Returns the index of an exact cue time, or -1 with no cues or no match.
     */
    public int findCueIdx(long cueTime) {
        if (cues == null) {
            return -1;
        }
        for (int idx = 0; idx < cues.length; ++idx) {
            if (cues[idx] == cueTime) {
                return idx;
            }
        }
        System.out.println("Received invalid cue");
        return -1;
    }

    /**
     * Caps ads at the next cue; after the last cue nothing is capped. Needs cues to be set.
     */
    public void setBarrier(int cueIdx) {
        if (cueIdx < cues.length-1) {
            playBarrier = cues[cueIdx + 1];
        } else {
            playBarrier = Long.MAX_VALUE;
        }
    }

    /**
     * Returns the first playable ad at or after the given time below the barrier; the end marker
     * when no ad lies at or after that time, or else null. Assumes ads are sorted by time and the
     * variant exists.
     */
    public ADToken findNextAD(String variant, long currentPlaybackTime) {
        AdEntry[] vAds = ads.get(variant);
        for (int idx = 0; idx < vAds.length; ++idx) {
            AdEntry ad = vAds[idx];
            long time = ad.time;
            if (ad.time < playBarrier && isPlayable(idx) && time >= currentPlaybackTime) {
                return new ADToken(variant, idx, time);
            }
        }
        return vAds.length == 0 || vAds[vAds.length - 1].time < currentPlaybackTime ? new ADToken() : null;
    }

    /**
     * Scans the ads after the token and stops at the barrier with null, so later ads wait for the
     * next cue; past the last ad it gives the end marker.
     */
    public ADToken findNextAd(ADToken token) {
        AdEntry[] vAds = ads.get(token.variant);
        for (int newAd = token.ad + 1; newAd < vAds.length; ++newAd) {
            if (vAds[newAd].time >= playBarrier) {
                return null;
            }
            else if (isPlayable(newAd)) {
                return new ADToken(token.variant, newAd, vAds[newAd].time);
            }
        }
        return new ADToken();
    }

    private boolean isPlayable(int ad) {
        System.out.println(String.format("%d", playBarrier));
        // Playable if never played, or last played more than 5000 ms ago.
        return !playedAds.containsKey(ad) || playedAds.get(ad) < System.currentTimeMillis() - replayThreshold;
    }

    public void markPlayed(ADToken token) {
        playedAds.put(token.ad, System.currentTimeMillis());
    }

}
