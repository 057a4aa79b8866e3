/*
 * Creates the time source for a production, tied to the service.
 */
package nl.q42.soundfocus.playback;

import nl.q42.soundfocus.api.json.Production;

public interface TimeSourceFactory {
    TimeSource createTimeSource(PlayService playService, Production production);
}
