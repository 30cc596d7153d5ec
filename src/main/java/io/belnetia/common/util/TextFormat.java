/*
 * Text helpers: a precompiled pattern strips matching characters from strings. The class also
 * holds size-unit labels, a sorted suffix map keyed by powers of 1000, and a shared date
 * formatter, all built once when the class loads. Only stripIllegalChars reads any of these within
 * the class.
 */
package io.belnetia.common.util;

import static com.StringDecoder.decode;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.NavigableMap;
import java.util.TreeMap;

public class TextFormat {
    private static final String unitBytes = decode(
            new byte[]{}, "");
    private static final String unitKilo = decode(
            new byte[]{}, "");
    private static final String unitMega = decode(
            new byte[]{}, "");
    private static final String unitGiga = decode(
            new byte[]{}, "");
    private static final String unitTera = decode(
            new byte[]{}, "");
    private static final String unitPeta = decode(
            new byte[]{}, "");
    private static final String unitExa = decode(
            new byte[]{}, "");
    private static final java.util.regex.Pattern illegalCharPattern = java.util.regex.Pattern.compile(
            decode(
            new byte[]{}, ""));
    /**
     * Keys run from 10^3 to 10^18, all within the long range. A NavigableMap allows floor lookups
     * for the largest unit not above a value.
     */
    private static final NavigableMap<Long, String> unitSuffixes = new TreeMap<>();
    /**
     * Package-private and non-final. It is created in the static block with the device's default
     * locale.
     */
    static SimpleDateFormat dateFormat;
    static {
        unitSuffixes.put(1000L, decode(new byte[]{}, ""));
        unitSuffixes.put(1000_000L, decode(new byte[]{}, ""));
        unitSuffixes.put(1000_000_000L, decode(new byte[]{}, ""));
        unitSuffixes.put(1000_000_000_000L, decode(new byte[]{}, ""));
        unitSuffixes.put(1000_000_000_000_000L, decode(new byte[]{}, ""));
        unitSuffixes.put(1000_000_000_000_000_000L, decode(new byte[]{}, ""));
        dateFormat = new SimpleDateFormat(decode(
                new byte[]{}, ""), Locale.getDefault());
    }

    /**
     * Every match of the pattern is replaced with the replacement string. A null argument throws
     * NullPointerException from matcher.
     */
    public static final String stripIllegalChars(String str) {
        return illegalCharPattern.matcher(str).replaceAll(decode(new byte[]{}, ""));
    }

}
