package kd.occ.ocolsm.business.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocepfp.common.entity.ExtWebContext;
import kd.occ.ocolsm.common.util.ObjectUtil;
import kd.occ.ocolsm.common.util.StringUtil;

/**
 * The mall (store) settings: the mall chosen by the store number, and the current visitor's mall
 * with its channel. The current mall is the "storeid" the gateway put into the login context, or
 * the default mall when there is none. Malls are loaded on each call, never kept across calls.
 */
public class ConfigHelper {

    private static final String MALL = "ocolmm_mallinfo";
    private static final String CUSTOMER_PARAM = "ocdbd_customerparam";

    /** The mall whose number is storeNumber, else the default mall; never null. */
    public static DynamicObject getMallInfo(String storeNumber) {
        long mallId = 0L;
        if (StringUtil.isNotEmpty(storeNumber)) {
            DynamicObject row = QueryServiceHelper.queryOne(MALL, "id", new QFilter("number", "=", storeNumber).toArray());
            mallId = row == null ? 0L : row.getLong("id");
        }
        return loadMall(mallId);
    }

    /** The current mall, loaded in full (channelid, settleorgid, customerid, itemid as objects). */
    public static DynamicObject getMallInfoCache() {
        return loadMall(getCurrentStoreId());
    }

    /** The current mall: callers read its channel, e.g. "channelid.id", "channelid.currency.sign". */
    public static DynamicObject getChannelCache() {
        return loadMall(getCurrentStoreId());
    }

    /** The current mall's logo path or URL; "" when it has none. */
    public static String getMallLogo() {
        return ObjectUtil.toString(getMallInfoCache().getString("logo"));
    }

    /** Whether the current mall offers pick-up at the door for after-sales returns. */
    public static boolean getAfterSalesDoorTake() {
        return getMallInfoCache().getBoolean("aftersalesdoortake");
    }

    /** The customer parameters of the sale org (isinventorymatch: match stock across channels), or null when it has none. */
    public static DynamicObject getCustomerParams(long saleOrgId) {
        return BusinessDataServiceHelper.loadSingle(CUSTOMER_PARAM, "isinventorymatch", new QFilter("saleorgid", "=", saleOrgId).toArray());
    }

    private static long getCurrentStoreId() {
        ExtWebContext ctx = ExtWebContext.getCurrent();
        return ctx == null ? 0L : ObjectUtil.toLong(ctx.getLoginContext().get("olsm", "storeid"));
    }

    /** The mall with that id, else the default mall, else an empty mall object. */
    private static DynamicObject loadMall(long mallId) {
        DynamicObject mall = mallId > 0 ? BusinessDataServiceHelper.loadSingle(mallId, MALL) : null;
        if (mall == null) {
            mall = BusinessDataServiceHelper.loadSingle(MALL, "id", new QFilter("isdefault", "=", true).toArray());
        }
        return mall != null ? mall : new DynamicObject(EntityMetadataCache.getDataEntityType(MALL));
    }
}
