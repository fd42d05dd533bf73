// Stand-in for the portal framework's string helper (kd.occ.ocepfp): not null and not blank.
package kd.occ.ocepfp.common.util;

public class StringUtil {
    public static boolean isNotNull(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
