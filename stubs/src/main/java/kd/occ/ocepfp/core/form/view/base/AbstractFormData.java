// Stand-in for the portal framework's form data (kd.occ.ocepfp): one data object, case-insensitive keys, ref fields, entry rows.
package kd.occ.ocepfp.core.form.view.base;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DataConvert;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.occ.ocepfp.common.entity.ExtWebContext;
import kd.occ.ocepfp.common.entity.SelectedRow;

public abstract class AbstractFormData {
    private final MainEntityType type;
    private DynamicObject data;

    protected AbstractFormData(MainEntityType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    public DynamicObject getDataObject() {
        return data;
    }

    /** Starts over with an empty data object (the view is loaded again). */
    public void reset() {
        data = new DynamicObject(type);
    }

    public void updateValue(String key, Object value) {
        DynamicProperty p = type.getProperty(key);
        if (value instanceof DynamicObjectCollection || value instanceof Collection
                && (p instanceof DynamicCollectionProperty || data.get(key) instanceof DynamicObjectCollection)) {
            replaceEntry(key, (Collection<?>) value);
            return;
        }
        if (p != null && "ref".equals(p.getKind()) && value != null && !(value instanceof DynamicObject)) {
            DynamicObject ref = new DynamicObject();
            ref.set("id", DataConvert.toLong(value));
            value = ref;
        }
        data.set(key, value);
        ExtWebContext.getCurrent().fact("value " + key.toLowerCase() + " = " + ExtWebContext.text(value));
    }

    /** Sets a cell of row `row` in the entry whose rows carry the field. */
    public void updateValue(String key, int row, Object value) {
        List<DynamicObjectCollection> entries = entries();
        for (int pass = 0; pass < 3; pass++) {
            for (DynamicObjectCollection c : entries) {
                if (row < 0 || row >= c.size()) {
                    continue;
                }
                DynamicObjectType t = c.getDynamicObjectType();
                boolean fits = pass == 0 ? t != null && t.getProperty(key) != null
                        : pass == 1 ? c.get(row).containsProperty(key) : true;
                if (fits) {
                    c.get(row).set(key, value);
                    return;
                }
            }
        }
        throw new IndexOutOfBoundsException("no entry row " + row + " for " + key);
    }

    public Object get(String key) {
        return data.get(key);
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? "" : DataConvert.toStr(v);
    }

    public long getLong(String key) {
        return data.getLong(key);
    }

    public int getInt(String key) {
        return data.getInt(key);
    }

    public BigDecimal getBigDecimal(String key) {
        return data.getBigDecimal(key);
    }

    public boolean getBoolean(String key) {
        return data.getBoolean(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return data.getDynamicObject(key);
    }

    public DynamicObject createNewEntryDynamicObject(String entryKey) {
        return new DynamicObject(entry(entryKey).getDynamicObjectType());
    }

    public void addEntryRow(String entryKey, DynamicObject row) {
        entry(entryKey).add(row);
    }

    public DynamicObject addEntryRow(String entryKey) {
        return entry(entryKey).addNew();
    }

    public void delEntryRow(String entryKey, int row) {
        entry(entryKey).remove(row);
    }

    public DynamicObjectCollection getEntryRowData(String entryKey) {
        return entry(entryKey);
    }

    /** The row, or null when the entry has no such row. */
    public DynamicObject getEntryRowData(String entryKey, int row) {
        DynamicObjectCollection c = entry(entryKey);
        return row >= 0 && row < c.size() ? c.get(row) : null;
    }

    public DynamicObject getEntryRowData(String entryKey, SelectedRow row) {
        return row == null ? null : getEntryRowData(entryKey, row.getRow());
    }

    public DynamicObjectCollection getEntryRowData(String entryKey, List<SelectedRow> rows) {
        DynamicObjectCollection c = entry(entryKey);
        DynamicObjectCollection result = new DynamicObjectCollection(c.getDynamicObjectType(), data);
        if (rows != null) {
            for (SelectedRow r : rows) {
                DynamicObject row = getEntryRowData(entryKey, r);
                if (row != null) {
                    result.add(row);
                }
            }
        }
        return result;
    }

    /** The given rows, the same instances, become the entry's rows. */
    public void replaceEntry(String entryKey, Collection<?> rows) {
        DynamicObjectCollection c = entry(entryKey);
        if (rows == c) {
            return;
        }
        List<DynamicObject> copy = new ArrayList<>();
        if (rows != null) {
            for (Object r : rows) {
                copy.add((DynamicObject) r);
            }
        }
        c.clear();
        c.addAll(copy);
    }

    /** The entries of the data object, in the order they were made. */
    public List<DynamicObjectCollection> entries() {
        List<DynamicObjectCollection> list = new ArrayList<>();
        for (Object v : data.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                list.add((DynamicObjectCollection) v);
            }
        }
        return list;
    }

    private DynamicObjectCollection entry(String name) {
        Object v = data.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicProperty p = type.getProperty(name);
        DynamicObjectType item;
        if (p instanceof DynamicCollectionProperty) {
            item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
        } else {
            item = new DynamicObjectType(name, type);
            type.addProperty(new DynamicCollectionProperty(name, item));
        }
        DynamicObjectCollection c = new DynamicObjectCollection(item, data);
        data.set(name, c);
        return c;
    }
}
