// Stand-in for the host platform's save service (kd.bos): writes objects to the embedded database.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    /** Inserts new objects (handing out ids) or updates stored ones; their entries are replaced. */
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            ORM.save(o, true);
        }
        return objects;
    }

    /** Only the fields present in the object change; entries only when it holds rows for them. */
    public static void update(DynamicObject object) {
        ORM.save(object, false);
    }

    public static void update(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            update(o);
        }
    }

    public static void delete(String entityName, QFilter[] filters) {
        for (Long id : ORM.ids(entityName, filters, null)) {
            ORM.delete(entityName, id);
        }
    }
}
