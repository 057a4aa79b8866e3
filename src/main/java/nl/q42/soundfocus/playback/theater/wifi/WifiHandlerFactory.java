/*
 * Creates WifiHandlers from other packages, since WifiHandler's constructor is package-private.
 */
package nl.q42.soundfocus.playback.theater.wifi;

import nl.q42.soundfocus.playback.theater.TheaterTimeSource;

public class WifiHandlerFactory {
    public static WifiHandler create(TheaterTimeSource timeSource) {
        return new WifiHandler(timeSource);
    }
}
