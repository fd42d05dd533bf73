// Stand-in for the portal framework's parameter map (kd.occ.ocepfp): converting getters; a missing key gives null text or 0.
package kd.occ.ocepfp.common.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DataConvert;

public class SimpleMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    public SimpleMap() {
    }

    public SimpleMap(Map<? extends K, ? extends V> m) {
        super(m);
    }

    private Object find(String key) {
        if (containsKey(key)) {
            return get(key);
        }
        for (Map.Entry<K, V> e : entrySet()) {
            if (key.equalsIgnoreCase(String.valueOf(e.getKey()))) {
                return e.getValue();
            }
        }
        return null;
    }

    public String getString(String key) {
        return DataConvert.toStr(find(key));
    }

    public long getLong(String key) {
        return DataConvert.toLong(find(key));
    }

    public int getInt(String key) {
        return DataConvert.toInt(find(key));
    }
}
