// Stand-in for the portal framework's conversions (kd.occ.ocepfp): null and unparsable give 0.
package kd.occ.ocepfp.common.util;

import kd.bos.dataentity.entity.DataConvert;

public class Convert {
    public static long toLong(Object value) {
        return DataConvert.toLong(value);
    }
}
