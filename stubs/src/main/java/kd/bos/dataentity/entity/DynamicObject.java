// Stand-in for the host platform's data object (kd.bos): a property bag keyed without regard to
// case, whose getters convert as the callers need and follow dotted paths through references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (DynamicProperty p : type.getProperties()) {
                if (p instanceof DynamicCollectionProperty) {
                    values.put(p.getName(), new DynamicObjectCollection(
                            ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), this));
                }
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The values as stored, keys in lower case. */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key.toLowerCase());
    }

    public Object get(String key) {
        String k = key.toLowerCase();
        if (values.containsKey(k)) {
            return values.get(k);
        }
        int dot = k.indexOf('.');
        while (dot > 0) {
            String head = k.substring(0, dot);
            String rest = k.substring(dot + 1);
            if (values.containsKey(head)) {
                Object v = values.get(head);
                if (v instanceof DynamicObject) {
                    return ((DynamicObject) v).get(rest);
                }
                return "id".equals(rest) ? v : null;
            }
            dot = k.indexOf('.', dot + 1);
        }
        return null;
    }

    public void set(String key, Object value) {
        values.put(key.toLowerCase(), value);
    }

    public Object getPkValue() {
        Object id = get("id");
        return id == null ? null : (Object) Long.valueOf(DataConvert.toLong(id));
    }

    public String getString(String key) {
        return DataConvert.toStr(get(key));
    }

    public long getLong(String key) {
        return DataConvert.toLong(get(key));
    }

    public int getInt(String key) {
        return DataConvert.toInt(get(key));
    }

    public BigDecimal getBigDecimal(String key) {
        BigDecimal d = DataConvert.toDecimal(get(key));
        return d == null ? BigDecimal.ZERO : d;
    }

    public Date getDate(String key) {
        return DataConvert.toDate(get(key));
    }

    public boolean getBoolean(String key) {
        return DataConvert.toBool(get(key));
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection c = new DynamicObjectCollection(null, this);
        set(key, c);
        return c;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
