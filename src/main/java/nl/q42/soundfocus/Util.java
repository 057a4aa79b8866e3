/*
 * Unboxes an Integer array into a new int array of the same length; a null element throws
 * NullPointerException.
 */
package nl.q42.soundfocus;

public class Util {
    public static int[] toPrimitive(Integer[] values) {
        int[] out = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i];
        }
        return out;
    }
}
