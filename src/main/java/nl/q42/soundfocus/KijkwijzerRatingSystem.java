/*
 * Maps a Production's age and Kijkwijzer content codes to icons with labels for the Dutch rating
 * scheme. getContentRatingIcons fills a list that the caller supplies. It adds the age icon first,
 * then one icon per recognised content code, in the order the production lists them. An unknown
 * age or code adds nothing. buildAgeString supplies the age label that the age icon carries.
 */
package nl.q42.soundfocus;

import android.content.Context;

import java.util.List;

import nl.q42.soundfocus.api.json.Production;

/**
 * Kijkwijzer is the rating system for all movies in the Netherlands.
 *
 * There are ratings for age, and then they are broken in 6 categories:
 *  - Fear
 *  - Violence
 *  - Discrimination
 *  - Sex
 *  - Drugs
 *  - Rough language
 */
public class KijkwijzerRatingSystem extends ContentRatingSystem {

    KijkwijzerRatingSystem(Context context) {
        super(context);
    }


    /**
     * Only ages 0, 6, 9, 12 and 16 have a drawable. Any other value returns null, so, for example,
     * an age of 14 produces no age icon at all.
     */
    private Integer getAgeImageResource(int age) {
        switch (age) {
            case 0:
                return R.drawable.kijkwijzeral;
            case 6:
                return R.drawable.kijkwijzer6;
            case 9:
                return R.drawable.kijkwijzer9;
            case 12:
                return R.drawable.kijkwijzer12;
            case 16:
                return R.drawable.kijkwijzer16;
            default:
                return null;
        }
    }

    /**
     * Codes are the one-letter strings in production.kijkwijzer, matched case-sensitively by the
     * String switch. An unrecognised letter returns null and is skipped by the caller.
     */
    private ContentRatingIcon getContentRatingIcon(String rating) {
        switch (rating) {
            case "g": return getContentRatingIcon(R.drawable.kijkwijzerg, R.string.bevat_geweld);
            case "a": return getContentRatingIcon(R.drawable.kijkwijzera, R.string.bevat_angst);
            case "s": return getContentRatingIcon(R.drawable.kijkwijzers, R.string.bevat_seks);
            case "d": return getContentRatingIcon(R.drawable.kijkwijzerd, R.string.bevat_discriminatie);
            case "h": return getContentRatingIcon(R.drawable.kijkwijzerh, R.string.bevat_drugs);
            case "t": return getContentRatingIcon(R.drawable.kijkwijzert, R.string.bevat_grof_taal);
            default: return null;
        }
    }

    @Override
    public ContentRatingIcon getAgeIcon(Production production) {
        if (production.age != null) {
            Integer resource = getAgeImageResource(production.age);
            if (resource != null) {
                return new ContentRatingIcon(resource, buildAgeString(production));
            }
        }

        return null;
    }

    @Override
    public void getContentRatingIcons(List<ContentRatingIcon> contentRatingIcons, Production production) {
        // The icons are appended to the given list, which is never cleared here, so the caller
        // controls what it already holds.
        ContentRatingIcon ageIcon = getAgeIcon(production);
        if (ageIcon != null) {
            contentRatingIcons.add(ageIcon);
        }

        if (production.kijkwijzer != null) {
            for (String rating : production.kijkwijzer) {
                ContentRatingIcon icon = getContentRatingIcon(rating);
                if (icon != null) {
                    contentRatingIcons.add(icon);
                }
            }
        }
    }

    @Override
    public String buildAgeString(Production production) {
        // Without an age, the label stays the empty string.
        String kijkwijzer = "";
        if (production.age != null) {
            String age;
            // Age 0 means all ages and uses that text instead of the number. For example, age 12
            // puts "12" into the kijkwijzer format string, while age 0 puts in the alle_leeftijden
            // text.
            if (production.age == 0) {
                age = context.getResources().getString(R.string.alle_leeftijden);
            } else {
                age = String.valueOf(production.age);
            }
            kijkwijzer = context.getResources().getString(R.string.kijkwijzer, age);
        }
        return kijkwijzer;
    }
}
