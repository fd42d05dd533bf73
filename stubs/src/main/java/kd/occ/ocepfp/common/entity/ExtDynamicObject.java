// Stand-in for the portal framework's map-like data row (kd.occ.ocepfp): keys without regard to case, converting getters.
package kd.occ.ocepfp.common.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DataConvert;

public class ExtDynamicObject extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    private static Object key(Object k) {
        return k instanceof String ? ((String) k).toLowerCase() : k;
    }

    @Override
    public Object put(String key, Object value) {
        return super.put((String) key(key), value);
    }

    @Override
    public void putAll(Map<? extends String, ?> m) {
        m.forEach(this::put);
    }

    @Override
    public Object get(Object key) {
        return super.get(key(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(key(key));
    }

    @Override
    public Object remove(Object key) {
        return super.remove(key(key));
    }

    public String getString(String key) {
        return DataConvert.toStr(get(key));
    }

    public Long getLong(String key) {
        return DataConvert.toLong(get(key));
    }

    public Integer getInt(String key) {
        return DataConvert.toInt(get(key));
    }

    public BigDecimal getBigDecimal(String key) {
        return DataConvert.toDecimal(get(key));
    }

    public Date getDate(String key) {
        return DataConvert.toDate(get(key));
    }

    public Object getId() {
        return get("id");
    }
}
