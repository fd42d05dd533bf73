// Stand-in for the base data module's class standard application service (occ/ocdbd).
package kd.occ.ocdbd.servicestub;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ClassstandardApplyService {
    private ClassstandardApplyService() {
    }

    /** The class standards applied to platforms (ocdbd_classstandardapply), in id order. */
    public static DynamicObjectCollection query(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query("ocdbd_classstandardapply", selectFields, filters, "id");
    }
}
