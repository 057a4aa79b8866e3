/*
 * Chooses a rating system for a production and uses it either to build an age label or to fill a
 * LinearLayout with rating icons. Kijkwijzer takes precedence: a production with both lists is
 * handled as Kijkwijzer, and so is one with neither list.
 */
package nl.q42.soundfocus;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import nl.q42.soundfocus.api.json.Production;

public class ContentRatingHelper {
    public static ContentRatingSystem findContentRatingSystem(Context context, Production production) {
        if (production.kijkwijzer != null) {
            return new KijkwijzerRatingSystem(context);
        } else if (production.bbfc != null) {
            return new BBFCRatingSystem(context);
        } else {
            // fallback
            return new KijkwijzerRatingSystem(context);
        }
    }

    public static String buildAgeString(Context context, Production production) {
        return findContentRatingSystem(context, production).buildAgeString(production);
    }

    /**
     * The view must be a LinearLayout, or the cast throws. Its old children are removed so that
     * repeated calls do not stack icons. Each icon gets 2dp of padding on every side, converted to
     * pixels for the current display density. Its description becomes the content description.
     */
    public static void populateKijkwijzer(Context context, View view, Production production) {
        List<ContentRatingSystem.ContentRatingIcon> icons = new ArrayList<>();
        findContentRatingSystem(context, production).getContentRatingIcons(icons, production);
        ((LinearLayout) view).removeAllViews();

        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics()));

        for (ContentRatingSystem.ContentRatingIcon icon : icons) {
            ImageView img = new ImageView(context);
            img.setPadding(padding, padding, padding, padding);
            img.setImageResource(icon.resourceId);
            img.setContentDescription(icon.description);
            ((LinearLayout) view).addView(img);
        }
    }
}
