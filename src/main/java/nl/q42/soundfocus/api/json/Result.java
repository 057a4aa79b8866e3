/*
 * Generic response envelope: a status string, typed data and a message map.
 */
package nl.q42.soundfocus.api.json;

import java.io.Serializable;
import java.util.HashMap;

public class Result<T extends Serializable> implements Serializable {
    public String status;
    public T data;
    public HashMap<String, String> message;
}
