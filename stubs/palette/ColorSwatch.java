/*
 * Stand-in for androidx.palette's Palette.Swatch (named here as the code imports it): one
 * quantized colour of an image and how many sampled pixels fell into it.
 */
package palette;

public final class ColorSwatch {
    public final int rgb;
    public final int population;

    public ColorSwatch(int rgb, int population) {
        this.rgb = rgb;
        this.population = population;
    }
}
