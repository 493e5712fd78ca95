/*
 * Parses strings into numbers and falls back to a caller-given default when the text is empty or
 * is not a valid number of the target type.
 */
package app.util;

public class NumberParser {

    /**
     * Trims before parsing, so " 2.5 " gives 2.5, while "", "  " or "abc" give orval. num must not
     * be null, because isEmpty is called on it.
     */
    public static float parseFloatOr(String num, float orval) {
        float n = orval;
        if (!num.isEmpty()) {
            try {
                n = Float.parseFloat(num.trim());
            }
            catch (NumberFormatException nfe) {
            }
        }
        return n;
    }
    public static int parseIntOr(String num, int orval) {
        int n = orval;
        if (!num.isEmpty()) {
            try {
                n = Integer.parseInt(num.trim());
            }
            catch (NumberFormatException nfe) {
            }
        }
        return n;
    }

    /**
     * Values outside -32768..32767, such as "40000", fail to parse and return orval.
     */
    public static short parseShortOr(String num, short orval) {
        short n = orval;
        if (!num.isEmpty()) {
            try {
                n = Short.parseShort(num.trim());
            }
            catch (NumberFormatException nfe) {
            }
        }
        return n;
    }

    public static long parseLongOr(String num, long orval) {
        long n = orval;
        if (!num.isEmpty()) {
            try {
                n = Long.parseLong(num.trim());
            }
            catch (NumberFormatException nfe) {
            }
        }
        return n;
    }

}
