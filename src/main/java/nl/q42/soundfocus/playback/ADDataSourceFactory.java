/*
 * Builds the ad data source for one production from the shared ADCache. The production's category
 * decides whether theater or classic data is loaded.
 */
package nl.q42.soundfocus.playback;

import android.content.Context;

import nl.q42.soundfocus.api.json.Production;

public class ADDataSourceFactory {
    private final ADCache cache;

    public ADDataSourceFactory(ADCache cache) {
        this.cache = cache;
    }

    public ADDataSource createAdDataSource(final Context context, final Production production) {
        // A null category counts as classic, just like home and cinema.
        boolean isTheater = false;
        if (production.category != null) {
            isTheater = production.category == Production.Category.THEATER;
        }
        // The cache returns the map stored for the id if one exists, so repeated sources for a
        // production reuse the same data.
        ADDataSource dataSource = new ADDataSource(cache.loadAd(production.id, isTheater));
        // Only theater productions get cues, so classic sources keep cues null.
        if (isTheater)
            dataSource.cues = cache.loadCues(production.id);
        return dataSource;
    }
}
