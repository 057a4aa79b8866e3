package stubs;

import java.util.Random;

/**
 * The soundtracks of the stand-in's films, made here: partials between 300 and 2000 Hz whose
 * loudness wanders at random, from a seed, so that every stretch of a soundtrack sounds different.
 * The API stand-in hashes them for the packages; a run plays a slice of one to the microphone.
 */
public class Soundtrack {
    public static final int SAMPLE_RATE = 8000;
    public static final int SECONDS = 30;
    private static final int PARTIALS = 16;
    private static final int STEP = 400; // the loudness changes every 50 ms

    /** The soundtrack of one variant of a production. */
    public static float[] of(long productionId, String variant) {
        return generate((productionId + "/" + variant).hashCode(), SECONDS);
    }

    public static float[] generate(long seed, int seconds) {
        Random random = new Random(seed);
        int length = seconds * SAMPLE_RATE;
        float[] samples = new float[length];
        for (int p = 0; p < PARTIALS; p++) {
            double hz = 300 + random.nextDouble() * 1700;
            double[] level = new double[length / STEP + 2];
            for (int i = 0; i < level.length; i++) level[i] = random.nextDouble();
            for (int i = 0; i < length; i++) {
                double t = (double) (i % STEP) / STEP;
                double loudness = level[i / STEP] * (1 - t) + level[i / STEP + 1] * t;
                samples[i] += (float) (loudness * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE) / PARTIALS);
            }
        }
        return samples;
    }

    public static float[] slice(float[] samples, int fromSample, int length) {
        float[] out = new float[length];
        System.arraycopy(samples, fromSample, out, 0, Math.min(length, samples.length - fromSample));
        return out;
    }
}
