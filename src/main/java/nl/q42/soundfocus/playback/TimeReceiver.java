/*
 * Contract for receiving time matches and messages given as string resource ids, plus the play
 * activity.
 */
package nl.q42.soundfocus.playback;

import nl.q42.soundfocus.activities.EarcatchPlayActivity;

public interface TimeReceiver {
    enum MessageType {
        ERROR,
        NOTICE
    }
    void postTime(TimeMatch match);
    void postMessage(MessageType type, int string_id, Object...args);
    EarcatchPlayActivity getActivity();
}
