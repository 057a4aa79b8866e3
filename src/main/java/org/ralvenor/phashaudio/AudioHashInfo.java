/*
 * Groups a hash array, toggle array and coefficient matrix, all initially null.
 */
package org.ralvenor.phashaudio;

public class AudioHashInfo {
	public int [] hasharray;
	public int [] toggles;
	public double [][] coeffs;
	public AudioHashInfo () {
		hasharray=null;
		toggles=null;
		coeffs=null;
	}
}
