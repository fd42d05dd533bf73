package kd.occ.ocolsm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Text helpers for display: money with a currency sign, empty checks and masked phone numbers.
 */
public class StringUtil {

    /** sign + value rounded half up to scale, e.g. (12.5, 2, "¥") gives "¥12.50". Null value counts as 0. */
    public static String setSign(BigDecimal value, int scale, String sign) {
        BigDecimal v = value == null ? BigDecimal.ZERO : value;
        return (sign == null ? "" : sign) + v.setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    /** True when the text has at least one character (not trimmed). */
    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /** 13812345678 gives 138****5678; null gives "", other lengths are returned unchanged. */
    public static String mobileNumberPartHide(String phone) {
        if (phone == null) {
            return "";
        }
        if (phone.length() != 11) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }
}
