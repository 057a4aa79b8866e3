/*
 * Short form of a production used in lists, with a link path in more that getMoreProduction turns
 * back into a production id.
 */
package nl.q42.soundfocus.api.json;

import java.io.Serializable;
import java.util.regex.Pattern;

public class ProductionInfo implements Serializable {
    public Production.Category category;
    public Boolean series;
    public String title;
    public Poster poster;
    public String more;
    public String download;
    public ProductionInfo[] episodes;
    public Long parent;

    /**
     * Splits more on a literal "/" and decodes the last part. For "/production/42/", split drops
     * the trailing empty string and gives ["", "production", "42"], so the result is 42. more must
     * be non-null and must end in a number, or the call throws.
     */
    public long getMoreProduction() {
        String parts[] = more.split(Pattern.quote("/"));
        return Long.decode(parts[parts.length-1]);
    }
}
