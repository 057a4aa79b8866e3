/*
 * User profile: an email address plus nested user data, namely a name and a newsletter flag.
 */
package nl.q42.soundfocus.api.json;

import java.io.Serializable;

public class UserProfile implements Serializable {
    public String email;
    public UserData data;

    public static class UserData implements Serializable {
        public String userName;
        public boolean subscribeNewsletter;
    }
}
