// Stand-in for the base data module's item sale content service (occ/ocdbd): item lists and details
// computed from the ocolmm_itemsale_content entity named in each call.
package kd.occ.ocdbd.servicestub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DataConvert;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ItemSaleContentService {
    private ItemSaleContentService() {
    }

    public static JSONObject queryItemList(String entity, String channelId, String itemName, String[] classIds,
            String orderBy, String page, String pageSize, String appendFields) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static JSONObject queryItemListByItemIds(String entity, String channelId, String[] itemIds, String appendFields) {
        throw new UnsupportedOperationException("issue 3");
    }

    /**
     * The channel's sale content of the SPU spuId (when above 0: one row per variant), else of the item itemId.
     * count is the number of rows. Rows: itemid, itemname, shorttitle, thumbnail, picture1..5, spuid, memberprice,
     * minmemberprice, auxptyid, plus appendFields ({field path: key}); text that is not set comes back as "".
     */
    public static JSONObject queryItemDetail(String entity, String channelId, String spuId, String itemId, String appendFields) {
        StringBuilder select = new StringBuilder("id,itemid,itemname,shorttitle,thumbnail,picture1,picture2,picture3,picture4,picture5,"
                + "spuid,memberprice,minmemberprice,auxptyid");
        if (appendFields != null && !appendFields.isEmpty()) {
            JSON.parseObject(appendFields).forEach((path, key) -> select.append(',').append(path).append(' ').append(key));
        }
        long spu = DataConvert.toLong(spuId);
        QFilter filter = new QFilter("channelid", "=", DataConvert.toLong(channelId));
        filter.and(spu > 0 ? new QFilter("spuid", "=", spu) : new QFilter("itemid", "=", DataConvert.toLong(itemId)));
        JSONArray data = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query(entity, select.toString(), filter.toArray(), "id")) {
            JSONObject item = new JSONObject(true);
            row.getValues().forEach((key, value) -> item.put(key, value == null ? "" : value));
            data.add(item);
        }
        JSONObject result = new JSONObject();
        result.put("code", "0000");
        result.put("msg", "");
        result.put("count", data.size());
        result.put("data", data);
        return result;
    }
}
