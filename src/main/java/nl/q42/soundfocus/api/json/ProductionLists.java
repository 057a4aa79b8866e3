/*
 * Wraps an array of production lists.
 */
package nl.q42.soundfocus.api.json;

import java.io.Serializable;

public class ProductionLists implements Serializable {
    public ProductionList[] lists;
}
