/*
 * String helper for the status text formatter: a prefix followed by a number.
 */
package app.text;

public final class Strings {
    private Strings() {
    }

    /**
     * Example: ("T", 3) gives "T3" and ("", 14) gives "14".
     */
    public static String concat(String prefix, int value) {
        return prefix + value;
    }
}
