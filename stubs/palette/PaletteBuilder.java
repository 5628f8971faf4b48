/*
 * Stand-in for androidx.palette's Palette.Builder (named here as the code imports it). generate()
 * samples at most about 112 x 112 pixels of the bitmap, skips mostly transparent ones, and
 * quantizes the rest to 4 bits per channel; each occupied cell becomes a swatch with the average
 * colour of its pixels. The dominant swatch is the most populous one. PREFERRED takes the best
 * vivid swatch (saturation >= 0.35, lightness 0.3 to 0.7) and FALLBACK the best muted one
 * (saturation below 0.35, lightness 0.3 to 0.7), among swatches holding at least 5% of the
 * dominant swatch's population; "best" weighs saturation, closeness to mid lightness and
 * population.
 */
package palette;

import android.graphics.Bitmap;

import java.util.EnumMap;
import java.util.Map;

public final class PaletteBuilder {
    private static final int MAX_SIDE_SAMPLES = 112;

    private final Bitmap bitmap;

    public PaletteBuilder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public ColorPalette generate() {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int step = Math.max(1, (int) Math.ceil(Math.sqrt((double) width * height) / MAX_SIDE_SAMPLES));
        int[] counts = new int[4096];
        long[] red = new long[4096], green = new long[4096], blue = new long[4096];
        int[] row = new int[width];
        for (int y = 0; y < height; y += step) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x += step) {
                int pixel = row[x];
                if ((pixel >>> 24) < 128) continue;
                int r = (pixel >> 16) & 0xff, g = (pixel >> 8) & 0xff, b = pixel & 0xff;
                int cell = (r >> 4) << 8 | (g >> 4) << 4 | (b >> 4);
                counts[cell]++;
                red[cell] += r;
                green[cell] += g;
                blue[cell] += b;
            }
        }
        ColorSwatch[] swatches = new ColorSwatch[4096];
        ColorSwatch dominant = null;
        for (int cell = 0; cell < 4096; cell++) {
            int n = counts[cell];
            if (n == 0) continue;
            int rgb = 0xff000000 | (int) (red[cell] / n) << 16 | (int) (green[cell] / n) << 8 | (int) (blue[cell] / n);
            swatches[cell] = new ColorSwatch(rgb, n);
            if (dominant == null || n > dominant.population) dominant = swatches[cell];
        }
        Map<SwatchTarget, ColorSwatch> selected = new EnumMap<>(SwatchTarget.class);
        if (dominant != null) {
            ColorSwatch vivid = null, muted = null;
            float vividScore = 0, mutedScore = 0;
            int minPopulation = Math.max(1, dominant.population / 20);
            for (ColorSwatch swatch : swatches) {
                if (swatch == null || swatch.population < minPopulation) continue;
                float[] hsl = toHsl(swatch.rgb);
                if (hsl[1] < 0.3f || hsl[1] > 0.7f) continue;
                float score = (1 - Math.abs(hsl[1] - 0.5f) * 2) + (float) swatch.population / dominant.population;
                if (hsl[0] >= 0.35f) {
                    score += hsl[0] * 3;
                    if (vivid == null || score > vividScore) { vivid = swatch; vividScore = score; }
                } else {
                    score += (1 - hsl[0]);
                    if (muted == null || score > mutedScore) { muted = swatch; mutedScore = score; }
                }
            }
            if (vivid != null) selected.put(SwatchTarget.PREFERRED, vivid);
            if (muted != null) selected.put(SwatchTarget.FALLBACK, muted);
        }
        return new ColorPalette(selected, dominant);
    }

    /** Saturation and lightness (HSL), each 0 to 1. */
    private static float[] toHsl(int rgb) {
        float r = ((rgb >> 16) & 0xff) / 255f, g = ((rgb >> 8) & 0xff) / 255f, b = (rgb & 0xff) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float lightness = (max + min) / 2;
        float saturation = max == min ? 0 : (max - min) / (1 - Math.abs(2 * lightness - 1));
        return new float[]{saturation, lightness};
    }
}
