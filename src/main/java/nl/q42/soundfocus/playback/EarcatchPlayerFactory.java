/*
 * Builds an EarcatchADPlayer for a production, with an empty map of String to bytes and the audio
 * description that the cache loads for the production's id.
 */
package nl.q42.soundfocus.playback;

import android.content.Context;

import java.util.HashMap;

import nl.q42.soundfocus.api.json.Production;

public class EarcatchPlayerFactory implements ADPlayerFactory {
    private final ADCache cache;

    public EarcatchPlayerFactory(ADCache cache) {
        this.cache = cache;
    }

    @Override
    public ADPlayer createPlayer(Context context, Production production) {
        // loadAd is told whether the production is theater.
        boolean isTheater = production.category == Production.Category.THEATER;
        return new EarcatchADPlayer(context, new HashMap<String, byte[]>(), cache.loadAd(production.id, isTheater), production);
    }
}
