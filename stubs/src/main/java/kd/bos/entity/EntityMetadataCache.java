// Stand-in for the host platform's metadata cache (kd.bos): entity types read from the classpath
// files metadata/<entity>.json, as {"fields": {name: type}, "entries": {name: {fields, entries}}}.
// A type is text, long, int, decimal, boolean, date or "ref <entity>", optionally followed by
// "@<table>" where the column lives in another table keyed by the row id.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        String name = entityName.toLowerCase();
        MainEntityType t = CACHE.get(name);
        if (t == null) {
            JSONObject json = read(name);
            if (json == null) {
                throw new IllegalArgumentException("no metadata for entity " + entityName);
            }
            t = new MainEntityType(name);
            fill(t, json);
            CACHE.put(name, t);
        }
        return t;
    }

    public static boolean exists(String entityName) {
        return CACHE.containsKey(entityName.toLowerCase()) || read(entityName.toLowerCase()) != null;
    }

    /** Registers a type made elsewhere, such as a form's data type. */
    public static void register(MainEntityType type) {
        CACHE.put(type.getName(), type);
    }

    private static JSONObject read(String name) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader()
                .getResourceAsStream("metadata/" + name + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the fields and entries described by json to type. */
    public static void fill(DynamicObjectType type, JSONObject json) {
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                String spec = fields.getString(key).trim();
                String table = null;
                int at = spec.indexOf('@');
                if (at >= 0) {
                    table = spec.substring(at + 1).trim().toLowerCase();
                    spec = spec.substring(0, at).trim();
                }
                String[] parts = spec.split("\\s+");
                type.addProperty(new DynamicProperty(key, parts[0], parts.length > 1 ? parts[1].toLowerCase() : null, table));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                DynamicObjectType item = new DynamicObjectType(key, type);
                fill(item, entries.getJSONObject(key));
                type.addProperty(new DynamicCollectionProperty(key, item));
            }
        }
    }
}
