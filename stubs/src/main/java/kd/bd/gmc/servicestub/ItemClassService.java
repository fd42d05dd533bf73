// Stand-in for the master data module's item class service (bd/gmc).
package kd.bd.gmc.servicestub;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ItemClassService {
    private ItemClassService() {
    }

    public static DynamicObjectCollection query(String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("issue 3");
    }
}
