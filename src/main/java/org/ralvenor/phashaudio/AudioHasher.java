package org.ralvenor.phashaudio;

/**
 * An audio fingerprint: the sound is cut into overlapping frames, each frame's spectrum is split
 * into 33 bands on a logarithmic scale between 300 and 2000 Hz, and each of the 32 bits of a
 * frame's hash tells whether the energy difference between two neighbouring bands grew or shrank
 * since the frame before. Two hashes are compared by their bit error rate.
 */
public class AudioHasher {
	/**
	 * Must be a power of two for fft.
	 */
	private static final int FRAME_LENGTH = 2048;
	/**
	 * Frames overlap by 1920 samples; at 44100 Hz a hop is about 2.9 ms.
	 */
	private static final int HOP = 128;
	private static final int BITS = 32;
	private static final double LOW_HZ = 300.0;
	private static final double HIGH_HZ = 2000.0;

	private final double[] window = new double[FRAME_LENGTH];
	/** First FFT bin of each band; band b spans bins bandStart[b] up to bandStart[b + 1]. */
	private final int[] bandStart = new int[BITS + 2];

	public AudioHasher(int sampleRate) {
		for (int i = 0; i < FRAME_LENGTH; i++) {
			// Hann window.
			window[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (FRAME_LENGTH - 1));
		}
		for (int b = 0; b < bandStart.length; b++) {
			// Boundaries are spaced geometrically: b = 0 gives 300 Hz, b = 33 gives 2000 Hz, and
			// each step is about 5.9% higher.
			double hz = LOW_HZ * Math.pow(HIGH_HZ / LOW_HZ, (double) b / (BITS + 1));
			// At 44100 Hz, 300 Hz maps to bin 14 and 2000 Hz to bin 93. Neighbouring low
			// boundaries can round to the same bin, which leaves that band empty.
			bandStart[b] = (int) Math.round(hz * FRAME_LENGTH / sampleRate);
		}
	}

	/**
	 * One hash per frame of the first samples.length samples. A sound shorter than minFrames frames
	 * is too short to be compared and gives an empty hash.
	 */
	public AudioHashInfo calc(float[] samples, int minFrames) {
		// For example, 4096 samples give (4096 - 2048) / 128 + 1 = 17 frames; fewer than 2048
		// samples give 0.
		int frames = samples.length < FRAME_LENGTH ? 0 : (samples.length - FRAME_LENGTH) / HOP + 1;
		AudioHashInfo info = new AudioHashInfo();
		info.hasharray = new int[frames < minFrames ? 0 : frames];
		// Frame 0 is compared with itself, so its hash is always 0.
		double[] previous = bandEnergies(samples, 0);
		for (int f = 0; f < info.hasharray.length; f++) {
			double[] energies = f == 0 ? previous : bandEnergies(samples, f * HOP);
			int hash = 0;
			for (int m = 0; m < BITS; m++) {
				double change = (energies[m] - energies[m + 1]) - (previous[m] - previous[m + 1]);
				// Bit m comes from bands m and m + 1; 1 << 31 sets the sign bit.
				if (change > 0) hash |= 1 << m;
			}
			info.hasharray[f] = hash;
			previous = energies;
		}
		return info;
	}

	private double[] bandEnergies(float[] samples, int start) {
		double[] re = new double[FRAME_LENGTH];
		double[] im = new double[FRAME_LENGTH];
		// Positions past the end of samples stay zero.
		for (int i = 0; i < FRAME_LENGTH && start + i < samples.length; i++) {
			re[i] = samples[start + i] * window[i];
		}
		fft(re, im);
		double[] energies = new double[BITS + 1];
		for (int b = 0; b <= BITS; b++) {
			// Indexes stay within the array only while 2000 Hz maps to a bin below FRAME_LENGTH,
			// so the sample rate must be above 2000.
			for (int k = bandStart[b]; k < bandStart[b + 1]; k++) {
				energies[b] += re[k] * re[k] + im[k] * im[k];
			}
		}
		return energies;
	}

	/** In-place radix-2 FFT; the length is a power of two. */
	private static void fft(double[] re, double[] im) {
		int n = re.length;
		// Bit-reversal reordering so the butterflies below can work in place.
		for (int i = 1, j = 0; i < n; i++) {
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1) j ^= bit;
			j ^= bit;
			if (i < j) {
				double t = re[i]; re[i] = re[j]; re[j] = t;
				t = im[i]; im[i] = im[j]; im[j] = t;
			}
		}
		// Combines halves of doubling length, from 2 up to n.
		for (int len = 2; len <= n; len <<= 1) {
			double angle = -2 * Math.PI / len;
			for (int i = 0; i < n; i += len) {
				for (int k = 0; k < len / 2; k++) {
					double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
					int a = i + k, b = i + k + len / 2;
					double xr = re[b] * wr - im[b] * wi, xi = re[b] * wi + im[b] * wr;
					re[b] = re[a] - xr; im[b] = im[a] - xi;
					re[a] += xr; im[a] += xi;
				}
			}
		}
	}

	/**
	 * Slides sub along base and returns the offset, in frames, with the lowest bit error rate, and
	 * as confidence 1 less that rate. Errors are counted blockSize frames at a time, and an offset
	 * is given up once its error rate so far exceeds the best rate found by more than threshold.
	 */
	public AudioHashDistance audiohash_distance_ber(AudioHashInfo sub, AudioHashInfo base, float threshold, int blockSize) {
		AudioHashDistance best = new AudioHashDistance();
		int[] s = sub.hasharray, b = base.hasharray;
		// An empty sub, or one longer than base, leaves best at its defaults.
		if (s.length == 0) return best;
		double bestBer = 1.0;
		for (int pos = 0; pos + s.length <= b.length; pos++) {
			int errors = 0;
			int frames = 0;
			boolean abandoned = false;
			while (frames < s.length && !abandoned) {
				int end = Math.min(s.length, frames + blockSize);
				for (; frames < end; frames++) {
					errors += Integer.bitCount(s[frames] ^ b[pos + frames]);
				}
				// blockSize must be at least 1, or the loop never ends. Example: 64 errors after
				// 10 frames is 64 / 320 = 0.2, which is abandoned when the best rate is 0.1 and
				// threshold is 0.05.
				abandoned = (double) errors / (frames * BITS) > bestBer + threshold;
			}
			double ber = (double) errors / (s.length * BITS);
			// Strictly lower, so on a tie the earliest offset wins; offsets with a rate of 1.0 are
			// never taken.
			if (!abandoned && ber < bestBer) {
				bestBer = ber;
				best.pos = pos;
				best.cs = 1.0 - ber;
			}
		}
		return best;
	}

	/** The time, in seconds, at which the frame at pos starts. */
	public float getSecsOffset(int sampleRate, int pos) {
		// For example, pos 345 at 44100 Hz gives 345 * 128 / 44100, about 1.0 s.
		return (float) pos * HOP / sampleRate;
	}
}
