/*
 * Serializable type with no fields, for responses that carry no data.
 */
package nl.q42.soundfocus.api.json;

import java.io.Serializable;

public class Empty implements Serializable {
}
