// Stand-in for the base data module's class standard application service (occ/ocdbd).
package kd.occ.ocdbd.servicestub;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ClassstandardApplyService {
    private ClassstandardApplyService() {
    }

    public static DynamicObjectCollection query(String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("issue 3");
    }
}
