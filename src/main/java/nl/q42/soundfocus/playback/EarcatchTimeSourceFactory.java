/*
 * Chooses the time source for a production: theater productions get TheaterTimeSource, and all
 * others, including those with a null category, get HashTimeSource.
 */
package nl.q42.soundfocus.playback;

import nl.q42.soundfocus.api.json.Production;
import nl.q42.soundfocus.playback.classic.HashTimeSource;
import nl.q42.soundfocus.playback.theater.TheaterTimeSource;

public class EarcatchTimeSourceFactory implements TimeSourceFactory {
    @Override
    public TimeSource createTimeSource(PlayService context, Production production) {
        // The null check comes first, so a production with no category takes the else branch.
        if (production.category != null && production.category == Production.Category.THEATER){
            return new TheaterTimeSource(context);
        }
        else {
            return new HashTimeSource(context, production);
        }
    }
}
