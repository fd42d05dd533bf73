// Stand-in for the master data module's item class service (bd/gmc).
package kd.bd.gmc.servicestub;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ItemClassService {
    private ItemClassService() {
    }

    /** Item classes (bd_itemclass), in number order. */
    public static DynamicObjectCollection query(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query("bd_itemclass", selectFields, filters, "number");
    }
}
