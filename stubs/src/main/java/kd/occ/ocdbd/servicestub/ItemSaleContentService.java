// Stand-in for the base data module's item sale content service (occ/ocdbd): item lists and details
// computed from the ocolmm_itemsale_content entity named in each call.
package kd.occ.ocdbd.servicestub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DataConvert;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ItemSaleContentService {
    /** The fields of every answered row (each under its own name) besides the appended ones. */
    private static final String[] FIELDS = {"itemid", "itemname", "shorttitle", "thumbnail", "spuid", "minmemberprice"};

    private ItemSaleContentService() {
    }

    public static JSONObject queryItemList(String entity, String channelId, String itemName, String[] classIds,
            String orderBy, String page, String pageSize, String appendFields) {
        QFilter filter = channelFilter(channelId);
        if (filter == null) {
            return answer("1001", "销售渠道不存在：" + channelId, null);
        }
        if (itemName != null && !itemName.isEmpty()) {
            filter.and(new QFilter("itemname", "like", "%" + itemName + "%"));
        }
        List<Long> classes = withSubclasses(classIds);
        if (!classes.isEmpty()) {
            filter.and(new QFilter("itemclass", "in", classes));
        }
        return items(entity, filter, orderBy, DataConvert.toInt(page), DataConvert.toInt(pageSize), appendFields);
    }

    public static JSONObject queryItemListByItemIds(String entity, String channelId, String[] itemIds, String appendFields) {
        QFilter filter = channelFilter(channelId);
        if (filter == null) {
            return answer("1001", "销售渠道不存在：" + channelId, null);
        }
        List<Long> ids = new ArrayList<>();
        for (String itemId : itemIds) {
            ids.add(DataConvert.toLong(itemId));
        }
        filter.and(new QFilter("itemid", "in", ids));
        return items(entity, filter, null, 1, 0, appendFields);
    }

    /**
     * The channel's sale content of the SPU spuId (when above 0: one row per variant), else of the item itemId;
     * count is the number of rows. Rows have FIELDS, picture1..5, memberprice, auxptyid and the appended fields.
     */
    public static JSONObject queryItemDetail(String entity, String channelId, String spuId, String itemId, String appendFields) {
        QFilter filter = channelFilter(channelId);
        if (filter == null) {
            return answer("1001", "销售渠道不存在：" + channelId, null);
        }
        long spu = DataConvert.toLong(spuId);
        filter.and(spu > 0 ? new QFilter("spuid", "=", spu) : new QFilter("itemid", "=", DataConvert.toLong(itemId)));
        JSONObject fields = new JSONObject(true);
        for (String field : new String[]{"picture1", "picture2", "picture3", "picture4", "picture5", "memberprice", "auxptyid"}) {
            fields.put(field, field);
        }
        if (appendFields != null && !appendFields.isEmpty()) {
            fields.putAll(JSON.parseObject(appendFields));
        }
        JSONObject result = items(entity, filter, null, 1, 0, fields.toJSONString());
        result.put("count", result.getJSONArray("data").size());
        return result;
    }

    /** channelid = the channel; null when no such channel exists. */
    private static QFilter channelFilter(String channelId) {
        long id = DataConvert.toLong(channelId);
        QFilter channel = new QFilter("id", "=", id);
        return QueryServiceHelper.exists("ocdbd_channel", channel.toArray()) ? new QFilter("channelid", "=", id) : null;
    }

    /** The given class ids with all the classes below them; empty when none is given. */
    private static List<Long> withSubclasses(String[] classIds) {
        List<Long> ids = new ArrayList<>();
        for (String classId : classIds == null ? new String[0] : classIds) {
            long id = DataConvert.toLong(classId);
            if (id > 0 && !ids.contains(id)) {
                ids.add(id);
            }
        }
        List<Long> level = ids;
        while (!level.isEmpty()) {
            List<Long> children = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query("bd_itemclass", "id", new QFilter("parent", "in", level).toArray())) {
                if (!ids.contains(row.getLong("id"))) {
                    children.add(row.getLong("id"));
                }
            }
            ids.addAll(children);
            level = children;
        }
        return ids;
    }

    /**
     * Page `page` (1-based; a page size of 0 or less gives every row) of the matching rows, each with
     * FIELDS and the appended {field path: name} fields; a missing value is answered as "".
     */
    private static JSONObject items(String entity, QFilter filter, String orderBy, int page, int pageSize, String appendFields) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String field : FIELDS) {
            fields.put(field, field);
        }
        if (appendFields != null && !appendFields.isEmpty()) {
            JSON.parseObject(appendFields).forEach((path, name) -> fields.put(String.valueOf(name), path));
        }
        StringBuilder select = new StringBuilder();
        fields.forEach((name, path) -> select.append(select.length() == 0 ? "" : ",").append(path).append(' ').append(name));
        String order = orderBy == null || orderBy.trim().isEmpty() ? "id" : orderBy + ",id";
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, select.toString(), filter.toArray(), order);
        int from = pageSize > 0 ? Math.min(rows.size(), (Math.max(page, 1) - 1) * pageSize) : 0;
        int to = pageSize > 0 ? Math.min(rows.size(), from + pageSize) : rows.size();
        JSONArray data = new JSONArray();
        for (DynamicObject row : rows.subList(from, to)) {
            JSONObject item = new JSONObject();
            fields.keySet().forEach(name -> item.put(name, row.get(name) == null ? "" : row.get(name)));
            data.add(item);
        }
        return answer("0000", "", data);
    }

    private static JSONObject answer(String code, String msg, JSONArray data) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }
}
