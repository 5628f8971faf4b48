/*
 * Stand-in for androidx.palette's Palette (named here as the code imports it): the result of
 * PaletteBuilder.generate. selectedSwatches maps each SwatchTarget to the swatch chosen for it
 * (absent when no colour qualified); dominantSwatch is the most populous colour, null for an image
 * with no opaque pixel.
 */
package palette;

import java.util.Map;

public final class ColorPalette {
    public final Map<SwatchTarget, ColorSwatch> selectedSwatches;
    public final ColorSwatch dominantSwatch;

    public ColorPalette(Map<SwatchTarget, ColorSwatch> selectedSwatches, ColorSwatch dominantSwatch) {
        this.selectedSwatches = selectedSwatches;
        this.dominantSwatch = dominantSwatch;
    }
}
