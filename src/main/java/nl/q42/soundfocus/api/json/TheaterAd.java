/*
 * Theater ad item: file name, act number and a whole-number time within the act.
 */
package nl.q42.soundfocus.api.json;

import java.io.Serializable;

public class TheaterAd implements Serializable {
    public String file;
    public Integer act;
    public Integer time;
}
