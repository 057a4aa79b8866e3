package jp.wasabeef.blurry;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the Blurry library's Blurry.with(context).radius(r).from(bitmap).get(), which no
 * served release of that library offers: a box blur of the bitmap's pixels.
 */
public class Blurry {
    /**
     * The context is ignored in this stub, unlike Blurry, which keeps it for the blur.
     */
    public static Composer with(Context context) {
        return new Composer();
    }

    public static class Composer {
        private int radius = 25;

        public Composer radius(int radius) {
            this.radius = radius;
            return this;
        }

        public BitmapComposer from(Bitmap bitmap) {
            return new BitmapComposer(bitmap, radius);
        }
    }

    public static class BitmapComposer {
        private final Bitmap bitmap;
        private final int radius;

        BitmapComposer(Bitmap bitmap, int radius) {
            this.bitmap = bitmap;
            this.radius = radius;
        }

        /** A blurred copy: each pixel the mean of its row, then its column, within radius. */
        public Bitmap get() {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            pixels = blur(blur(pixels, w, h, 1, w), h, w, w, 1);
            Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            out.setPixels(pixels, 0, w, 0, 0, w, h);
            return out;
        }

        /** Blurs lines of n pixels, step apart, the lines lineStep apart. */
        private int[] blur(int[] in, int n, int lines, int step, int lineStep) {
            int[] out = new int[in.length];
            for (int line = 0; line < lines; line++) {
                for (int i = 0; i < n; i++) {
                    long a = 0, r = 0, g = 0, b = 0;
                    int from = Math.max(0, i - radius), to = Math.min(n - 1, i + radius);
                    for (int j = from; j <= to; j++) {
                        int p = in[line * lineStep + j * step];
                        a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                    }
                    int count = to - from + 1;
                    out[line * lineStep + i * step] = (int) (a / count) << 24 | (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
                }
            }
            return out;
        }
    }
}
