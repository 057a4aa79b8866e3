/*
 * Holds an error message map for a failed response.
 */
package nl.q42.soundfocus.api.json;

import java.io.Serializable;
import java.util.HashMap;

public class ErrorResult implements Serializable {
    public HashMap<String, String> message;
}
