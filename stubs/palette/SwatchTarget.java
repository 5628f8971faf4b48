/*
 * Stand-in for androidx.palette's Target (named here as the code imports it): the kinds of colour
 * a generated palette selects. PREFERRED is a vivid colour (saturated, mid-light), FALLBACK a muted
 * one of mid lightness.
 */
package palette;

public enum SwatchTarget {
    PREFERRED,
    FALLBACK
}
