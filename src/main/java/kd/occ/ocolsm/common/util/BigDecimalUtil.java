package kd.occ.ocolsm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding for amounts and quantities.
 */
public class BigDecimalUtil {

    /** Rounds half up; null counts as 0, so the result is never null. */
    public static BigDecimal setScale(BigDecimal v, int scale) {
        return (v == null ? BigDecimal.ZERO : v).setScale(scale, RoundingMode.HALF_UP);
    }
}
