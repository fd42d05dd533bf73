package kd.occ.ocolsm.business.cart;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.core.service.auxpty.AuxptyHelper;
import kd.occ.ocolsm.common.util.ObjectUtil;

/**
 * The member's cart (ocolsm_cartxml) and checkout: item prices, pay types, shipping, freight,
 * exchange data, order and invoice creation.
 */
public class CartHelper {

    private static final String CART = "ocolsm_cartxml";
    private static final String SALE_CONTENT = "ocolmm_itemsale_content";
    private static final String CART_FIELDS = "id,itemid,auxpropid,spuid,qty,ischecked,itemid.grossweight grossweight,itemid.volume volume,"
            + "itemid.taxrate taxrate,itemid.saleunit saleunit,itemid.baseunit baseunit,itemid.assistunit assistunit,itemid.material materialid";

    /**
     * Puts the rows (itemId, auxpropId, spuId, qty) into the member's cart of the channel: a line of the same item,
     * auxiliary property and spu detail gets the quantity added, else a checked line is made. An item the channel
     * doesn't sell is left out.
     */
    public static void addCartItems(long channelId, long memberId, List<DynamicObject> rows) {
        for (DynamicObject row : rows) {
            long itemId = row.getLong("itemid");
            long auxpropId = row.getLong("auxpropid");
            if (getSaleContent(channelId, itemId, auxpropId) == null) {
                continue;
            }
            QFilter filter = memberLines(memberId, channelId);
            filter.and(new QFilter("itemid", "=", itemId));
            filter.and(new QFilter("auxpropid", "=", auxpropId));
            filter.and(new QFilter("spuid", "=", row.getLong("spuid")));
            DynamicObject line = QueryServiceHelper.queryOne(CART, "id,qty", filter.toArray());
            if (line != null) {
                update(line.getLong("id"), "qty", line.getBigDecimal("qty").add(row.getBigDecimal("qty")));
                continue;
            }
            DynamicObject cart = new DynamicObject(EntityMetadataCache.getDataEntityType(CART));
            cart.set("memberid", memberId);
            cart.set("channelid", channelId);
            cart.set("itemid", itemId);
            cart.set("auxpropid", auxpropId);
            cart.set("spuid", row.getLong("spuid"));
            cart.set("qty", row.getBigDecimal("qty"));
            cart.set("ischecked", "1");
            cart.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{cart});
        }
    }

    /**
     * The member's cart lines of the channel (only the checked ones when isOnlySelectChecked), oldest first, each with
     * the channel's sale content (name, thumbnail, member price, parent spu as pspuid) and the item's data (weights,
     * tax rate, units, material; the quantity counts in the base unit too, there being no unit conversions). Lines
     * of items the channel no longer sells are left out.
     */
    public static List<JSONObject> getCartItemDetails(long channelId, long memberId, boolean isOnlySelectChecked) {
        QFilter filter = memberLines(memberId, channelId);
        if (isOnlySelectChecked) {
            filter.and(new QFilter("ischecked", "=", "1"));
        }
        List<JSONObject> details = new ArrayList<>();
        for (DynamicObject line : QueryServiceHelper.query(CART, CART_FIELDS, filter.toArray(), "id")) {
            long itemId = line.getLong("itemid");
            long auxpropId = line.getLong("auxpropid");
            long spuId = line.getLong("spuid");
            DynamicObject content = getSaleContent(channelId, itemId, auxpropId);
            if (content == null) {
                continue;
            }
            JSONObject detail = new JSONObject();
            detail.put("id", line.getLong("id"));
            detail.put("ischecked", "1".equals(line.getString("ischecked")) ? "1" : "0");
            detail.put("itemid", itemId);
            detail.put("auxptyid", auxpropId);
            detail.put("spuid", spuId);
            detail.put("pspuid", content.getLong("spuid"));
            detail.put("itemname", content.getString("itemname"));
            detail.put("thumbnail", content.getString("thumbnail"));
            detail.put("memberprice", content.getBigDecimal("memberprice"));
            detail.put("qty", line.getBigDecimal("qty"));
            detail.put("modelnumname", getModelNumName(spuId, auxpropId));
            detail.put("grossweight", line.getBigDecimal("grossweight"));
            detail.put("volume", line.getBigDecimal("volume"));
            detail.put("taxrate", line.getBigDecimal("taxrate"));
            detail.put("saleunit", String.valueOf(line.getLong("saleunit")));
            detail.put("baseunit", String.valueOf(line.getLong("baseunit")));
            detail.put("baseunitqty", line.getBigDecimal("qty"));
            detail.put("assistunit", String.valueOf(line.getLong("assistunit")));
            detail.put("assistqty", BigDecimal.ZERO);
            detail.put("materialid", line.getLong("materialid"));
            details.add(detail);
        }
        return details;
    }

    /** Sets the quantity of the member's cart line. */
    public static void updateCartQtyById(long memberId, long cartId, BigDecimal qty) {
        QFilter filter = new QFilter("id", "=", cartId);
        filter.and(new QFilter("memberid", "=", memberId));
        if (QueryServiceHelper.exists(CART, filter.toArray())) {
            update(cartId, "qty", qty);
        }
    }

    /**
     * The member's lines cartIds get the flag and the member's other lines the opposite, so the checked lines are
     * the selection; with cartIds null every line of the member gets the flag.
     */
    public static void updateCartCheckedByIds(long memberId, List<Long> cartIds, boolean checked) {
        for (DynamicObject line : QueryServiceHelper.query(CART, "id", new QFilter("memberid", "=", memberId).toArray())) {
            boolean given = cartIds == null || cartIds.contains(line.getLong("id"));
            update(line.getLong("id"), "ischecked", given == checked ? "1" : "0");
        }
    }

    /** Deletes the member's cart lines with those ids. */
    public static void deleteCartByIds(long memberId, List<Long> cartIds) {
        QFilter filter = new QFilter("id", "in", cartIds);
        filter.and(new QFilter("memberid", "=", memberId));
        SaveServiceHelper.delete(CART, filter.toArray());
    }

    public static List<JSONObject> getBuyNowItemDetails(long channelId, long itemId, long auxpropId, long spuId, long qty) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static DynamicObjectCollection getPaymentType(long channelId) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static DynamicObjectCollection getShipping(long channelId) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static DynamicObject GetCityFreight(long channelId, long shippingId, long cityId) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static BigDecimal GetShipAmount(DynamicObject cityFreight, DynamicObjectCollection items) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static BigDecimal GetShipAmount(DynamicObject cityFreight, List<JSONObject> items) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static List<JSONObject> getShipPriceItemDetails(long channelId, long shipItemId, long auxpropId, BigDecimal shipAmount) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static ExtDynamicObject getExchangeData(long saleOrgId, long currencyId, Date date) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static OperationResult CreateOrder(DynamicObject orders, List<ExtDynamicObject> itemPrices,
            List<ExtDynamicObject> receivePays, List<ExtDynamicObject> productAmounts) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static OperationResult CreateOrderInvoice(DynamicObject orderInvoice) {
        throw new UnsupportedOperationException("issue 6");
    }

    private static QFilter memberLines(long memberId, long channelId) {
        QFilter filter = new QFilter("memberid", "=", memberId);
        filter.and(new QFilter("channelid", "=", channelId));
        return filter;
    }

    /** The channel's sale content of the item with that auxiliary property, or null when the channel doesn't sell it. */
    private static DynamicObject getSaleContent(long channelId, long itemId, long auxpropId) {
        QFilter filter = new QFilter("channelid", "=", channelId);
        filter.and(new QFilter("itemid", "=", itemId));
        filter.and(new QFilter("auxptyid", "=", auxpropId));
        return QueryServiceHelper.queryOne(SALE_CONTENT, "itemname,thumbnail,memberprice,spuid", filter.toArray());
    }

    /** The spec text of a line: its spu detail's spec values, else its auxiliary property's name, else "". */
    private static String getModelNumName(long spuId, long auxpropId) {
        DynamicObject spuDetail = spuId > 0 ? AuxptyHelper.getAuxptyDynamicObjectByDetailId(spuId) : null;
        if (spuDetail != null) {
            return ObjectUtil.toString(spuDetail.getString("spumapname"));
        }
        return auxpropId > 0 ? AuxptyHelper.getAuxptyName(auxpropId).getAuxptyName() : "";
    }

    /** Changes one field of a cart line. */
    private static void update(long cartId, String field, Object value) {
        DynamicObject cart = new DynamicObject(EntityMetadataCache.getDataEntityType(CART));
        cart.set("id", cartId);
        cart.set(field, value);
        SaveServiceHelper.update(cart);
    }
}
