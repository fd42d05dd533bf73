package kd.occ.ocolsm.business.member;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.OperationUtil;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocolsm.common.util.ObjectUtil;
import kd.occ.ocolsm.common.util.StringUtil;

/**
 * The member's orders, payments and after-sales bills.
 */
public class OrderHelper {

    private static final String ORDERS = "ocolmm_orders";
    private static final String AFTERSALES = "ocolmm_aftersales";

    /** Header fields held as text codes though callers may set numbers. */
    private static final String[] AS_TEXT_HEADER = {"returnreason", "returntype", "itemreturntype"};

    /** Entry fields by kind: t text, l long, i int, d decimal, a date. */
    private static final String[][] AS_PRODUCT_FIELDS = {
        {"l", "itemid", "assistunitid", "baseunitid", "unitid", "materialid", "skuid", "detailstockorgid", "sostockid",
            "srcbillid", "srcbillentryid", "mainbillid", "mainbillentryid"},
        {"d", "qty", "assistqty", "baseqty", "taxprice", "realprice", "discountrate", "actualunitprice", "itemamount",
            "unitprice", "discountamount", "amountandtax", "amount", "taxamount", "taxrate", "lcamount", "lctaxamount", "lcallamount"},
        {"i", "srcbillentryseq", "mainbillentryseq"},
        {"t", "srcbillentity", "srcbillnumber", "mainbillentity", "mainbillnumber"}};
    private static final String[][] AS_REFUND_FIELDS = {
        {"t", "collectiontype", "detailcomment"},
        {"l", "collectioncurrencyid"},
        {"d", "refundamount", "adjustamount", "realrefundamount"}};
    private static final String[][] AS_LOG_FIELDS = {
        {"t", "operatorrule", "operator", "opdesc", "opcomment", "flag"},
        {"a", "opcreatetime"}};

    /** Receive-pay method of a payment made online through the pay gateway (8 is points). */
    private static final String ONLINE_PAYMENT = "1";

    /** The member's order header with its pay type and shipping names; null when not the member's. */
    public static DynamicObject getOrder(long memberId, long orderId) {
        return QueryServiceHelper.queryOne(ORDERS, "id,billno,createtime,orderstatus,receivecontact,receivemobile,fulladdress,"
                + "paytype.name paytypename,shippingtype.name shippingname,note,itemtotalamount,shipamount,apamount,"
                + "needpayamount,paidamount,billsettlecurrid", memberOrder(memberId, orderId));
    }

    /** One row per order line, in line order; isFilterShipping leaves the freight line out. */
    public static DynamicObjectCollection getOrderItem(long memberId, long orderId, boolean isFilterShipping) {
        QFilter[] filters = memberOrder(memberId, orderId);
        if (isFilterShipping) {
            filters[0].and(new QFilter("ocolmm_ordersentry.isshipping", "=", Boolean.FALSE));
        }
        StringBuilder select = new StringBuilder("id orderid,billno");
        for (String field : ("id orderproductid,seq mainbillentryseq,spuid,itemid,itemid.name itemname,itemid.number itemnumber,"
                + "itemid.thumbnail thumbnail,modelnumname,isshipping,auxpropid,material,unitid,qty,assistunit,assistqty,baseunitid,"
                + "baseunitqty,taxprice,actunitprice,pricediscount,acttaxprice,productamount,taxrate,price,discount,taxpricetatol,"
                + "amount,entrytaxamount,amount_lc,taxamount_lc,allamount_lc,detailstockorgid,sostockid").split(",")) {
            String[] parts = field.split(" ");
            select.append(",ocolmm_ordersentry.").append(parts[0]).append(' ').append(parts[parts.length - 1]);
        }
        return QueryServiceHelper.query(ORDERS, select.toString(), filters, "ocolmm_ordersentry.seq asc");
    }

    private static QFilter[] memberOrder(long memberId, long orderId) {
        QFilter filter = new QFilter("id", "=", orderId);
        filter.and(new QFilter("memberid", "=", memberId));
        return filter.toArray();
    }

    /** The number of order headers the filter matches (not their lines). */
    public static int getOrdersCount(QFilter filter) {
        return QueryServiceHelper.query(ORDERS, "id", filter.toArray()).size();
    }

    /**
     * Fills the after-sales bill: a bill number when it has none, one product line per product,
     * one refund line per refund and one log line per log, each value converted to its field's type
     * (callers pass amounts and ids as text or numbers alike). Returns the same bill.
     */
    public static DynamicObject getAfterSalesData(DynamicObject afterSales, List<ExtDynamicObject> products,
            List<ExtDynamicObject> refunds, List<ExtDynamicObject> oplogs) {
        if (!StringUtil.isNotEmpty(afterSales.getString("billno"))) {
            afterSales.set("billno", newAfterSalesNo());
        }
        for (String field : AS_TEXT_HEADER) {
            afterSales.set(field, ObjectUtil.toString(afterSales.get(field)));
        }
        afterSales.set("billtype", ObjectUtil.toInt(afterSales.get("billtype")));
        addRows(afterSales.getDynamicObjectCollection("ocolmm_asentry"), products, AS_PRODUCT_FIELDS);
        addRows(afterSales.getDynamicObjectCollection("ocolmm_asrefundentry"), refunds, AS_REFUND_FIELDS);
        addRows(afterSales.getDynamicObjectCollection("ocolmm_aslogentry"), oplogs, AS_LOG_FIELDS);
        return afterSales;
    }

    private static void addRows(DynamicObjectCollection entry, List<ExtDynamicObject> sources, String[][] fields) {
        for (ExtDynamicObject source : sources) {
            DynamicObject row = entry.addNew();
            for (String[] kind : fields) {
                for (int i = 1; i < kind.length; i++) {
                    Object value = source.get(kind[i]);
                    switch (kind[0]) {
                        case "l":
                            row.set(kind[i], ObjectUtil.toLong(value));
                            break;
                        case "i":
                            row.set(kind[i], ObjectUtil.toInt(value));
                            break;
                        case "d":
                            row.set(kind[i], ObjectUtil.toBigDecimal(value));
                            break;
                        case "t":
                            row.set(kind[i], ObjectUtil.toString(value));
                            break;
                        default:
                            row.set(kind[i], value);
                    }
                }
            }
        }
    }

    /** A numeric bill number: the time to the second and a 3-digit serial not yet used that second. */
    private static String newAfterSalesNo() {
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        int serial = 1;
        String billno = time + String.format("%03d", serial);
        while (QueryServiceHelper.exists(AFTERSALES, new QFilter("billno", "=", billno).toArray())) {
            billno = time + String.format("%03d", ++serial);
        }
        return billno;
    }

    /** The member's order with its amounts (apamount, paidamount, needpayamount); null when not the member's. */
    public static DynamicObject getOrderPayInfo(long memberId, long orderId) {
        return QueryServiceHelper.queryOne(ORDERS, "id,billno,orderstatus,apamount,paidamount,needpayamount",
                memberOrder(memberId, orderId));
    }

    /**
     * A paid trade (trade_state SUCCESS; attach = order id, total_fee in fen) marks its unpaid order paid: paid
     * amount raised by the trade's amount, amount due 0, order and payment status 3, one receive-pay row. An
     * order that is no longer unpaid is left as it is, so a second notify changes nothing.
     */
    public static void orderPaynotify(JSONObject queryResponse) {
        if (!"SUCCESS".equals(queryResponse.getString("trade_state"))) {
            return;
        }
        DynamicObject order = BusinessDataServiceHelper.loadSingle(queryResponse.getLongValue("attach"), ORDERS);
        if (order == null || order.getInt("orderstatus") >= 3) {
            return;
        }
        BigDecimal amount = BigDecimal.valueOf(queryResponse.getLongValue("total_fee"), 2);
        order.set("paidamount", order.getBigDecimal("paidamount").add(amount));
        order.set("needpayamount", BigDecimal.ZERO);
        order.set("orderstatus", "3");
        order.set("paymentstatus", "3");
        DynamicObject receivePay = order.getDynamicObjectCollection("ocolmm_receivepay").addNew();
        receivePay.set("paymentmethod", ONLINE_PAYMENT);
        receivePay.set("settlecurrid", order.get("billsettlecurrid"));
        receivePay.set("recamount", amount);
        receivePay.set("collectiontime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{order});
    }

    /**
     * The member's uncancelled after-sales bills of received orders (status 6, 7, 8, neither closed
     * nor cancelled), one row per line, newest bill first. serversStatus "2" keeps the finished
     * bills (G); searchinput matches the bill number. page (1-based) and pageSize count bills.
     */
    public static DynamicObjectCollection getAfterSales(long memberId, String searchinput, String serversStatus,
            String page, String pageSize) {
        QFilter filter = new QFilter("ocolmm_aftersales.orderid.memberid", "=", memberId);
        if ("2".equals(serversStatus)) {
            filter.and(new QFilter("billstatus", "=", "G"));
        }
        filter.and(new QFilter("cancelstatus", "=", "A"));
        filter.and(new QFilter("ocolmm_aftersales.orderid.orderstatus", "in", Arrays.asList("6", "7", "8")));
        filter.and(new QFilter("ocolmm_aftersales.orderid.closestatus", "=", "A"));
        filter.and(new QFilter("ocolmm_aftersales.orderid.cancelstatus", "=", "A"));
        if (StringUtil.isNotEmpty(searchinput)) {
            filter.and(new QFilter("billno", "like", "%" + searchinput + "%"));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(AFTERSALES, "id aftersalesid,billno aftersalesno,billtype,billstatus,"
                + "ocolmm_aftersales.orderid.number orderno,ocolmm_asentry.srcbillentryid opid,ocolmm_asentry.qty qty,"
                + "ocolmm_asentry.itemid itemid,ocolmm_asentry.itemid.number itemnumber,ocolmm_asentry.itemid.name itemname,"
                + "ocolmm_asentry.itemid.thumbnail itemimg", filter.toArray(), "id desc");
        int size = Integer.parseInt(pageSize);
        int first = (Integer.parseInt(page) - 1) * size;
        List<Long> billIds = new ArrayList<>();
        DynamicObjectCollection pageRows = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            long billId = row.getLong("aftersalesid");
            if (!billIds.contains(billId)) {
                billIds.add(billId);
            }
            int index = billIds.indexOf(billId);
            if (index >= first && index < first + size) {
                pageRows.add(row);
            }
        }
        return pageRows;
    }

    /** One row per line of the member's after-sales bill, the header repeated; empty when not the member's. */
    public static DynamicObjectCollection getAfterSalesDetail(long memberId, long afterSalesId) {
        return QueryServiceHelper.query(AFTERSALES, "id,billno,billstatus,billtype,createtime,returnreason,comment,"
                + "customerreceivermember,customerreceiverphone,customerreceiveraddress,ocolmm_asentry.srcbillentryid opid,"
                + "ocolmm_asentry.itemid.name itemname,ocolmm_asentry.itemid.thumbnail itemimg,"
                + "ocolmm_asentry.itemid.number itemnumber,ocolmm_asentry.actualunitprice actualunitprice,ocolmm_asentry.qty qty",
                memberAfterSales(memberId, afterSalesId), "ocolmm_asentry.seq asc");
    }

    /** Saves the bill getAfterSalesData builds (with its bill number). */
    public static OperationResult CreateAfterSales(DynamicObject afterSales, List<ExtDynamicObject> products,
            List<ExtDynamicObject> refunds, List<ExtDynamicObject> oplogs) {
        return OperationUtil.invokeOperation(getAfterSalesData(afterSales, products, refunds, oplogs), "save");
    }

    /** Cancels the member's bill while it is applied (A or B): "" on success, else the reason. */
    public static String cancelAfterSales(long memberId, long afterSalesId) {
        DynamicObject bill = QueryServiceHelper.queryOne(AFTERSALES, "id,billstatus,cancelstatus", memberAfterSales(memberId, afterSalesId));
        if (bill == null) {
            return "售后单不存在";
        }
        if (!"A".equals(bill.getString("cancelstatus"))) {
            return "售后单已取消，不能重复取消";
        }
        String status = bill.getString("billstatus");
        if (!"A".equals(status) && !"B".equals(status)) {
            return "售后单已受理，不能取消";
        }
        DynamicObject update = new DynamicObject(EntityMetadataCache.getDataEntityType(AFTERSALES));
        update.set("id", afterSalesId);
        update.set("cancelstatus", "B");
        SaveServiceHelper.update(update);
        return "";
    }

    /** The enabled logistics companies: id, name. */
    public static DynamicObjectCollection getLogisticComp() {
        return QueryServiceHelper.query("ocolmm_logisticscomp", "id,name", new QFilter("enable", "=", true).toArray(), "number asc");
    }

    /**
     * Records how the member ships the goods of a bill waiting for them (C) back: company, tracking
     * number and remark; the bill moves on to D. "" on success, else the reason.
     */
    public static String itemReturn(long memberId, long afterSalesId, int itemReturnType, long logisticsCompanyId,
            String retLogisticsNo, String returnRemark) {
        DynamicObject bill = QueryServiceHelper.queryOne(AFTERSALES, "id,billstatus,cancelstatus", memberAfterSales(memberId, afterSalesId));
        if (bill == null) {
            return "售后单不存在";
        }
        if (!"C".equals(bill.getString("billstatus")) || !"A".equals(bill.getString("cancelstatus"))) {
            return "售后单不是待退货状态，不能寄回商品";
        }
        DynamicObject update = new DynamicObject(EntityMetadataCache.getDataEntityType(AFTERSALES));
        update.set("id", afterSalesId);
        update.set("retlogisticscompany", logisticsCompanyId);
        update.set("retlogisticsno", retLogisticsNo);
        update.set("returnremark", returnRemark);
        update.set("billstatus", "D");
        SaveServiceHelper.update(update);
        return "";
    }

    private static QFilter[] memberAfterSales(long memberId, long afterSalesId) {
        QFilter filter = new QFilter("id", "=", afterSalesId);
        filter.and(new QFilter("ocolmm_aftersales.orderid.memberid", "=", memberId));
        return filter.toArray();
    }
}
