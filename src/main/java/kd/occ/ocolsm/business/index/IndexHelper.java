package kd.occ.ocolsm.business.index;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocolsm.common.util.ObjectUtil;

/**
 * Home page content of a channel: carousel, navigation icons, custom ad blocks and floors. The
 * entry lists are ordered by sort (then entry order); a home id of 0 gives empty lists.
 */
public class IndexHelper {

    private static final String HOME = "ocolmm_homecontent";
    private static final String AD = "ocolmm_ad";
    private static final String FLOOR = "ocolmm_floor";

    /** The channel's enabled home content, the first by id; 0 when it has none. */
    public static long getHomeContentId(long channelId) {
        QFilter filter = new QFilter("channelid", "=", channelId);
        filter.and(new QFilter("enable", "=", true));
        DynamicObjectCollection rows = QueryServiceHelper.query(HOME, "id", filter.toArray(), "id", 1);
        return rows.isEmpty() ? 0L : rows.get(0).getLong("id");
    }

    /** Carousel entries: adId, sort. */
    public static DynamicObjectCollection getFlashAds(long homeId) {
        return entries(homeId, "ocolmm_homeflashentry", "adid adId,sort", "adid", "sort,seq");
    }

    /** Navigation entries: lmId, sort. */
    public static DynamicObjectCollection getLmAds(long homeId) {
        return entries(homeId, "ocolmm_homelmentry", "lmid lmId,sort", "lmid", "sort,seq");
    }

    /** Custom ad entries: id, templateType, sort, adId, subSort; ordered by sort, then subSort. */
    public static DynamicObjectCollection getCustomAds(long homeId) {
        return entries(homeId, "ocolmm_homecustomentry", "id,templatetype templateType,sort,adid adId,subsort subSort", "adid",
                "sort,subsort,seq");
    }

    /** Floor entries: floorId, sort. */
    public static DynamicObjectCollection getFloorAds(long homeId) {
        return entries(homeId, "ocolmm_homefloorentry", "floorid floorId,sort", "floorid", "sort,seq");
    }

    /** The ads with those ids (id, name, adImg, url), each once, in the order of the ids. */
    public static List<ExtDynamicObject> getAds(List<Long> adIds) {
        DynamicObjectCollection rows = QueryServiceHelper.query(AD, "id,name,adimg adImg,url",
                new QFilter("id", "in", adIds).toArray());
        Map<Long, ExtDynamicObject> ads = new LinkedHashMap<>();
        for (Long adId : adIds) {
            for (DynamicObject row : rows) {
                if (row.getLong("id") == adId && !ads.containsKey(adId)) {
                    ads.put(adId, toExt(row));
                }
            }
        }
        return new ArrayList<>(ads.values());
    }

    /** The items of those floors: floorId, itemId, sort. */
    public static List<ExtDynamicObject> getFloorItems(List<Long> floorIds) {
        QFilter filter = new QFilter("id", "in", floorIds);
        filter.and(new QFilter("ocolmm_flooritementry.itemid", ">", 0L));
        List<ExtDynamicObject> items = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(FLOOR,
                "id floorId,ocolmm_flooritementry.itemid itemId,ocolmm_flooritementry.sort sort", filter.toArray(),
                "id,ocolmm_flooritementry.sort,ocolmm_flooritementry.seq")) {
            items.add(toExt(row));
        }
        return items;
    }

    /** The floors with those ids: floorId, name, adImg, url, link ("" when it has none). */
    public static List<ExtDynamicObject> getFloors(List<Long> floorIds) {
        List<ExtDynamicObject> floors = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(FLOOR, "id floorId,name,adimg adImg,url,link",
                new QFilter("id", "in", floorIds).toArray(), "id")) {
            ExtDynamicObject floor = toExt(row);
            floor.put("link", ObjectUtil.toString(row.getString("link")));
            floors.add(floor);
        }
        return floors;
    }

    /**
     * The rows of one entry of the home content, ordered by the given entry fields; fields are
     * "field [alias]". Rows whose ref field is empty are left out.
     */
    private static DynamicObjectCollection entries(long homeId, String entry, String fields, String refField, String orderBy) {
        List<String> select = new ArrayList<>();
        for (String field : fields.split(",")) {
            String[] pathAlias = field.split(" ");
            select.add(entry + "." + pathAlias[0] + " " + pathAlias[pathAlias.length - 1]);
        }
        List<String> order = new ArrayList<>();
        for (String field : orderBy.split(",")) {
            order.add(entry + "." + field);
        }
        QFilter filter = new QFilter("id", "=", homeId);
        filter.and(new QFilter(entry + "." + refField, ">", 0L));
        return QueryServiceHelper.query(HOME, String.join(",", select), filter.toArray(), String.join(",", order));
    }

    private static ExtDynamicObject toExt(DynamicObject row) {
        ExtDynamicObject data = new ExtDynamicObject();
        data.putAll(row.getValues());
        return data;
    }
}
