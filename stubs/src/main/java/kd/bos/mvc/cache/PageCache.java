// Stand-in for the host platform's page cache (kd.bos): values kept per page id across requests.
package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.Map;

public class PageCache {
    private static final Map<String, Map<String, String>> STORE = new HashMap<>();
    private final Map<String, String> values;

    public PageCache(String pageId) {
        this.values = STORE.computeIfAbsent(pageId, k -> new HashMap<>());
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public static void clearAll() {
        STORE.clear();
    }
}
