/*
 * Turns a production's list of BBFC codes into icon and description pairs and into a readable age
 * label. The icon list and the label both rely on the private code lookup, so a code the lookup
 * does not know is left out of both. getAgeIcon gives no icon for this system.
 */
package nl.q42.soundfocus;

import android.content.Context;

import java.util.List;

import nl.q42.soundfocus.api.json.Production;

public class BBFCRatingSystem extends ContentRatingSystem {
    BBFCRatingSystem(Context context) {
        super(context);
    }

    /**
     * Only the seven exact lower-case codes below are recognised. "BBFC-U", or a code with
     * surrounding spaces, gives null, and a null code throws in the switch.
     */
    private ContentRatingIcon getContentRatingIcon(String code) {
        switch (code) {
            case "bbfc-u": return getContentRatingIcon(R.drawable.bbfc_u, R.string.bbfc_u);
            case "bbfc-pg": return getContentRatingIcon(R.drawable.bbfc_pg, R.string.bbfc_pg);
            case "bbfc-12": return getContentRatingIcon(R.drawable.bbfc_12, R.string.bbfc_12);
            case "bbfc-12a": return getContentRatingIcon(R.drawable.bbfc_12a, R.string.bbfc_12a);
            case "bbfc-15": return getContentRatingIcon(R.drawable.bbfc_15, R.string.bbfc_15);
            case "bbfc-18": return getContentRatingIcon(R.drawable.bbfc_18, R.string.bbfc_18);
            case "bbfc-r18": return getContentRatingIcon(R.drawable.bbfc_r18, R.string.bbfc_r18);
            default: return null; // invalid
        }
    }

    @Override
    public void getContentRatingIcons(List<ContentRatingIcon> icons, Production production) {
        // A production without a bbfc list adds nothing and leaves the caller's list as it was.
        if (production.bbfc != null) {
            for (String code : production.bbfc) {
                ContentRatingIcon icon = getContentRatingIcon(code);
                if (icon != null) {
                    icons.add(icon);
                }
            }
        }
    }

    /**
     * Joins the descriptions of known codes with ", ". For example, ["bbfc-12a", "x", "bbfc-15"]
     * gives the 12a and 15 descriptions separated by a comma. The numeric age is used only when
     * the bbfc list is null or empty. A list whose codes all fail the lookup falls through to "?",
     * not to the age.
     */
    private String buildAgeStringX(Production production) {
        if (production.bbfc != null && production.bbfc.size() > 0) {
            StringBuilder bbfc_sb = new StringBuilder();
            for (int i = 0; i < production.bbfc.size(); i++) {
                ContentRatingIcon icon = getContentRatingIcon(production.bbfc.get(i));
                if (icon != null && icon.description != null && !icon.description.isEmpty()) {
                    if (bbfc_sb.length() > 0) {
                        bbfc_sb.append(", ");
                    }
                    bbfc_sb.append(icon.description);
                }
            }
            if (bbfc_sb.length() > 0) {
                return bbfc_sb.toString();
            }
        } else if (production.age != null) {
            return String.valueOf(production.age);
        }
        return "?";
    }

    @Override
    public String buildAgeString(Production production) {
        // The label is passed as the format argument of the bbfc_rating string resource.
        String bbfc_age = buildAgeStringX(production);
        return context.getResources().getString(R.string.bbfc_rating, bbfc_age);
    }

    @Override
    public ContentRatingIcon getAgeIcon(Production production) {
        return null;
    }
}
