/*
 * Drives a mobile order-detail page for the current member. On load it fetches the order, fills
 * the header, item rows, invoice label and money totals, and shows or hides buttons and amounts by
 * order status. Clicks open invoice or product pages, start payment, or cancel the order.
 * Cancelling either changes the status directly or saves an after-sales bill, which may then be
 * audited and converted into a refund bill. Payment writes payConfigId, payModeId, orderId and
 * payResponse to the page cache, and onPayBack reads them back, so getPayData must run before the
 * pay callback arrives.
 */
package kd.occ.ocolsm.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.payhelper.WxPayTradeHelper;
import kd.occ.ocbase.common.pay.config.TradeStatus;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserByIdDTO;
import kd.occ.ocbase.common.util.OperationUtil;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.CountTimeoutEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.PayBackEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocolmm.business.botp.AftersalesToRefundbill;
import kd.occ.ocolsm.business.config.ConfigHelper;
import kd.occ.ocolsm.business.member.MemberHelper;
import kd.occ.ocolsm.business.member.OrderHelper;
import kd.occ.ocolsm.business.pay.PayHelper;
import kd.occ.ocolsm.common.constant.PayModeEnum;
import kd.occ.ocolsm.common.util.BigDecimalUtil;
import kd.occ.ocolsm.common.util.DateUtil;
import kd.occ.ocolsm.common.util.ObjectUtil;
import kd.occ.ocolsm.common.util.OrderUtil;
import kd.occ.ocolsm.common.util.StringUtil;

/**
 * Page plugin whose handlers all cast the inherited view to ExtBillView and the bill data to
 * BillFormData to read context and write display fields.
 */
public class OrderDetailMobPlugin extends ExtBillViewPlugin {
    /**
     * Shared logger for payment tracing in getPayData and onPayBack.
     */
    private static Log logger = LogFactory.getLog(OrderDetailMobPlugin.class);
    /**
     * Channel configuration read once when the plugin is built; it supplies the currency sign for
     * every formatted amount, the channel id for payment and after-sales bills, and the sale org
     * for after-sales bills.
     */
    private DynamicObject channelCache = ConfigHelper.getChannelCache();
    /**
     * Key of the item entry on the page; afterDataLoad adds rows under it and the item click
     * handler reads the clicked row back from it.
     */
    private final static String itementrys = "goodslist";

    /**
     * Fills the whole page from the order whose id comes from the page's custom parameter "id",
     * plus queries for items, invoices and money details; it ends by toggling buttons and amounts
     * by order status.
     */
    @Override
    public void afterDataLoad(LoadDataEvent event) {
        // Member id and order id are both passed to the order and item lookups below.
        long memberId = ((ExtBillView)view).getExtCtx().getMemberId();
        long id = ((ExtBillView)view).getExtCtx().getForm().getCustomParam().getLong("id");
        // 1、加载订单基本数据
        DynamicObject orderDetail = OrderHelper.getOrder(memberId, id);
        // With no order found, the page shows a message and swaps the content panel for the empty
        // panel, then stops before any field is filled.
        if (orderDetail == null) {
            ((ExtBillView)view).showMessage("订单不存在");
            ((ExtBillView)view).hide("isnotempty", true);
            ((ExtBillView)view).hide("isempty", false);
            return;
        }
        // 设置倒计时
        Date createTime = orderDetail.getDate("createTime");
        // The order status is read once and drives the countdown here and the button visibility at
        // the end of this method.
        long orderStatus = orderDetail.getLong("orderStatus");
        ((BillFormData)getBillData()).updateValue("orderstatus",
                OrderUtil.getOrderStatusInfo(1L, orderStatus));
        // The payment countdown applies only to statuses below 2, and only when the store's mall
        // settings turn on auto-cancel.
        if (orderStatus < 2L) {
            String storeNumber = ((ExtBillView)view).getExtCtx().getForm().getString("store");
            DynamicObject mallInfo = ConfigHelper.getMallInfo(storeNumber);
            boolean isAutoCancle = mallInfo.getBoolean("autocancle");
            // The configured span is multiplied by 60 and added as seconds, so it is treated as
            // minutes; for example 30 gives 1800 seconds.
            long cancleTimespan = mallInfo.getLong("cancletimespan") * 60;
            if (isAutoCancle) {
                Calendar deadline = Calendar.getInstance();
                deadline.setTime(createTime);
                // The seconds are cast to int for Calendar.add; with a 30-minute span and an order
                // created at 10:00, the deadline is 10:30.
                deadline.add(Calendar.SECOND, (int)cancleTimespan);
                // The countdown starts only while the deadline is still ahead; at 10:12:30 the
                // remaining time is (10:30 - 10:12:30) / 1000 ms = 1050 seconds. Past deadlines
                // leave the countdown controls as they are.
                if (deadline.getTime().compareTo(new Date()) > 0) {
                    long remainSecond = (deadline.getTime().getTime() - new Date().getTime()) / 1000;
                    ((ExtBillView)view).startCountDown("countdown", remainSecond);
                    ((ExtBillView)view).hide("paycountdown", false);
                    ((ExtBillView)view).hide("countdown", false);
                }
            }
        }
        // 2、获取收货人信息
        ((BillFormData)getBillData()).updateValue("receivecontact", orderDetail.getString("receiveContact"));
        ((BillFormData)getBillData()).updateValue("receivemobile", orderDetail.getString("receiveMobile"));
        ((BillFormData)getBillData()).updateValue("fulladdress", orderDetail.getString("fullAddress"));
        // 3、查询订单明细
        boolean isFilterShipping = true;
        // Passing true asks OrderHelper to leave out the shipping line, so only goods become rows
        // here; caneclOrders passes false.
        DynamicObjectCollection colOrderItem = OrderHelper.getOrderItem(memberId, id, isFilterShipping);//过滤运费
        int count = colOrderItem.size();
        for (int i = 0; i < count; i++) {
            DynamicObject item = colOrderItem.get(i);
            DynamicObject dataObject = ((BillFormData)getBillData()).createNewEntryDynamicObject(itementrys);
            // "0" is the parent id sent to the product page when the item has no spu id or no
            // parent spu record matches.
            String pspuid = "0";
            long spuid = item.getLong("spuid");
            if (spuid > 0) {
                // The spu id stored on the item is matched against a spec-map entry id, and the
                // query returns the id of the spu that owns that entry as pspuid.
                QFilter filter = new QFilter("entryentity_specmap.id", "=", spuid);
                DynamicObject pspuData =
                    QueryServiceHelper.queryOne("ocdbd_spu", "id pspuid,entryentity_specmap.id spuid,", filter.toArray());
                if (pspuData != null) {
                    pspuid = pspuData.getString("pspuid");
                }
            }
            dataObject.set("pspuid", pspuid);
            dataObject.set("itemid", item.getLong("itemid"));
            // The display name joins the item name and the model name with no separator.
            dataObject.set("itemname", item.getString("itemname") + item.getString("modelnumname"));
            dataObject.set("itemnumber", item.getString("itemnumber"));
            // The stored thumbnail is a relative path, so the file server URL is put in front of
            // it.
            dataObject.set("thumbnail", PictureUtil.getFileServerUrl() + item.getString("thumbnail"));
            dataObject.set("multiply", "×");
            // The quantity is shown at scale 0, as a whole number.
            dataObject.set("qty", BigDecimalUtil.setScale(item.getBigDecimal("qty"), 0));
            // The unit price is formatted to 2 decimals with the channel currency sign, as are the
            // totals further down.
            dataObject.set("actunitprice", StringUtil.setSign(item.getBigDecimal("actunitprice"), 2, channelCache.getString("channelid.currency.sign")));
            ((BillFormData)getBillData()).addEntryRow(itementrys, dataObject);
        }
        ((BillFormData)getBillData()).updateValue("billno", orderDetail.getString("billno"));
        ((BillFormData)getBillData()).updateValue("createtime", DateUtil.toFormatString(orderDetail.getDate("createTime")));
        ((BillFormData)getBillData()).updateValue("paytypename", orderDetail.getString("payTypeName"));
        ((BillFormData)getBillData()).updateValue("shippingname", orderDetail.getString("shippingName"));
        // 赠送积分
        ((BillFormData)getBillData()).updateValue("givenscore", "0");
        // A one-element list is built because getOrderInvoices takes a list of order ids.
        ArrayList<Long> ids = new ArrayList<Long>() {
            {
                add(id);
            }
        };
        // 发票信息
        DynamicObjectCollection colOrderInvoice = MemberHelper.getOrderInvoices(ids, memberId);
        // These defaults are kept only when the invoice query returns nothing.
        String invoiceStatusInfo = "";
        long ordersInvoiceId = 0;
        // A null or empty result means the order has no invoice. The label offers to add one and
        // the id stays 0, so a click opens the add page.
        if (colOrderInvoice == null || colOrderInvoice.isEmpty()) {
            invoiceStatusInfo = "补开发票";
        } else if (colOrderInvoice.size() == 1) {
            invoiceStatusInfo = "查看发票";
            // With exactly one invoice, its id is stored so a later click opens that invoice for
            // editing.
            ordersInvoiceId = colOrderInvoice.get(0).getLong("id");
        } else if (colOrderInvoice.size() > 1) {
            invoiceStatusInfo = "查看发票";
            // Several invoices are ranked, and the first one after sorting is the one opened. The
            // order is cancelStatus ascending (as text), then openInvoiceType descending, then
            // invoiceStatus ascending, then id ascending. For example, two rows with the same
            // cancelStatus and open types 1 and 2 put the type-2 row first.
            Collections.sort(colOrderInvoice, new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject s1, DynamicObject s2) {
                    int s = s1.getString("cancelStatus").compareTo(s2.getString("cancelStatus"));
                    if (s == 0) {
                        // The operands are swapped here, so a larger openInvoiceType sorts
                        // earlier.
                        s = s2.getInt("openInvoiceType") - s1.getInt("openInvoiceType");
                        if (s == 0) {
                            s = s1.getInt("invoiceStatus") - s2.getInt("invoiceStatus");
                            if (s == 0) {
                                // Id is the final tiebreaker, so invoices with equal fields still
                                // sort in a fixed order.
                                return Long.compare(s1.getLong("id"), s2.getLong("id"));
                            }
                        }
                    }
                    return s;
                }
            });
            // The chosen id goes to the hidden ordersinvoiceid field that onClick reads.
            ordersInvoiceId = colOrderInvoice.get(0).getLong("id");
        }
        ((BillFormData)getBillData()).updateValue("invoicestatusinfo", invoiceStatusInfo);
        ((BillFormData)getBillData()).updateValue("ordersinvoiceid", ordersInvoiceId);
        ((BillFormData)getBillData()).updateValue("note", orderDetail.getString("note"));
        // 查询优惠明细
        QFilter filter = new QFilter("memberId", "=", memberId);
        filter.and(new QFilter("id", "=", id));
        // The money-detail query returns one row per money-detail entry under the order's lines,
        // giving its type and amount.
        String queryFields = "ocolmm_ordersentry.ocolmm_oemoneydetail.moneytype,";
        queryFields += "ocolmm_ordersentry.ocolmm_oemoneydetail.itemdetailamount";
        DynamicObjectCollection colMoneyDetail =
            QueryServiceHelper.query("ocolmm_orders", queryFields, filter.toArray());
        // Rows are grouped by money type, and the map keys are Long values taken from getLong.
        Map<Long, List<DynamicObject>> mapMoneyDetail = colMoneyDetail.stream().collect(Collectors.groupingBy(r -> r.getLong("ocolmm_ordersentry.ocolmm_oemoneydetail.moneytype")));
        // 积分	2	scoreAmount
        // 优惠券	3	couponAmount
        // 促销	4	discountAmount
        BigDecimal scoreAmount = BigDecimal.ZERO;
        BigDecimal couponAmount = BigDecimal.ZERO;
        BigDecimal discountAmount = BigDecimal.ZERO;
        // 积分	2	scoreAmount
        long amountType = 2;
        // A type with no rows returns null from the map, and its total stays zero.
        if (mapMoneyDetail.get(amountType) != null) {
            // The amounts of one type are added up; for example, coupon rows of -5 and -2 total
            // -7, and the display below turns this into "-" plus the sign and 7.00.
            scoreAmount = mapMoneyDetail.get(amountType).stream()
                .map(p -> p.getBigDecimal("ocolmm_ordersentry.ocolmm_oemoneydetail.itemdetailamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        // 优惠券	3	couponAmount
        amountType = 3;
        if (mapMoneyDetail.get(amountType) != null) {
            couponAmount = mapMoneyDetail.get(amountType).stream()
                .map(p -> p.getBigDecimal("ocolmm_ordersentry.ocolmm_oemoneydetail.itemdetailamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        // 促销	4	discountAmount
        amountType = 4;
        if (mapMoneyDetail.get(amountType) != null) {
            discountAmount = mapMoneyDetail.get(amountType).stream()
                .map(p -> p.getBigDecimal("ocolmm_ordersentry.ocolmm_oemoneydetail.itemdetailamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        // Discount, coupon and score lines are hidden when their total is exactly zero, whatever
        // the scale.
        if (discountAmount.compareTo(BigDecimal.ZERO) == 0) {
            ((ExtBillView)view).hide("discountamount", true);
        }
        if (couponAmount.compareTo(BigDecimal.ZERO) == 0) {
            ((ExtBillView)view).hide("couponamount", true);
        }
        if (scoreAmount.compareTo(BigDecimal.ZERO) == 0) {
            ((ExtBillView)view).hide("scoreamount", true);
        }
        // 底部显示
        // 商品总额
        ((BillFormData)getBillData()).updateValue("itemtotalamount",
            StringUtil.setSign(orderDetail.getBigDecimal("itemTotalAmount"), 2, channelCache.getString("channelid.currency.sign")));
        // 运费
        ((BillFormData)getBillData()).updateValue("shipamount", "+" + StringUtil.setSign(orderDetail.getBigDecimal("shipAmount"), 2, channelCache.getString("channelid.currency.sign")));
        // 促销优惠
        ((BillFormData)getBillData()).updateValue("discountamount", "-" + StringUtil.setSign(discountAmount.abs(), 2,channelCache.getString("channelid.currency.sign")));
        // 优惠券
        ((BillFormData)getBillData()).updateValue("couponamount", "-" + StringUtil.setSign(couponAmount.abs(), 2, channelCache.getString("channelid.currency.sign")));

        // 积分
        ((BillFormData)getBillData()).updateValue("scoreamount", "-" + StringUtil.setSign(scoreAmount.abs(), 2, channelCache.getString("channelid.currency.sign")));
        // 实付款
        ((BillFormData)getBillData()).updateValue("apamount", StringUtil.setSign(orderDetail.getBigDecimal("apAmount"), 2,channelCache.getString("channelid.currency.sign")));
        // 订单应付
        ((BillFormData)getBillData()).updateValue("needpayamount", StringUtil.setSign(orderDetail.getBigDecimal("needpayamount"), 2,channelCache.getString("channelid.currency.sign")));
        // 已付
        ((BillFormData)getBillData()).updateValue("paidamount", StringUtil.setSign(orderDetail.getBigDecimal("paidamount"), 2, channelCache.getString("channelid.currency.sign")));
        // 按订单状态显示按钮与金额
        if (orderStatus < 3L) {
            ((ExtBillView)view).hide("gobuy", false);
            ((ExtBillView)view).hide("needpayamount", false);
        } else if (orderStatus == 3L) {
            ((ExtBillView)view).hide("gobuy", false);
            ((ExtBillView)view).hide("gotopay", true);
            ((ExtBillView)view).hide("needpayamount", true);
            ((ExtBillView)view).hide("paidamount", false);
        } else {
            ((ExtBillView)view).hide("gobuy", true);
            ((ExtBillView)view).hide("needpayamount", true);
            ((ExtBillView)view).hide("paidamount", false);
        }
    }

    /**
     * Called when the page countdown expires; it hides both countdown controls that afterDataLoad
     * showed.
     */
    public void onCountTimeout(CountTimeoutEvent event) {
        // 隐藏倒计时
        ((ExtBillView)view).hide("paycountdown", true);
        ((ExtBillView)view).hide("countdown", true);
    }

    /**
     * Adds nothing to the base load and returns the result from the parent class.
     */
    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        return super.onDataLoad(event);
    }

    /**
     * Routes clicks by control id. After any branch, including unknown ids, the event still goes
     * to the parent handler.
     */
    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "invoicestatusinfo":
                // Reads the invoice id that afterDataLoad stored: a positive id opens that invoice
                // in the edit view, and 0 opens the add view for this order.
                long ordersinvoiceId = ((BillFormData)getBillData()).getLong("ordersinvoiceid");
                long orderId = ((ExtBillView)view).getExtCtx().getForm().getCustomParam().getLong("id");
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                if (ordersinvoiceId > 0) {
                    openParam.addCustomParam("id", String.valueOf(ordersinvoiceId));
                    openParam.setViewId("ocolsm_orderinvoiceedit");
                } else {
                    openParam.addCustomParam("orderid", String.valueOf(orderId));
                    openParam.setViewId("ocolsm_orderinvoiceadd");
                }
                ((ExtBillView)getView()).showView(openParam);
                break;
            case "gotopay":
                // The local orderId declared in the invoice branch is reused here, because switch
                // cases share one scope.
                orderId = ((ExtBillView)view).getExtCtx().getForm().getCustomParam().getLong("id");
                goToPay(orderId);
                break;
            case "gotocancel":
                goToCancel();
                break;
            case "itemimg":
            case "item":
                // The clicked row index comes from the event and is used to read the item row that
                // afterDataLoad built.
                DynamicObject currentRow =
                    ((BillFormData)getBillData()).getEntryRowData(itementrys, event.getCurrentRow());
                openParam = new OpenParam();
                openParam.setViewId("ocolsm_productmobdetail");
                openParam.addCustomParam("itemid", currentRow.getString("itemid"));
                // The parent spu id found at load time, which may be "0", is sent under the key
                // spuid.
                openParam.addCustomParam("spuid", currentRow.getString("pspuid"));
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                ((ExtBillView)view).showView(openParam);
                break;
            default:
                break;
        }
        super.onClick(event);
    }

    // 取消订单======================================================================================
    private void goToCancel() {
        long memberId = ((ExtBillView)view).getExtCtx().getMemberId();
        long orderId = ((ExtBillView)view).getExtCtx().getForm().getCustomParam().getLong("id");
        QFilter filter = new QFilter("id", "=", orderId);
        filter.and(new QFilter("memberId", "=", memberId));
        // The order is loaded with both the order id and member id filters, so an id that belongs
        // to another member finds no order.
        DynamicObject order = BusinessDataServiceHelper.loadSingle("ocolmm_orders",
            "billno,id,orderStatus,org,billsettlecurrid,apamount",filter.toArray());
        if (order == null) {
            ((ExtBillView)view).showMessage("订单不存在");
            return;
        }
        int orderStatus = order.getInt("orderStatus");
        String orderNo = order.getString("billno");
        // The settlement currency is a reference, so its id is read through the ".id" path.
        long billsettlecurrId = order.getLong("billsettlecurrid.id");
        BigDecimal apamount = order.getBigDecimal("apamount");
        // This is a direct status change saved with SaveServiceHelper.update, followed by a page
        // refresh so the load logic runs again with the new status.
        if (orderStatus == 1) {
            order.set("orderStatus", 8);
            SaveServiceHelper.update(order);
            ((ExtBillView)view).showMessage("订单已取消");
            ((ExtBillView)view).refresh();
        } else if (orderStatus >= 2 && orderStatus <= 5) {
            // 检查售后情况，若无售后单，则生成售后单，提交审核，审核中则返回已经提交相关申请
            filter = new QFilter("orderid.id", "=", orderId);
            // An after-sales bill counts as pending when both closestatus and cancelstatus are
            // "A", the same values caneclOrders writes. A second cancel request then finds the
            // first bill and gets the "already cancelling" message.
            filter.and(new QFilter("closestatus", "=", "A"));
            filter.and(new QFilter("cancelstatus", "=", "A"));
            DynamicObjectCollection afterSales =
                QueryServiceHelper.query("ocolmm_aftersales", "orderid.id", filter.toArray());
            if (afterSales.size() == 0) {
                boolean isAudit = true;
                // Statuses 4 and 5 save the after-sales bill without auditing it; statuses 2 and 3
                // also audit it and convert it into a refund bill.
                if (orderStatus == 4 || orderStatus == 5) {
                    isAudit = false;
                }
                caneclOrders(orderNo, billsettlecurrId, apamount, isAudit);
            } else {
                ((ExtBillView)view).showMessage("订单正在取消中，不要重复提交");
            }
        }
    }

    /**
     * Builds an after-sales bill for the whole order from three parts: every order line including
     * shipping, every payment received on the order as a refund line, and one log entry naming the
     * member. It saves the bill, then optionally audits it and converts it into a refund bill. The
     * billsettlecurrId argument is not read in this method.
     */
    protected void caneclOrders(String orderNo, long billsettlecurrId, BigDecimal apamount, boolean isAudit) {
        String errorMsg = "";
        long memberId = ((ExtBillView)view).getExtCtx().getMemberId();
        // 保存售后单
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("ocolmm_aftersales");
        DynamicObject afterSales = new DynamicObject(entityType);
        // 单据状态
        afterSales.set("billstatus", "B");
        // 创建人
        afterSales.set("creator", memberId);
        // 申请组织/退货门店
        afterSales.set("org", channelCache.getLong("channelid.saleorg.id"));
        // 申请渠道
        afterSales.set("channelId", channelCache.getLong("channelid.id"));
        // 售后原因
        afterSales.set("returnreason", "6");
        // 源单订单号
        long orderId = ((ExtBillView)view).getExtCtx().getForm().getCustomParam().getLong("id");
        afterSales.set("orderid", orderId);
        afterSales.set("billtype", 1);
        // 售后类型
        afterSales.set("itemreturntype", "");
        // 组织运营类型
        afterSales.set("orperatetype", 1);
        // Both "A" values mark the bill as open and not cancelled, which goToCancel uses to block
        // duplicate requests.
        afterSales.set("closestatus", "A");
        afterSales.set("comment", "取消已付款订单");
        afterSales.set("createtime", new Date());
        // 取消状态
        afterSales.set("cancelstatus", "A");
        afterSales.set("supplierareaid", 0);
        // 商品退货明细
        List<ExtDynamicObject> listOrderProduct = new ArrayList<ExtDynamicObject>();
        long id = ((ExtBillView)view).getExtCtx().getForm().getCustomParam().getLong("id");
        boolean isFilterShipping = false;
        // Passing false keeps the shipping line, so the return details cover every order line, not
        // just the goods shown on the page.
        DynamicObjectCollection goodsList = OrderHelper.getOrderItem(memberId, id, isFilterShipping);
        for (DynamicObject goods : goodsList) {
            ExtDynamicObject orderProduct = new ExtDynamicObject();
            // 商品编码
            orderProduct.put("itemid", goods.getLong("itemid"));
            orderProduct.put("assistunitid", goods.getLong("assistunit"));
            orderProduct.put("baseunitid", goods.getLong("baseunitid"));
            orderProduct.put("unitid", goods.getLong("unitid"));
            orderProduct.put("materialid", goods.getLong("material"));
            orderProduct.put("skuid", goods.getLong("auxpropid"));
            orderProduct.put("qty", goods.getBigDecimal("qty"));
            orderProduct.put("assistqty", goods.getBigDecimal("assistqty"));
            orderProduct.put("baseqty", goods.getBigDecimal("baseunitqty"));
            // 含税单价
            orderProduct.put("taxprice", goods.getBigDecimal("taxprice"));
            // 实际成交价
            orderProduct.put("realprice", goods.getBigDecimal("actunitprice"));
            // 折扣率
            orderProduct.put("discountrate", goods.getBigDecimal("pricediscount"));
            // 实际成交单价
            orderProduct.put("actualunitprice", goods.getBigDecimal("acttaxprice"));
            // 商品金额
            orderProduct.put("itemamount", goods.getBigDecimal("productamount"));
            // 不含税单价
            orderProduct.put("unitprice", goods.getBigDecimal("price"));
            // 优惠金额
            orderProduct.put("discountamount", goods.getBigDecimal("discount"));
            // 含税金额
            orderProduct.put("amountandtax", goods.getBigDecimal("taxpricetatol"));
            // 不含税金额
            orderProduct.put("amount", goods.getBigDecimal("amount"));
            // 税额
            orderProduct.put("taxamount", goods.getBigDecimal("entrytaxamount"));
            // 税率
            orderProduct.put("taxrate", goods.getBigDecimal("taxrate"));
            // The three local-currency amounts are copied unchanged from the order line.
            orderProduct.put("lcamount", goods.getBigDecimal("amount_lc"));
            orderProduct.put("lctaxamount", goods.getBigDecimal("taxamount_lc"));
            orderProduct.put("lcallamount", goods.getBigDecimal("allamount_lc"));
            // 库存组织
            orderProduct.put("detailstockorgid", goods.getLong("detailstockorgid"));
            // 货源
            orderProduct.put("sostockid", goods.getLong("sostockid"));
            // 源单类型
            orderProduct.put("srcbillentity", "ocolmm_orders");
            // 源单单据id
            orderProduct.put("srcbillid", orderId);
            // 源单单据编号
            orderProduct.put("srcbillnumber", orderNo);
            // 源头订单商品明细id
            orderProduct.put("srcbillentryid", goods.getLong("orderproductid"));
            // 源头订单商品明细序号
            orderProduct.put("srcbillentryseq", goods.getInt("mainbillentryseq"));
            // 主数据类型
            orderProduct.put("mainbillentity", "ocolmm_orders");
            // 主单单据id
            orderProduct.put("mainbillid", orderId);
            // 主单单据编号
            orderProduct.put("mainbillnumber", orderNo);
            // 主单订单商品明细id
            orderProduct.put("mainbillentryid", goods.getLong("orderproductid"));
            // 主单订单商品明细序号
            orderProduct.put("mainbillentryseq", goods.getInt("mainbillentryseq"));
            listOrderProduct.add(orderProduct);
        }
        // 退款明细
        List<ExtDynamicObject> listProductRefund = new ArrayList<ExtDynamicObject>();
        // The query returns one row per receive-pay entry of the order; each becomes a refund line
        // that refunds the full received amount with a zero adjustment.
        QFilter filter = new QFilter("id", "=", orderId);
        DynamicObjectCollection payedCollection = QueryServiceHelper.query("ocolmm_orders",
            "ocolmm_receivepay.paymentmethod paymentmethod,ocolmm_receivepay.settlecurrid settlecurrid,ocolmm_receivepay.recamount recamount"
            , filter.toArray());
        for (DynamicObject data : payedCollection) {
            ExtDynamicObject productRefund = new ExtDynamicObject();
            // 退款方式
            productRefund.put("collectiontype", data.getString("paymentmethod"));
            productRefund.put("collectioncurrencyid", data.getString("settlecurrid"));
            // Amounts are read as strings here, while the adjustment is a BigDecimal zero.
            productRefund.put("refundamount", data.getString("recamount"));
            productRefund.put("adjustamount", BigDecimal.ZERO);
            productRefund.put("realrefundamount", data.getString("recamount"));
            productRefund.put("detailcomment", "");
            listProductRefund.add(productRefund);
        }
        // 调用会员服务根据会员id查询会员名称
        QueryUserByIdDTO dto = new QueryUserByIdDTO();
        dto.setUserId(memberId);
        // The member's display name for the log comes from the user service, and a "code" of "0"
        // means success.
        JSONObject returnData = (JSONObject)DispatchServiceHelper.invokeBizService("occ", "ocdbd", "UserService",
            "queryUserById", new Object[] {dto});
        String myname = "";
        if (returnData.get("code").toString().equals("0")) {
            JSONObject memberInfo = returnData.getJSONObject("data");
            myname = memberInfo.getString("name");
        } else {
            errorMsg = "获取会员信息失败";
        }
        // An empty errorMsg means the member lookup worked. Only then is the bill assembled and
        // saved; otherwise only the error message is shown.
        if (errorMsg.equals("")) {
            // 售后日志
            List<ExtDynamicObject> listAfterSalesOplog = new ArrayList<ExtDynamicObject>();
            ExtDynamicObject afterSalesOplog = new ExtDynamicObject();
            // 操作人身份
            afterSalesOplog.put("operatorrule", 2);
            afterSalesOplog.put("operator", myname);
            afterSalesOplog.put("opdesc", "提交申请");
            afterSalesOplog.put("opcomment", "");
            afterSalesOplog.put("flag", 2);
            afterSalesOplog.put("opcreatetime", new Date());
            listAfterSalesOplog.add(afterSalesOplog);
            // 填充售后主单
            afterSales = OrderHelper.getAfterSalesData(afterSales, listOrderProduct, listProductRefund,
                listAfterSalesOplog);
            // The bill is saved through the "save" operation, so a failed save shows a failure
            // message and nothing is audited.
            OperationResult result = OperationUtil.invokeOperation(afterSales, "save");
            if (result.isSuccess()) {
                // 需审核时，审核售后单后生成退款单
                if (isAudit) {
                    // The first saved primary key is used both to reload the bill for auditing and
                    // as the source id for the refund conversion.
                    List<Object> ids = result.getSuccessPkIds();
                    afterSales = BusinessDataServiceHelper.loadSingle(ids.get(0), "ocolmm_aftersales");
                    // If the audit fails, the saved bill stays unaudited and the user is told to
                    // wait for review, the same message used when no audit is requested.
                    result = OperationUtil.invokeOperation(afterSales, "audit");
                    if (result.isSuccess()) {
                        // 售后单转换生成退款单
                        new AftersalesToRefundbill().billConvert(String.valueOf(ids.get(0)));
                        ((ExtBillView)view).showMessage("等待退款后取消订单");
                        ((ExtBillView)view).refresh();
                    } else {
                        // 审核未通过时售后单已保存，待审核
                        ((ExtBillView)view).showMessage("等待审核后取消订单");
                        ((ExtBillView)view).refresh();
                    }
                } else {
                    ((ExtBillView)view).showMessage("等待审核后取消订单");
                    ((ExtBillView)view).refresh();
                }
            } else {
                ((ExtBillView)view).showMessage("订单取消失败");
            }
        } else {
            ((ExtBillView)view).showMessage(errorMsg);
        }
    }

    // 支付==============================================================================
    private void goToPay(long orderId) {
        // Picks how to pay from the channel's payment methods. None shows a message, exactly one
        // pays right away, and several open the payment dialog at the bottom of the page for this
        // order.
        DynamicObjectCollection colPaymentType = PayHelper.getPaymentType(channelCache.getLong("channelid.id"));
        if (colPaymentType.size() == 0) {
            ((ExtBillView)view).showMessage("暂无可用的支付方式");
        } else if (colPaymentType.size() == 1) {
            DynamicObject item = colPaymentType.get(0);
            long payConfigId = item.getLong("payConfigId");
            long payModeId = item.getLong("id");
            // With a single method, its config id and mode id are passed on, so the user does not
            // have to choose.
            getPayData(orderId, payConfigId, payModeId);
        } else {
            OpenParam openParam = new OpenParam();
            openParam.setViewId("ocolsm_paydialog");
            openParam.addCustomParam("id", String.valueOf(orderId));
            openParam.setPostion(OpenParam.OpenPosition.Bottom);
            openParam.setTarget(OpenParam.OpenTarget.Pop);
            ((ExtBillView)getView()).showView(openParam);
        }
    }

    /**
     * Requests payment data and stores the ids in this page's cache for onPayBack. When the status
     * is "SUCCESS", it also caches payResponse and starts the payment.
     */
    private void getPayData(long orderId, long payConfigId, long payModeId) {
        long memberId = ((ExtBillView)view).getExtCtx().getMemberId();
        HashMap<String, String> payData =
            PayHelper.getPayData(channelCache.getLong("channelid.id"), orderId, memberId, payConfigId, payModeId);
        logger.info("payData=" + JSON.toJSONString(payData));
        // The page cache is keyed by this view's page id, so the callback on the same page can
        // read these values later.
        PageCache pageCache = new PageCache(((ExtBillView)view).getPageId());
        pageCache.put("payConfigId", String.valueOf(payConfigId));
        pageCache.put("payModeId", String.valueOf(payModeId));
        pageCache.put("orderId", String.valueOf(orderId));
        // The trade status must be present in payData; any value other than "SUCCESS" shows the
        // returned error message, and payResponse is not cached.
        if (payData.get("tradeStatus").equals("SUCCESS")) {
            pageCache.put("payResponse", payData.get("payResponse"));
            // The three control keys are removed so that only the payment parameters are passed to
            // wxPay.
            payData.keySet().removeIf(key -> key.equals("tradeStatus"));
            payData.keySet().removeIf(key -> key.equals("errorMessage"));
            payData.keySet().removeIf(key -> key.equals("payResponse"));
            String payWayType = PayHelper.getPayWayType(payModeId);
            // Payment starts only for the WeChat pay type; other pay way types stop here after the
            // cache is written.
            if (payWayType.equals(PayModeEnum.WeChatPayType.toString())) {
                ((ExtBillView)view).wxPay(payData, true);
            }
        } else {
            // 显示错误
            ((ExtBillView)view).showMessage(payData.get("errorMessage"));
        }
    }

    /**
     * Handles the return from payment using the values cached by getPayData. It re-reads the
     * order, and for statuses below 3 it queries the trade and checks the result through
     * WxPayTradeHelper. On success it notifies the order of payment and opens a fresh detail page;
     * otherwise it logs the failure.
     */
    @Override
    public void onPayBack(PayBackEvent event) {
        long memberId = ((ExtBillView)view).getExtCtx().getMemberId();
        // 1、从页面缓存获取支付信息
        PageCache pageCache = ((ExtBillView)view).getPageCache();
        // payResponse was cached only on a successful pay request, and billNo and out_trade_no are
        // read from it.
        JSONObject payResponse = JSONObject.parseObject(pageCache.get("payResponse"));
        String billNo = ObjectUtil.toString(payResponse.get("billNo"));
        String outTradeNo = ObjectUtil.toString(payResponse.get("out_trade_no"));
        long payModeId = ObjectUtil.toLong(pageCache.get("payModeId"));
        long orderId = ObjectUtil.toLong(pageCache.get("orderId"));
        long payConfigId = ObjectUtil.toLong(pageCache.get("payConfigId"));
        DynamicObject orderDetail = OrderHelper.getOrder(memberId, orderId);
        long orderStatus = orderDetail.getLong("orderStatus");
        // Statuses of 3 and above show a failure message, so payment is confirmed only for orders
        // below that status.
        if (orderStatus < 3L) {
            long channelId = channelCache.getLong("channelid.id");
            Map<String, String> payConfig = PayHelper.getPayConfig(payConfigId, payModeId);
            logger.info("payConfig loaded, payConfigId=" + payConfigId + ", payModeId=" + payModeId);
            JSONObject queryResponse = PayHelper.loopTradeQuery(payModeId, payConfig, outTradeNo,2, 500);
            logger.info("queryResponse=" + queryResponse.toJSONString());
            // The checker gets the query result, the original pay response, the config, the order
            // number, the member, the current time and the channel, and returns a response whose
            // payStatus decides the outcome.
            JSONObject miniPayResponse =WxPayTradeHelper.checkQueryAndCancel(outTradeNo, queryResponse, payResponse, payConfig, billNo, memberId, new Date(), channelId);
            if (TradeStatus.SUCCESS.toString().equals(miniPayResponse.getString("payStatus"))) {
                // The order is updated from the trade query result before the detail page is
                // reopened with the same order id.
                OrderHelper.orderPaynotify(queryResponse);
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.addCustomParam("id", String.valueOf(orderId));
                openParam.setViewId("ocolsm_orderdetail");
                ((ExtBillView)getView()).showView(openParam);
            } else {
                logger.error("未支付或支付失败,支付结果：" + payResponse);
            }
        } else {
            ((ExtBillView)view).showMessage("支付失败,订单不是未付款状态");
        }

        // The parent handler runs whatever the payment result was.
        super.onPayBack(event);
    }
}
