/*
 * Base for rating systems. It holds the Context that subclasses use to resolve string resources,
 * and a small immutable pair of a drawable resource id and its resolved description text.
 */
package nl.q42.soundfocus;

import android.content.Context;

import java.util.List;

import nl.q42.soundfocus.api.json.Production;

public abstract class ContentRatingSystem {
    public static class ContentRatingIcon {
        public final int resourceId;
        public final String description;

        ContentRatingIcon(int imageResource, String description) {
            this.resourceId = imageResource;
            this.description = description;
        }
    }

    final Context context;

    ContentRatingSystem(Context context) {
        this.context = context;
    }

    /**
     * The string is resolved when the icon is created, so the description uses the resources of
     * this context at that moment.
     */
    ContentRatingIcon getContentRatingIcon(int imgRes, int stringRes) {
        return new ContentRatingIcon(imgRes, context.getResources().getString(stringRes));
    }

    public abstract void getContentRatingIcons(List<ContentRatingIcon> icons, Production production);

    public abstract String buildAgeString(Production production);

    public abstract ContentRatingIcon getAgeIcon(Production production);
}
