// Stand-in for the host platform's database access (kd.bos): one embedded H2 database per start,
// its tables made from the entity metadata, filled with the sample data and any SQL files named.
package kd.bos.db;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class DB {
    private static final AtomicInteger STARTS = new AtomicInteger();
    private static final AtomicLong IDS = new AtomicLong();
    private static Connection connection;

    private DB() {
    }

    /** A fresh database: tables from every metadata file, the sample data, then the given SQL files. */
    public static synchronized void start(List<String> sqlFiles) {
        try {
            if (connection != null) {
                connection.close();
            }
            connection = DriverManager.getConnection("jdbc:h2:mem:ocolsm" + STARTS.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
            IDS.set(System.currentTimeMillis() * 10);
            Map<String, Map<String, String>> tables = new LinkedHashMap<>();
            for (String entity : resourceNames("metadata", ".json")) {
                collect(EntityMetadataCache.getDataEntityType(entity), null, tables);
            }
            try (Statement st = connection.createStatement()) {
                for (Map.Entry<String, Map<String, String>> t : tables.entrySet()) {
                    List<String> cols = new ArrayList<>();
                    t.getValue().forEach((c, type) -> cols.add(c + " " + type));
                    st.execute("create table " + t.getKey() + " (" + String.join(", ", cols) + ")");
                }
                for (String sample : resourceNames("sample", ".sql")) {
                    st.execute("runscript from 'classpath:/sample/" + sample + ".sql' charset 'UTF-8'");
                }
                for (String file : sqlFiles) {
                    st.execute("runscript from '" + new File(file).getAbsolutePath().replace("'", "''") + "' charset 'UTF-8'");
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Connection getConnection() {
        if (connection == null) {
            start(List.of());
        }
        return connection;
    }

    /** A new id, larger than any in the sample data. */
    public static long genId() {
        return IDS.incrementAndGet();
    }

    /**
     * algoKey and route are ignored: every query runs on the one embedded H2 connection, whereas
     * the platform sends it to the database the route names.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                Object p = params[i];
                ps.setObject(i + 1, p instanceof Character ? p.toString() : p);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        row.put(md.getColumnLabel(c).toLowerCase(), rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return new DataSet(rows);
    }

    private static void collect(DynamicObjectType type, DynamicObjectType main, Map<String, Map<String, String>> tables) {
        Map<String, String> cols = tables.computeIfAbsent(type.getTableName(), k -> new LinkedHashMap<>());
        if (type.getParent() == null) {
            cols.put("fid", "bigint primary key");
        } else {
            cols.put("fentryid", "bigint primary key");
            cols.put("fid", "bigint");
            cols.put("fseq", "int");
        }
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                collect(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), main == null ? type : main, tables);
            } else if (p.getTable() != null) {
                Map<String, String> split = tables.computeIfAbsent(p.getTable(), k -> new LinkedHashMap<>());
                if (type.getParent() == null) {
                    split.putIfAbsent("fid", "bigint primary key");
                } else {
                    split.putIfAbsent("fentryid", "bigint primary key");
                    split.putIfAbsent("fid", "bigint");
                }
                split.put(p.getColumn(), sqlType(p.getKind()));
            } else {
                cols.put(p.getColumn(), sqlType(p.getKind()));
            }
        }
    }

    private static String sqlType(String kind) {
        switch (kind) {
            case "long":
            case "ref":
                return "bigint";
            case "int":
                return "int";
            case "decimal":
                return "decimal(23,10)";
            case "boolean":
                return "char(1) default '0'";
            case "date":
                return "timestamp";
            default:
                return "varchar(2000)";
        }
    }

    /** The names (without suffix) of the classpath files in folder, sorted. */
    private static List<String> resourceNames(String folder, String suffix) {
        TreeMap<String, String> names = new TreeMap<>();
        try {
            Enumeration<URL> urls = DB.class.getClassLoader().getResources(folder);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                File[] files = new File(url.toURI()).listFiles();
                for (File f : files == null ? new File[0] : files) {
                    if (f.getName().endsWith(suffix)) {
                        String n = f.getName().substring(0, f.getName().length() - suffix.length());
                        names.put(n, n);
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(names.keySet());
    }
}
