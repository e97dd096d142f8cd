/*
 * Converts a size string into a number of bytes: optional spaces, decimal digits, then an optional
 * unit among b, kb, mb and gb in any case, each unit 1024 times the one before.
 */
package ch.usp.core.waap.spec.v1.render.crs.util;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses sizes such as "128Kb" or "1Gb" (units b, Kb, Mb, Gb in any case, 1024-based).
 */
public final class HumanReadableByteSizesParser {
    private static final Pattern SIZE = Pattern.compile("\\s*(\\d+)\\s*([kmg]?b)?\\s*");
    private static final Map<String, Long> UNITS = Map.of("b", 1L, "kb", 1L << 10, "mb", 1L << 20, "gb", 1L << 30);

    private HumanReadableByteSizesParser() {
        // utility
    }

    public static long toBytesAsLong(String size) {
        Matcher matcher = SIZE.matcher(size.toLowerCase(Locale.ROOT));
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid byte size: '" + size + "'");
        }
        // No unit means bytes; "128Kb" is lowercased to "128kb", giving 128 * 1024 = 131072.
        String unit = matcher.group(2) == null ? "b" : matcher.group(2);
        // multiplyExact throws ArithmeticException on long overflow, and parseLong throws
        // NumberFormatException for digits too large for a long.
        return Math.multiplyExact(Long.parseLong(matcher.group(1)), UNITS.get(unit));
    }
}
