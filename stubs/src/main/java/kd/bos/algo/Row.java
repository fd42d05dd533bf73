// Stand-in for the host platform's data set row (kd.bos): converting getters by column name.
package kd.bos.algo;

import java.util.Map;

import kd.bos.dataentity.entity.DataConvert;

public class Row {
    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String col) {
        return values.get(col.toLowerCase());
    }

    public Long getLong(String col) {
        Object v = get(col);
        return v == null ? null : DataConvert.toLong(v);
    }

    public Integer getInteger(String col) {
        Object v = get(col);
        return v == null ? null : DataConvert.toInt(v);
    }

    public String getString(String col) {
        return DataConvert.toStr(get(col));
    }
}
