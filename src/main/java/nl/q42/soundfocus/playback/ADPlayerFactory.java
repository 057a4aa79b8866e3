/*
 * Creates an ad player for a context and a production.
 */
package nl.q42.soundfocus.playback;

import android.content.Context;

import nl.q42.soundfocus.api.json.Production;

public interface ADPlayerFactory {
    ADPlayer createPlayer(Context context, Production production);
}
