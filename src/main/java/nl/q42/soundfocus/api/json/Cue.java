/*
 * Plain data holder for one light cue, given as an act number and a time within that act.
 */
package nl.q42.soundfocus.api.json;

import java.io.Serializable;

public class Cue implements Serializable {
    public Integer act;
    public Integer time;
}
