/*
 * Turns dates into fixed-pattern display text, with the empty string for a null date.
 */
package kd.occ.ocolsm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date display.
 */
public class DateUtil {

    /** "yyyy-MM-dd HH:mm:ss"; null gives "". */
    public static String toFormatString(Date d) {
        // Each call builds its own SimpleDateFormat, which is not thread-safe, so no formatter
        // instance is shared.
        return d == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }
}
