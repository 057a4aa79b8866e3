/*
 * Contract for playing ad clips: a player prepares one clip per token as an AdPlayable, which can
 * play with a completion callback or be cancelled.
 */
package nl.q42.soundfocus.playback;

public interface ADPlayer {

    interface AdPlayable {
        void play(DoneCallback doneCallback);
        void cancel();
    }

    public static interface DoneCallback {
        void done();
    }

    void stop();

    /**
     * Returns a handle for the clip named by the token. Playback starts only when play is called.
     */
    AdPlayable preparePlayer(ADToken ad);

}
