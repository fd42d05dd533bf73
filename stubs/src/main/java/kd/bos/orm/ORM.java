// Stand-in for the host platform's ORM (kd.bos): turns entity select strings, filters and orders into
// SQL on the embedded database, loads whole objects with their entries and references, and saves them.
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataConvert;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class ORM {
    private static final int REF_DEPTH = 3;

    private final MainEntityType main;
    private final Map<String, String> joins = new LinkedHashMap<>();
    private final List<Object> params = new ArrayList<>();

    private ORM(String entity) {
        this.main = EntityMetadataCache.getDataEntityType(entity);
    }

    // ---------------------------------------------------------------- queries

    /** Flat rows: one per innermost entry line selected, keyed by alias (or the path as written). */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int start, int limit) {
        ORM orm = new ORM(entity);
        List<String> keys = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        List<String> kinds = new ArrayList<>();
        for (String item : select.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] p = s.split("\\s+");
            String path = p[0];
            String alias = p.length >= 3 && "as".equalsIgnoreCase(p[1]) ? p[2] : p.length >= 2 ? p[1] : path;
            String[] r = orm.resolve(path);
            keys.add(alias.toLowerCase());
            exprs.add(r[0]);
            kinds.add(r[1]);
        }
        StringBuilder cols = new StringBuilder();
        for (int i = 0; i < exprs.size(); i++) {
            cols.append(i == 0 ? "" : ", ").append(exprs.get(i)).append(" c").append(i);
        }
        String sql = orm.tail(cols.toString(), filters, orderBy);
        if (limit > 0) {
            sql += " limit " + limit + " offset " + start;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        try (PreparedStatement ps = orm.prepare(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                DynamicObject row = new DynamicObject();
                for (int i = 0; i < keys.size(); i++) {
                    row.set(keys.get(i), read(kinds.get(i), rs.getObject(i + 1)));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
        return rows;
    }

    /** Ids of the main entity matching the filters, in order, without repeats. */
    public static List<Long> ids(String entity, QFilter[] filters, String orderBy) {
        ORM orm = new ORM(entity);
        String sql = orm.tail("m.fid", filters, orderBy);
        List<Long> ids = new ArrayList<>();
        try (PreparedStatement ps = orm.prepare(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                long id = rs.getLong(1);
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
        return ids;
    }

    private String tail(String cols, QFilter[] filters, String orderBy) {
        String where = "";
        if (filters != null) {
            List<String> conds = new ArrayList<>();
            for (QFilter f : filters) {
                if (f != null) {
                    conds.add(filter(f));
                }
            }
            where = conds.isEmpty() ? "" : " where " + String.join(" and ", conds);
        }
        String order = "";
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<String> parts = new ArrayList<>();
            for (String o : orderBy.split(",")) {
                String[] p = o.trim().split("\\s+");
                parts.add(resolve(p[0])[0] + (p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? " desc" : " asc"));
            }
            order = " order by " + String.join(", ", parts);
        }
        return "select " + cols + " from " + main.getTableName() + " m" + String.join("", joins.values()) + where + order;
    }

    private String filter(QFilter f) {
        StringBuilder sb = new StringBuilder("(").append(condition(f));
        for (Object[] nest : f.getNests()) {
            sb.append(' ').append(nest[0]).append(' ').append(filter((QFilter) nest[1]));
        }
        return sb.append(')').toString();
    }

    private String condition(QFilter f) {
        String[] r = resolve(f.getProperty());
        String op = f.getCP();
        Object v = f.getValue();
        if ("in".equals(op) || "not in".equals(op)) {
            Collection<?> values = v instanceof Collection ? (Collection<?>) v
                    : v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : List.of(v);
            if (values.isEmpty()) {
                return "in".equals(op) ? "1=0" : "1=1";
            }
            List<String> marks = new ArrayList<>();
            for (Object o : values) {
                params.add(column(r[1], o));
                marks.add("?");
            }
            return r[0] + " " + op + " (" + String.join(",", marks) + ")";
        }
        if (v == null) {
            return r[0] + ("=".equals(op) ? " is null" : " is not null");
        }
        params.add(column(r[1], v));
        return r[0] + " " + ("!=".equals(op) ? "<>" : op) + " ?";
    }

    /** {sql expression, kind} of a path such as ocolmm_ordersentry.itemid.name, joining as needed. */
    private String[] resolve(String path) {
        String[] segs = path.trim().toLowerCase().split("\\.");
        int i = 0;
        if (segs.length > 1 && segs[0].equals(main.getName())) {
            i = 1;
        }
        DynamicObjectType owner = main;
        String alias = "m";
        while (i < segs.length - 1 && owner.getProperty(segs[i]) instanceof DynamicCollectionProperty) {
            DynamicObjectType entry = ((DynamicCollectionProperty) owner.getProperty(segs[i])).getDynamicCollectionItemPropertyType();
            String key = alias + "." + segs[i];
            alias = join(key, entry.getTableName(), "%s.fid = " + alias + "." + idColumn(owner));
            owner = entry;
            i++;
        }
        while (true) {
            String seg = segs[i];
            if ("id".equals(seg)) {
                return new String[]{alias + "." + idColumn(owner), "long"};
            }
            if ("seq".equals(seg) && owner.getParent() != null) {
                return new String[]{alias + ".fseq", "int"};
            }
            DynamicProperty p = owner.getProperty(seg);
            if (p == null || p instanceof DynamicCollectionProperty) {
                throw new IllegalArgumentException("no field " + seg + " in " + owner.getName() + " (path " + path + ")");
            }
            String colAlias = alias;
            if (p.getTable() != null) {
                String idCol = idColumn(owner);
                colAlias = join(alias + "@" + p.getTable(), p.getTable(), "%s." + idCol + " = " + alias + "." + idCol);
            }
            String expr = colAlias + "." + p.getColumn();
            if (i == segs.length - 1) {
                return new String[]{expr, p.getKind()};
            }
            if (!"ref".equals(p.getKind())) {
                throw new IllegalArgumentException(seg + " is no reference (path " + path + ")");
            }
            if (i + 1 == segs.length - 1 && "id".equals(segs[i + 1])) {
                return new String[]{expr, "long"};
            }
            owner = EntityMetadataCache.getDataEntityType(p.getRefEntity());
            alias = join(alias + "." + seg, owner.getTableName(), "%s.fid = " + expr);
            i++;
        }
    }

    private String join(String key, String table, String onPattern) {
        String existing = joins.get(key);
        if (existing != null) {
            return existing.substring(existing.lastIndexOf(" as ") + 4, existing.indexOf(" on "));
        }
        String alias = "j" + joins.size();
        joins.put(key, " left join " + table + " as " + alias + " on " + String.format(onPattern, alias));
        return alias;
    }

    private static String idColumn(DynamicObjectType type) {
        return type.getParent() == null ? "fid" : "fentryid";
    }

    private PreparedStatement prepare(String sql) throws SQLException {
        PreparedStatement ps = DB.getConnection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }

    // ---------------------------------------------------------------- conversions

    static Object column(String kind, Object v) {
        if (v == null) {
            return null;
        }
        switch (kind) {
            case "long":
            case "ref":
                return DataConvert.toLong(v);
            case "int":
                return DataConvert.toInt(v);
            case "decimal":
                return DataConvert.toDecimal(v);
            case "boolean":
                return DataConvert.toBool(v) ? "1" : "0";
            case "date":
                Date d = DataConvert.toDate(v);
                return d == null ? null : new Timestamp(d.getTime());
            default:
                return DataConvert.toStr(v);
        }
    }

    static Object read(String kind, Object v) {
        if (v == null) {
            return "boolean".equals(kind) ? Boolean.FALSE : null;
        }
        switch (kind) {
            case "long":
            case "ref":
                return DataConvert.toLong(v);
            case "int":
                return DataConvert.toInt(v);
            case "decimal":
                BigDecimal d = DataConvert.toDecimal(v).stripTrailingZeros();
                return d.scale() < 0 ? d.setScale(0) : d;
            case "boolean":
                return DataConvert.toBool(v);
            case "date":
                return v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : DataConvert.toDate(v);
            default:
                // The host keeps an empty text as one space (callers write " " for "no value"); it reads back empty.
                return v.toString().isBlank() ? "" : v.toString();
        }
    }

    // ---------------------------------------------------------------- whole objects

    public static DynamicObject load(String entity, long id) {
        return load(EntityMetadataCache.getDataEntityType(entity), id, REF_DEPTH);
    }

    private static DynamicObject load(DynamicObjectType type, long id, int depth) {
        List<DynamicObject> rows = loadRows(type, "fid", id, depth);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static List<DynamicObject> loadRows(DynamicObjectType type, String keyCol, long key, int depth) {
        boolean entry = type.getParent() != null;
        String sql = "select * from " + type.getTableName() + " where " + keyCol + " = ?" + (entry ? " order by fseq, fentryid" : "");
        List<DynamicObject> result = new ArrayList<>();
        try (PreparedStatement ps = DB.getConnection().prepareStatement(sql)) {
            ps.setLong(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject o = new DynamicObject(type);
                    long id = rs.getLong(entry ? "fentryid" : "fid");
                    o.set("id", id);
                    if (entry) {
                        o.set("seq", rs.getInt("fseq"));
                    }
                    for (DynamicProperty p : type.getProperties()) {
                        if (p instanceof DynamicCollectionProperty) {
                            DynamicObjectCollection coll = o.getDynamicObjectCollection(p.getName());
                            coll.addAll(loadRows(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), "fid", id, depth));
                            continue;
                        }
                        Object raw = p.getTable() == null ? rs.getObject(p.getColumn()) : split(p, entry ? "fentryid" : "fid", id);
                        Object v = read(p.getKind(), raw);
                        if ("ref".equals(p.getKind()) && v != null && depth > 0 && (Long) v != 0) {
                            DynamicObject ref = load(EntityMetadataCache.getDataEntityType(p.getRefEntity()), (Long) v, depth - 1);
                            o.set(p.getName(), ref != null ? ref : v);
                        } else {
                            o.set(p.getName(), v);
                        }
                    }
                    result.add(o);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
        return result;
    }

    private static Object split(DynamicProperty p, String idCol, long id) throws SQLException {
        try (PreparedStatement ps = DB.getConnection().prepareStatement(
                "select " + p.getColumn() + " from " + p.getTable() + " where " + idCol + " = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /** Inserts or updates the object; entries are replaced when replaceEntries, or when they hold rows. */
    public static long save(DynamicObject o, boolean replaceEntries) {
        DynamicObjectType type = o.getDataEntityType();
        long id = o.getLong("id");
        try {
            boolean exists = id != 0 && count(type.getTableName(), "fid", id) > 0;
            if (id == 0) {
                id = DB.genId();
                o.set("id", id);
            }
            write(o, type, id, 0, 0, exists);
            for (DynamicProperty p : type.getProperties()) {
                if (p instanceof DynamicCollectionProperty && o.containsProperty(p.getName())) {
                    DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                    if (replaceEntries || !rows.isEmpty()) {
                        saveEntries(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), rows, id, id);
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return id;
    }

    private static void saveEntries(DynamicObjectType type, DynamicObjectCollection rows, long parentId, long headerId) throws SQLException {
        for (long old : childIds(type.getTableName(), parentId)) {
            for (DynamicProperty p : type.getProperties()) {
                if (p instanceof DynamicCollectionProperty) {
                    saveEntries(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), new DynamicObjectCollection(), old, headerId);
                } else if (p.getTable() != null) {
                    exec("delete from " + p.getTable() + " where fentryid = ?", old);
                }
            }
        }
        exec("delete from " + type.getTableName() + " where fid = ?", parentId);
        int seq = 0;
        for (DynamicObject row : rows) {
            long id = row.getLong("id");
            if (id == 0) {
                id = DB.genId();
                row.set("id", id);
            }
            row.set("seq", ++seq);
            write(row, type, id, parentId, headerId, false);
            for (DynamicProperty p : type.getProperties()) {
                if (p instanceof DynamicCollectionProperty && row.containsProperty(p.getName())) {
                    saveEntries(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(),
                            row.getDynamicObjectCollection(p.getName()), id, headerId);
                }
            }
        }
    }

    /** Writes the fields present in o to its table (and to the tables of fields that live apart). */
    private static void write(DynamicObject o, DynamicObjectType type, long id, long parentId, long headerId, boolean exists) throws SQLException {
        boolean entry = type.getParent() != null;
        String idCol = entry ? "fentryid" : "fid";
        Map<String, Map<String, Object>> tables = new LinkedHashMap<>();
        tables.put(type.getTableName(), new LinkedHashMap<>());
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty || !o.containsProperty(p.getName())) {
                continue;
            }
            String table = p.getTable() == null ? type.getTableName() : p.getTable();
            tables.computeIfAbsent(table, k -> new LinkedHashMap<>()).put(p.getColumn(), column(p.getKind(), o.get(p.getName())));
        }
        for (Map.Entry<String, Map<String, Object>> t : tables.entrySet()) {
            Map<String, Object> cols = t.getValue();
            boolean own = t.getKey().equals(type.getTableName());
            if (exists && count(t.getKey(), idCol, id) > 0) {
                if (cols.isEmpty()) {
                    continue;
                }
                List<String> sets = new ArrayList<>();
                cols.keySet().forEach(c -> sets.add(c + " = ?"));
                List<Object> values = new ArrayList<>(cols.values());
                values.add(id);
                exec("update " + t.getKey() + " set " + String.join(", ", sets) + " where " + idCol + " = ?", values.toArray());
                continue;
            }
            Map<String, Object> all = new LinkedHashMap<>();
            all.put(idCol, id);
            if (entry) {
                all.put("fid", own ? parentId : headerId);
                if (own) {
                    all.put("fseq", o.getInt("seq"));
                }
            }
            all.putAll(cols);
            exec("insert into " + t.getKey() + " (" + String.join(", ", all.keySet()) + ") values ("
                    + String.join(", ", java.util.Collections.nCopies(all.size(), "?")) + ")", all.values().toArray());
        }
    }

    public static void delete(String entity, long id) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        try {
            for (DynamicProperty p : type.getProperties()) {
                if (p instanceof DynamicCollectionProperty) {
                    saveEntries(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), new DynamicObjectCollection(), id, id);
                } else if (p.getTable() != null) {
                    exec("delete from " + p.getTable() + " where fid = ?", id);
                }
            }
            exec("delete from " + type.getTableName() + " where fid = ?", id);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Long> childIds(String table, long parentId) throws SQLException {
        List<Long> ids = new ArrayList<>();
        try (PreparedStatement ps = DB.getConnection().prepareStatement("select fentryid from " + table + " where fid = ?")) {
            ps.setLong(1, parentId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
            }
        }
        return ids;
    }

    private static int count(String table, String idCol, long id) throws SQLException {
        try (PreparedStatement ps = DB.getConnection().prepareStatement("select count(*) from " + table + " where " + idCol + " = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    private static void exec(String sql, Object... values) throws SQLException {
        Connection c = DB.getConnection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }
}
