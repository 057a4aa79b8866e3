/*
 * Starts playback of a production from a given context.
 */
package nl.q42.soundfocus.playback;

import android.content.Context;

import nl.q42.soundfocus.api.json.Production;

public interface PlayerFactory {
    void play(Context context, Production production);
}
