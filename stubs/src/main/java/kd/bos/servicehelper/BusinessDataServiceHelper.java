// Stand-in for the host platform's business data service (kd.bos): whole objects with their entries,
// references as nested objects. The select string is not needed: every field is loaded.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DataConvert;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /** pageIndex is 0-based. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        List<Long> ids = ORM.ids(entityName, filters, orderBy);
        int from = Math.min(ids.size(), Math.max(0, pageIndex) * pageSize);
        int to = pageSize > 0 ? Math.min(ids.size(), from + pageSize) : ids.size();
        return ids.subList(from, to).stream().map(id -> ORM.load(entityName, id)).toArray(DynamicObject[]::new);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, 0, 0);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<Long> ids = ORM.ids(entityName, filters, null);
        return ids.isEmpty() ? null : ORM.load(entityName, ids.get(0));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return ORM.load(entityName, DataConvert.toLong(pk));
    }
}
