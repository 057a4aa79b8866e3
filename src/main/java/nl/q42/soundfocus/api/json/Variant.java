/*
 * Names a variant with its title and a hashed file name.
 */
package nl.q42.soundfocus.api.json;

import java.io.Serializable;

public class Variant implements Serializable {
    public String title;
    public String hash_filename;
}
