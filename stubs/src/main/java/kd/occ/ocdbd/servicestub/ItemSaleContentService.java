// Stand-in for the base data module's item sale content service (occ/ocdbd): item lists and details
// computed from the ocolmm_itemsale_content entity named in each call.
package kd.occ.ocdbd.servicestub;

import com.alibaba.fastjson.JSONObject;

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

    public static JSONObject queryItemDetail(String entity, String channelId, String spuId, String itemId, String appendFields) {
        throw new UnsupportedOperationException("issue 4");
    }
}
