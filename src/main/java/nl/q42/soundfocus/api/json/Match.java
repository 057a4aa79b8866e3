/*
 * Holds one match result: scores, a variant name and an id.
 */
package nl.q42.soundfocus.api.json;

public class Match {
    public double match;
    public double offset;
    public String variant;
    public long id;
}
