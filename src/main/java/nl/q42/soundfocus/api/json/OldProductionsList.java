/*
 * Holds two production lists, all and highlighted, in the older list shape.
 */
package nl.q42.soundfocus.api.json;

import java.util.List;

public class OldProductionsList {
    public List<Production> all;
    public List<Production> highlighted;
}
