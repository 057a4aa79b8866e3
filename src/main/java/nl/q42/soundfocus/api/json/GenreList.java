/*
 * Holds a list of genre names.
 */
package nl.q42.soundfocus.api.json;

import java.io.Serializable;
import java.util.List;

public class GenreList implements Serializable {
    public List<String> genres;
}
