package kd.occ.ocolsm.business.cart;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.occ.ocolsm.business.config.ConfigHelper;
import kd.occ.ocolsm.business.product.ProductHelper;
import kd.occ.ocolsm.common.util.ObjectUtil;

/**
 * The member's cart (ocolsm_cartxml) and checkout: item prices, pay types, shipping, freight,
 * exchange data, order and invoice creation.
 */
public class CartHelper {

    private static final String CART = "ocolsm_cartxml";
    private static final String ITEM = "ocdbd_iteminfo";
    private static final String SALE_CONTENT = "ocolmm_itemsale_content";
    private static final String FREIGHT = "ocolmm_freighttemplate";
    private static final String REGION = "ocolmm_freightregion";
    private static final String ORDER_ENTRY = "ocolmm_ordersentry";
    private static final String MONEY_DETAIL = "ocolmm_oemoneydetail";
    private static final String RECEIVE_PAY = "ocolmm_receivepay";
    private static final String ITEM_FIELDS = "id,name,thumbnail,grossweight,volume,taxrate,saleunit,baseunit,assistunit,material";
    /** Freight types of the checkout's item rows. */
    private static final int BY_WEIGHT = 1;
    private static final int BY_VOLUME = 2;
    /** Division level of a district; its parent is the city the freight templates name. */
    private static final int DISTRICT_LEVEL = 3;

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
     * The member's cart lines of the channel (only the checked ones when isOnlySelectChecked), oldest first, as
     * checkout rows (see itemDetail) with ischecked. Lines of items the channel no longer sells are left out.
     */
    public static List<JSONObject> getCartItemDetails(long channelId, long memberId, boolean isOnlySelectChecked) {
        QFilter filter = memberLines(memberId, channelId);
        if (isOnlySelectChecked) {
            filter.and(new QFilter("ischecked", "=", "1"));
        }
        List<JSONObject> details = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(CART, "id,itemid.id itemid,auxpropid,spuid,qty,ischecked", filter.toArray(), "id")) {
            JSONObject detail = itemDetail(channelId, row.getLong("itemid"), row.getLong("auxpropid"), row.getLong("spuid"),
                    row.getBigDecimal("qty"), row.getLong("id"));
            if (detail != null) {
                detail.put("ischecked", ObjectUtil.toString(row.getString("ischecked"), "0"));
                details.add(detail);
            }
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
     * In the current store's channel, the member's lines cartIds get the flag and the member's other lines the
     * opposite, so the checked lines are the selection; with cartIds null every such line gets the flag.
     */
    public static void updateCartCheckedByIds(long memberId, List<Long> cartIds, boolean checked) {
        long channelId = ConfigHelper.getChannelCache().getLong("channelid.id");
        for (DynamicObject line : QueryServiceHelper.query(CART, "id", memberLines(memberId, channelId).toArray())) {
            boolean given = cartIds == null || cartIds.contains(line.getLong("id"));
            update(line.getLong("id"), "ischecked", given == checked ? "1" : "0");
        }
    }

    /** Deletes those cart rows of the member. */
    public static void deleteCartByIds(long memberId, List<Long> cartIds) {
        QFilter filter = new QFilter("memberid", "=", memberId);
        filter.and(new QFilter("id", "in", cartIds));
        SaveServiceHelper.delete(CART, filter.toArray());
    }

    /** The item bought at once as one row (id 0, no cart row) with the cart rows' keys; empty when not on sale. */
    public static List<JSONObject> getBuyNowItemDetails(long channelId, long itemId, long auxpropId, long spuId, long qty) {
        List<JSONObject> details = new ArrayList<>();
        JSONObject detail = itemDetail(channelId, itemId, auxpropId, spuId, BigDecimal.valueOf(qty), 0L);
        if (detail != null) {
            details.add(detail);
        }
        return details;
    }

    /** The channel's pay types for checkout: id, name. */
    public static DynamicObjectCollection getPaymentType(long channelId) {
        return QueryServiceHelper.query("ocolmm_paytype", "id,name", new QFilter("channelid", "=", channelId).toArray(), "sort,id");
    }

    /** The channel's shipping methods: id, name. */
    public static DynamicObjectCollection getShipping(long channelId) {
        return QueryServiceHelper.query("ocolmm_shipping", "id,name", new QFilter("channelid", "=", channelId).toArray(), "number,id");
    }

    /**
     * The freight rules of the shipping method for a city; a district gives those of its city.
     * Null when the channel has no enabled template with that city.
     */
    public static DynamicObject GetCityFreight(long channelId, long shippingId, long cityId) {
        DynamicObject division = QueryServiceHelper.queryOne("bd_admindivision", "id,level,parent.id parentid",
                new QFilter("id", "=", cityId).toArray());
        long regionId = division != null && division.getInt("level") >= DISTRICT_LEVEL ? division.getLong("parentid") : cityId;
        QFilter filter = new QFilter("channelid", "=", channelId);
        filter.and(new QFilter("shippingid", "=", shippingId));
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        filter.and(new QFilter(REGION + ".cityid", "=", regionId));
        StringBuilder select = new StringBuilder("id,name");
        for (String rule : new String[]{"firstweight", "firstweightprice", "addweight", "addweightprice",
                "firstvolume", "firstvolumeprice", "addvolume", "addvolumeprice"}) {
            select.append(',').append(REGION).append('.').append(rule).append(' ').append(rule);
        }
        return QueryServiceHelper.queryOne(FREIGHT, select.toString(), filter.toArray());
    }

    /** Freight of the checkout's item rows (weight, volume, freightType, qty); zero without rules. */
    public static BigDecimal GetShipAmount(DynamicObject cityFreight, DynamicObjectCollection items) {
        BigDecimal weight = BigDecimal.ZERO;
        BigDecimal volume = BigDecimal.ZERO;
        for (DynamicObject item : items) {
            if (item.getInt("freightType") == BY_WEIGHT) {
                weight = weight.add(item.getBigDecimal("weight").multiply(item.getBigDecimal("qty")));
            } else if (item.getInt("freightType") == BY_VOLUME) {
                volume = volume.add(item.getBigDecimal("volume").multiply(item.getBigDecimal("qty")));
            }
        }
        return shipAmount(cityFreight, weight, volume);
    }

    /** Freight of item details (weight, volume, freightType, qty); zero without rules. */
    public static BigDecimal GetShipAmount(DynamicObject cityFreight, List<JSONObject> items) {
        BigDecimal weight = BigDecimal.ZERO;
        BigDecimal volume = BigDecimal.ZERO;
        for (JSONObject item : items) {
            BigDecimal qty = ObjectUtil.toBigDecimal(item.get("qty"));
            if (item.getIntValue("freightType") == BY_WEIGHT) {
                weight = weight.add(ObjectUtil.toBigDecimal(item.get("weight")).multiply(qty));
            } else if (item.getIntValue("freightType") == BY_VOLUME) {
                volume = volume.add(ObjectUtil.toBigDecimal(item.get("volume")).multiply(qty));
            }
        }
        return shipAmount(cityFreight, weight, volume);
    }

    /** The mall's freight item as one row (qty 1, price = the freight), its id being the item id. */
    public static List<JSONObject> getShipPriceItemDetails(long channelId, long shipItemId, long auxpropId, BigDecimal shipAmount) {
        List<JSONObject> details = new ArrayList<>();
        DynamicObject item = QueryServiceHelper.queryOne(ITEM, ITEM_FIELDS, new QFilter("id", "=", shipItemId).toArray());
        if (item != null) {
            JSONObject detail = itemRow(item, shipItemId, auxpropId, 0L, BigDecimal.ONE, shipAmount);
            detail.put("grossweight", BigDecimal.ZERO);
            detail.put("volume", BigDecimal.ZERO);
            details.add(detail);
        }
        return details;
    }

    /**
     * The org's base currency and rate table, and the currency's rate on the date (1 for the base
     * currency; an org without a rate table takes the currency as its base).
     */
    public static ExtDynamicObject getExchangeData(long saleOrgId, long currencyId, Date date) {
        DynamicObject table = QueryServiceHelper.queryOne("bd_exratetable", "id,basecurrency.id basecurrencyid",
                new QFilter("org", "=", saleOrgId).toArray());
        long baseCurrencyId = table == null ? currencyId : table.getLong("basecurrencyid");
        ExtDynamicObject data = new ExtDynamicObject();
        data.put("baseCurrencyId", baseCurrencyId);
        data.put("exRateTableId", table == null ? 0L : table.getLong("id"));
        data.put("exchangeRate", baseCurrencyId == currencyId ? BigDecimal.ONE : ProductHelper.getExchangeRate(saleOrgId, currencyId, date));
        return data;
    }

    /**
     * Saves the order with one line per item price (in order, the freight line last), the money
     * details under the line whose source row has the same id, and the receive-pay rows. The order's
     * number is its bill number. Answers the new order id.
     */
    public static OperationResult CreateOrder(DynamicObject orders, List<ExtDynamicObject> itemPrices,
            List<ExtDynamicObject> receivePays, List<ExtDynamicObject> productAmounts) {
        BigDecimal exchangeRate = orders.getBigDecimal("exchangeRate");
        orders.set("number", orders.getString("billno"));
        DynamicObjectCollection lines = orders.getDynamicObjectCollection(ORDER_ENTRY);
        for (ExtDynamicObject price : itemPrices) {
            DynamicObject line = lines.addNew();
            BigDecimal qty = price.getBigDecimal("qty");
            BigDecimal amount = price.getBigDecimal("price");
            BigDecimal allAmount = price.getBigDecimal("taxPriceTatol");
            BigDecimal taxAmount = price.getBigDecimal("entryTaxAmount").multiply(qty);
            DynamicObject item = QueryServiceHelper.queryOne(ITEM, "taxrate", new QFilter("id", "=", price.getLong("itemId")).toArray());
            line.set("itemid", price.getLong("itemId"));
            line.set("auxpropid", price.getLong("auxpropId"));
            line.set("spuid", price.getLong("spuid"));
            line.set("modelnumname", price.getString("modelnumname"));
            line.set("qty", qty);
            line.set("taxprice", price.getBigDecimal("taxPrice"));
            line.set("actunitprice", price.getBigDecimal("actUnitPrice"));
            line.set("pricediscount", price.getBigDecimal("priceDiscount"));
            line.set("acttaxprice", price.getBigDecimal("actTaxPrice"));
            line.set("productamount", price.getBigDecimal("productAmount"));
            line.set("taxrate", item == null ? BigDecimal.ZERO : item.getBigDecimal("taxrate"));
            line.set("price", price.getBigDecimal("unitPrice"));
            line.set("amount", amount);
            line.set("discount", price.getBigDecimal("discountPrice"));
            line.set("taxpricetatol", allAmount);
            line.set("entrytaxamount", taxAmount);
            line.set("amount_lc", amount.multiply(exchangeRate));
            line.set("taxamount_lc", taxAmount.multiply(exchangeRate));
            line.set("allamount_lc", allAmount.multiply(exchangeRate));
            line.set("shipamount", price.getBigDecimal("shipamount"));
            line.set("scoreamount", price.getBigDecimal("scoreamount"));
            line.set("couponamount", price.getBigDecimal("couponamount"));
            line.set("unitid", price.getLong("unitId"));
            line.set("baseunitid", price.getLong("baseUnitId"));
            line.set("baseunitqty", price.getBigDecimal("baseUnitQty"));
            line.set("assistunit", price.getLong("assistUnit"));
            line.set("assistqty", price.getBigDecimal("assistQty"));
            line.set("material", price.getLong("materialid"));
            line.set("shipments", price.getLong("shipments"));
            line.set("sostockid", price.getLong("sostockId"));
            line.set("shipmentssupplier", price.getLong("shipmentsSupplier"));
            line.set("isshipping", "1".equals(price.getString("isShipping")));
            line.set("rowclosestatus", price.getString("rowclosestatus"));
        }
        for (ExtDynamicObject productAmount : productAmounts) {
            for (int i = 0; i < itemPrices.size(); i++) {
                if (ObjectUtil.toLong(itemPrices.get(i).get("id")) == ObjectUtil.toLong(productAmount.get("id"))) {
                    DynamicObject detail = lines.get(i).getDynamicObjectCollection(MONEY_DETAIL).addNew();
                    detail.set("moneytype", productAmount.getString("moneytype"));
                    detail.set("itemdetailamount", productAmount.getBigDecimal("itemdetailamount"));
                    detail.set("itemdetailnote", productAmount.getString("itemdetailnote"));
                    break;
                }
            }
        }
        for (ExtDynamicObject receivePay : receivePays) {
            DynamicObject row = orders.getDynamicObjectCollection(RECEIVE_PAY).addNew();
            row.set("paymentmethod", receivePay.getString("paymentmethod"));
            row.set("settlecurrid", receivePay.getLong("settlecurrid"));
            row.set("recamount", receivePay.getBigDecimal("recamount"));
            row.set("collectiontime", receivePay.getDate("collectiontime"));
        }
        SaveServiceHelper.save(new DynamicObject[]{orders});
        return success("订单提交成功", orders.getPkValue());
    }

    /** The 2-digit serial of a new bill of the entity within the second time (yyyyMMddHHmmss): "01" for its first. */
    public static String billNoSerial(String entity, String time) {
        return String.format("%02d", QueryServiceHelper.query(entity, "id", new QFilter("billno", "like", time + "%").toArray()).size() + 1);
    }

    /** Saves the invoice application of an order. */
    public static OperationResult CreateOrderInvoice(DynamicObject orderInvoice) {
        SaveServiceHelper.save(new DynamicObject[]{orderInvoice});
        return success("发票申请已提交", orderInvoice.getPkValue());
    }

    private static OperationResult success(String message, Object id) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        result.setMessage(message);
        result.getSuccessPkIds().add(id);
        return result;
    }

    /** First price for the first step of a measure, then the step price for each further step begun. */
    private static BigDecimal shipAmount(DynamicObject cityFreight, BigDecimal weight, BigDecimal volume) {
        BigDecimal amount = BigDecimal.ZERO;
        if (cityFreight != null) {
            amount = charge(weight, cityFreight, "weight").add(charge(volume, cityFreight, "volume"));
        }
        return amount.setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal charge(BigDecimal total, DynamicObject rules, String measure) {
        if (total.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal amount = rules.getBigDecimal("first" + measure + "price");
        BigDecimal over = total.subtract(rules.getBigDecimal("first" + measure));
        BigDecimal step = rules.getBigDecimal("add" + measure);
        if (over.signum() > 0 && step.signum() > 0) {
            amount = amount.add(over.divide(step, 0, RoundingMode.CEILING).multiply(rules.getBigDecimal("add" + measure + "price")));
        }
        return amount;
    }

    /** An item on sale in the channel as a checkout row, priced by its sale content; null when not on sale. */
    private static JSONObject itemDetail(long channelId, long itemId, long auxpropId, long spuId, BigDecimal qty, long id) {
        DynamicObject item = QueryServiceHelper.queryOne(ITEM, ITEM_FIELDS, new QFilter("id", "=", itemId).toArray());
        QFilter filter = new QFilter("channelid", "=", channelId);
        filter.and(new QFilter("itemid", "=", itemId));
        DynamicObject sale = null;
        for (DynamicObject row : QueryServiceHelper.query(SALE_CONTENT, "itemname,thumbnail,memberprice,spuid.id spuid,auxptyid",
                filter.toArray(), "id")) {
            if (sale == null || row.getLong("auxptyid") == auxpropId) {
                sale = row;
            }
        }
        if (item == null || sale == null) {
            return null;
        }
        JSONObject detail = itemRow(item, id, auxpropId, spuId, qty, sale.getBigDecimal("memberprice"));
        detail.put("itemname", sale.getString("itemname"));
        detail.put("thumbnail", sale.getString("thumbnail"));
        detail.put("pspuid", sale.getLong("spuid"));
        return detail;
    }

    /** The keys checkout reads from an item row. */
    private static JSONObject itemRow(DynamicObject item, long id, long auxpropId, long spuId, BigDecimal qty, BigDecimal price) {
        JSONObject row = new JSONObject();
        row.put("id", id);
        row.put("itemid", item.getLong("id"));
        row.put("itemname", item.getString("name"));
        row.put("thumbnail", item.getString("thumbnail"));
        row.put("auxptyid", auxpropId);
        row.put("spuid", spuId);
        row.put("modelnumname", modelNumName(spuId, auxpropId));
        row.put("qty", qty);
        row.put("memberprice", price);
        row.put("grossweight", item.getBigDecimal("grossweight"));
        row.put("volume", item.getBigDecimal("volume"));
        row.put("taxrate", item.getBigDecimal("taxrate"));
        row.put("saleunit", item.getString("saleunit"));
        row.put("baseunit", item.getString("baseunit"));
        row.put("baseunitqty", qty);
        row.put("assistunit", item.getString("assistunit"));
        row.put("assistqty", BigDecimal.ZERO);
        row.put("materialid", item.getLong("material"));
        return row;
    }

    /** The spec name of a row: its spu spec-map row's, else its auxiliary property's; "" without either. */
    private static String modelNumName(long spuId, long auxpropId) {
        DynamicObject spec = spuId <= 0 ? null : QueryServiceHelper.queryOne("ocdbd_spu", "entryentity_specmap.spumapname spumapname",
                new QFilter("entryentity_specmap.id", "=", spuId).toArray());
        if (spec != null) {
            return ObjectUtil.toString(spec.getString("spumapname"));
        }
        DynamicObject auxpty = auxpropId <= 0 ? null : QueryServiceHelper.queryOne("ocdbd_itemauxpty", "name",
                new QFilter("id", "=", auxpropId).toArray());
        return auxpty == null ? "" : ObjectUtil.toString(auxpty.getString("name"));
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
        return QueryServiceHelper.queryOne(SALE_CONTENT, "id", filter.toArray());
    }

    /** Changes one field of a cart line. */
    private static void update(long cartId, String field, Object value) {
        DynamicObject cart = new DynamicObject(EntityMetadataCache.getDataEntityType(CART));
        cart.set("id", cartId);
        cart.set(field, value);
        SaveServiceHelper.update(cart);
    }
}
