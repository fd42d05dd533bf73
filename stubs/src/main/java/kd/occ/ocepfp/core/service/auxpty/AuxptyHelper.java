// Stand-in for the portal framework's spec service (kd.occ.ocepfp): spec details and names by id.
package kd.occ.ocepfp.core.service.auxpty;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocepfp.common.entity.Auxpty;

public class AuxptyHelper {
    public static DynamicObject getAuxptyDynamicObjectByDetailId(long detailId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static Auxpty getAuxptyName(long auxptyId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static Auxpty getSpuDetail(long spuDetailId) {
        throw new UnsupportedOperationException("issue 4");
    }
}
