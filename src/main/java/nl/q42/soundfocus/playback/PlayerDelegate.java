/*
 * Gives a player access to the play activity.
 */
package nl.q42.soundfocus.playback;

import nl.q42.soundfocus.activities.EarcatchPlayActivity;

public interface PlayerDelegate {
    EarcatchPlayActivity getActivity();
}
