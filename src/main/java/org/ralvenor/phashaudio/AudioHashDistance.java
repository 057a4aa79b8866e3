/*
 * Pairs a position with a score, defaulting to -1 and 0.0.
 */
package org.ralvenor.phashaudio;

public class AudioHashDistance {
	public int pos;
	public double cs;
	public AudioHashDistance () {
		pos=-1;
		cs=0.0;
	}
}
