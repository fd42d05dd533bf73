/*
 * Converts loosely typed values to strings, ints, longs and BigDecimals. The int and long
 * conversions go through toBigDecimal, which tries BigDecimal, then integral boxes, then other
 * numbers, then text. Each one-argument form only supplies a default: "", 0 or ZERO.
 */
package kd.occ.ocolsm.common.util;

import java.math.BigDecimal;

/**
 * Lenient conversions: null, empty or unparsable values give the default instead of throwing.
 */
public class ObjectUtil {

    public static String toString(Object o) {
        return toString(o, "");
    }

    public static String toString(Object o, String def) {
        return o == null ? def : String.valueOf(o);
    }

    public static int toInt(Object o) {
        return toInt(o, 0);
    }

    public static int toInt(Object o, int def) {
        BigDecimal v = toBigDecimal(o, null);
        // intValue truncates any fraction toward zero, so "2.7" gives 2 and "-2.7" gives -2.
        return v == null ? def : v.intValue();
    }

    public static long toLong(Object o) {
        return toLong(o, 0L);
    }

    public static long toLong(Object o, long def) {
        // Integral boxes skip the BigDecimal step. Other values are parsed and then truncated, so
        // "12.9" gives 12.
        if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) {
            return ((Number) o).longValue();
        }
        BigDecimal v = toBigDecimal(o, null);
        return v == null ? def : v.longValue();
    }

    public static BigDecimal toBigDecimal(Object o) {
        return toBigDecimal(o, BigDecimal.ZERO);
    }

    public static BigDecimal toBigDecimal(Object o, BigDecimal def) {
        if (o == null) {
            return def;
        }
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) {
            return BigDecimal.valueOf(((Number) o).longValue());
        }
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            // NaN and infinities have no BigDecimal form, because valueOf would throw, so they
            // return the default instead.
            return Double.isNaN(d) || Double.isInfinite(d) ? def : BigDecimal.valueOf(d);
        }
        String s = o.toString().trim();
        if (s.isEmpty()) {
            return def;
        }
        try {
            // The text is trimmed first, so " 3.50 " parses to 3.50. Input such as "abc" or
            // "1,000" throws here and yields the default.
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
