/*
 * Plain data holder for one ad item: a file name, an act number and a fractional time.
 */
package nl.q42.soundfocus.api.json;

import java.io.Serializable;

public class Ad implements Serializable {
    public String file;
    public Integer act;
    public float time;
}
