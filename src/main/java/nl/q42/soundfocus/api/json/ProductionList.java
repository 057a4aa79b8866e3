/*
 * Titled list of production summaries, plus a more path that can be split into its parts.
 */
package nl.q42.soundfocus.api.json;

import java.io.Serializable;
import java.util.regex.Pattern;

public class ProductionList implements Serializable {
    public String more;
    public String title;
    public ProductionInfo[] productions;

    /**
     * For "/production/42/" this gives ["", "production", "42"], because split drops trailing
     * empty strings. more must be non-null.
     */
    public  String[] getMoreProductionParts() {
        return  more.split(Pattern.quote("/"));
    }
}
