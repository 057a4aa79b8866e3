/*
 * Holds a poster's image reference and description.
 */
package nl.q42.soundfocus.api.json;

import java.io.Serializable;

public class Poster implements Serializable {
    public String image;
    public String description;
}
