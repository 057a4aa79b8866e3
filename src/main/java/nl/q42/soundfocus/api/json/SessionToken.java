/*
 * Holds a session token string.
 */
package nl.q42.soundfocus.api.json;

import java.io.Serializable;

public class SessionToken implements Serializable {
    public String token;
}
