/*
 * Drives the member-centre order list: it builds the filter, loads one page of the member's
 * orders, and shows one row per order line plus per-order footer buttons. buildQueryFilter stores
 * the keyword and status tab in instance fields, and onDataLoad then reads them, so the filter
 * must be built before data is loaded. Clicks open the detail or invoice views, cancel an order or
 * start payment. A single available payment method leads to getPayData, which records the order
 * and payment ids in the page cache for onPayBack to confirm the trade.
 */
package kd.occ.ocolsm.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.payhelper.WxPayTradeHelper;
import kd.occ.ocbase.common.pay.config.TradeStatus;
import kd.occ.ocepfp.common.constant.Enums;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.ClientEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.PayBackEvent;
import kd.occ.ocepfp.core.form.event.SelectAllEvent;
import kd.occ.ocepfp.core.form.event.filter.QueryFilter;
import kd.occ.ocepfp.core.form.event.filter.QueryFilterParam;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.form.view.base.ListFormData;
import kd.occ.ocolsm.business.config.ConfigHelper;
import kd.occ.ocolsm.business.member.MemberHelper;
import kd.occ.ocolsm.business.member.OrderHelper;
import kd.occ.ocolsm.business.pay.PayHelper;
import kd.occ.ocolsm.common.constant.PayModeEnum;
import kd.occ.ocolsm.common.util.ObjectUtil;
import kd.occ.ocolsm.common.util.StringUtil;

/**
 * 会员中心-订单列表
 */
public class MyOrderPlugin extends ExtListViewPlugin {

    private static Log logger = LogFactory.getLog(MyOrderPlugin.class);
    /**
     * Channel record read when the plugin is created; it supplies the channel id for payment calls
     * and the currency sign used to format prices.
     */
    private DynamicObject channelCache=ConfigHelper.getChannelCache();
    /**
     * Keyword and status tab carried from buildQueryFilter to onDataLoad; an empty string and -1
     * mean no keyword and no status restriction.
     */
    private String searchInput="";
    private int orderStatus=-1;
    private static final String itementrys = "goodslist";

    @Override
    public QueryFilter buildQueryFilter(QueryFilter queryFilter,ClientEvent event) {
        // The keyword is the first value of the searchinput parameter, trimmed; without the
        // parameter it becomes empty and no bill number filter is applied.
        QueryFilterParam queryFilterParam =queryFilter.getQueryFilterParam("searchinput");
        searchInput=queryFilterParam !=null? ObjectUtil.toString(queryFilterParam.getValue().getValue().get(0)).trim():"";

        queryFilterParam =queryFilter.getQueryFilterParam("orderstatus");
        orderStatus=queryFilterParam !=null? ObjectUtil.toInt(queryFilterParam.getValue().getValue().get(0)):-1;

        // With no orderstatus parameter, the form's custom "status" parameter can preselect a tab;
        // for example, opening the list with status=5 sets orderStatus to 5 and highlights tab
        // "5", while 0 or less keeps -1.
        if(orderStatus== -1) {
            int status = ObjectUtil.toInt(((ExtListView) view).getExtCtx().getForm().getCustomParam().getInt("status"));
            if (status > 0) {
                orderStatus = status;
                ((ExtListView) view).setActiveByValue("orderstatus",String.valueOf(orderStatus));
            }
        }else{
            // 手动搜索后underline状态切换成 0
            if(event.getId()!=null&&event.getId().equalsIgnoreCase("searchinput")){
                // Tab 0 carries no status clause in getOrders, so a keyword search covers orders
                // in every status.
                orderStatus=0;
            }
            ((ExtListView) view).setActiveByValue("orderstatus",String.valueOf(orderStatus));
        }

        long memberId = ((ExtListView) view).getExtCtx().getMemberId();
        // Restricts the list to the logged-in member before the base class finishes the filter.
        queryFilter.addFilter("memberId", Enums.SqlCompareOperator.equal, memberId);
        return super.buildQueryFilter(queryFilter,event);
    }

    /**
     * Rows are set only when the page has data; otherwise the goodslist entry is hidden and the
     * isempty placeholder is shown in its place.
     */
    public ListDataSet<?> onDataLoad(LoadDataEvent event) {
        ListDataSet listDataSet = new ListDataSet();
        long memberId = ((ExtListView) view).getExtCtx().getMemberId();
        int page = ObjectUtil.toInt(event.getPage());
        int pageSize = ObjectUtil.toInt(event.getPageSize());

        // Relies on searchInput and orderStatus having been set by buildQueryFilter for this
        // request.
        DynamicObjectCollection pageData = getOrders(memberId, searchInput, orderStatus, page, pageSize);

        if (pageData.size() > 0) {
            listDataSet.setRows(pageData);
            ((ExtListView) view).hide(itementrys, false);
            ((ExtListView) view).hide("isempty", true);
        }else{
            ((ExtListView) view).hide(itementrys, true);
            ((ExtListView) view).hide("isempty", false);
        }
        return listDataSet;
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        // super.onClick runs after the switch for every event id, including ids no case handles.
        switch (eventId) {
            case "thumbnail1": // 商品图片，查看订单详情页
                // The row key is cast to String and parsed here, whereas gotopay converts it with
                // ObjectUtil.toLong.
                long orderId = Long.parseLong((String) event.getCurrentRow().getPkValue());
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.addCustomParam("id", String.valueOf(orderId));
                openParam.setViewId("ocolsm_orderdetail");
                ((ExtListView) getView()).showView(openParam);
                break;
            case "gotocancel": // 取消订单
                orderId = Long.parseLong((String) event.getCurrentRow().getPkValue());
                goToCancel(orderId);
                break;
            case "gotopay": // 去支付订单
                goToPay(ObjectUtil.toLong(event.getCurrentRow().getPkValue()));// 取订单ID
                break;
            case "addinvoice":
            case "editinvoice":
                // A positive invoice id from the row opens the edit view for that invoice; 0, set
                // by getInvoiceId when the order has none, opens the add view keyed by order id.
                long ordersinvoiceId = ((ListFormData) getBillData()).getEntryRowData(itementrys, event.getCurrentRow()).getLong("ordersinvoiceid");
                orderId = Long.parseLong((String) event.getCurrentRow().getPkValue());

                openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                if (ordersinvoiceId > 0) {
                    openParam.addCustomParam("id", String.valueOf(ordersinvoiceId));
                    openParam.setViewId("ocolsm_orderinvoiceedit");
                } else {
                    openParam.addCustomParam("orderid", String.valueOf(orderId));
                    openParam.setViewId("ocolsm_orderinvoiceadd");
                }
                ((ExtListView) getView()).showView(openParam);
                break;
        }
        super.onClick(event);
    }

    /**
     * Clicking a row opens the same order detail view as the thumbnail, passing the row key as
     * "id".
     */
    public void onRowSelected(SelectAllEvent selectallevent) { // 点击列表行
        Object pkValue = selectallevent.getCurrentRow().getPkValue();

        OpenParam openParam = new OpenParam();
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        openParam.setShowTitle(Boolean.TRUE);
        openParam.addCustomParam("id", String.valueOf(pkValue));
        openParam.setViewId("ocolsm_orderdetail");
        ((ExtListView) getView()).showView(openParam);
    }

    /**
     * Builds the list page: it filters orders, loads the page, fetches their lines and invoices,
     * and then emits one entry row per order line, not per order.
     */
    private DynamicObjectCollection getOrders(long memberId,String searchInput,int orderStatus,int page,int pageSize) {

        QFilter filter = new QFilter("memberId", "=", memberId);
        if(StringUtil.isNotEmpty(searchInput)){
            filter.and(new QFilter("billno", "like", "%" + searchInput + "%"));
        }
        // Each tab groups raw status codes: tab 1 matches "1" and "2", tab 3 matches "3" and "4",
        // and tabs 5, 7 and 8 match only their own code; 0, -1 and any other value add no status
        // clause.
        switch (orderStatus) {
            case 1: // 待付款
                filter.and(new QFilter("orderstatus", "in", Arrays.asList("1", "2")));
                break;
            case 3:// 待发货
                filter.and(new QFilter("orderstatus", "in", Arrays.asList("3", "4")));
                break;
            case 5:// 待收货
                filter.and(new QFilter("orderstatus", "=", "5"));
                break;
            case 7: // 已签收
                filter.and(new QFilter("orderstatus", "=", "7"));
                break;
            case 8: // 已取消
                filter.and(new QFilter("orderstatus", "=", "8"));
                break;
        }

        DynamicObject[] orders = getOrders(filter,page,pageSize);
        List<Long> lstOrderId = new ArrayList<>(orders.length);
        for (int i = 0; i < orders.length; i++) {
            lstOrderId.add(orders[i].getLong("id"));
        }

        // Lines and invoices are fetched once for the whole page and then matched to each order in
        // memory.
        DynamicObjectCollection orderItems = getOrderItem(memberId, lstOrderId);
        DynamicObjectCollection orderInvoices = MemberHelper.getOrderInvoices(lstOrderId,memberId);

        DynamicObjectCollection pageData=new DynamicObjectCollection();
        DynamicObject itemData ;
        for (DynamicObject order : orders) {
            // Scans all fetched lines for each order, so an order whose lines were all excluded by
            // getOrderItem contributes no rows.
            List<DynamicObject> lstItem = orderItems.stream().filter(p -> p.getLong("orderid") == order.getLong("id")).collect(Collectors.toList());
            for (DynamicObject item : lstItem) {

                itemData = ((ListFormData) getBillData()).createNewEntryDynamicObject(itementrys);

                itemData.set("orderno", order.getString("billno"));
                itemData.set("id",order.getString("id"));
                itemData.set("itemid", item.getLong("itemid"));
                itemData.set("itemnumber", item.get("itemnumber"));
                // The displayed name joins the item name and model name with no separator.
                itemData.set("itemname", item.getString("itemname")+item.getString("modelnumname"));
                itemData.set("thumbnail", PictureUtil.getFileServerUrl()+(String) item.get("thumbnail"));
                itemData.set("multiply","×");
                itemData.set("qty", item.getInt("qty"));
                // Prices are formatted to two decimals with the channel's currency sign; every
                // line row also carries its order's needpayamount.
                itemData.set("actunitprice", StringUtil.setSign(item.getBigDecimal("actunitprice"),2,channelCache.getString("channelid.currency.sign")));
                itemData.set("ordersinvoiceid", getInvoiceId(order.getLong("id"), orderInvoices));
                itemData.set("needpayamount",StringUtil.setSign(order.getBigDecimal("needpayamount"),2,channelCache.getString("channelid.currency.sign")));
                pageData.add(itemData);
            }
            // Footer buttons are hidden per order, keyed by bill number: editInvoice when the
            // order has no invoice, and addInvoice when it has one or its status is 8.
            if (getInvoiceId(order.getLong("id"), orderInvoices) == 0) {

                ((ExtListView) view).hideGroupFooter(order.getString("billno"), "editInvoice", true);
            }
            if (getInvoiceId(order.getLong("id"), orderInvoices) > 0 || order.getLong("orderstatus") == 8) {
                ((ExtListView) view).hideGroupFooter(order.getString("billno"), "addInvoice", true);
            }
            // Above status 2, that is outside the codes grouped under tab 1, both cancel and pay
            // are hidden.
            if (order.getLong("orderstatus") > 2) {
                ((ExtListView) view).hideGroupFooter(order.getString("billno"), "gotocancel", true);
            }

            if (order.getLong("orderstatus") > 2) {
                ((ExtListView) view).hideGroupFooter(order.getString("billno"), "gotopay", true);
            }

        }

        return pageData;
    }


    /*
    获取订单
     */
    public DynamicObject[] getOrders(QFilter filters,int page,int pageSize) {
       // The incoming page number is shifted down by one before load, so list page 1 is passed as
       // 0.
       page--;
        // Orders come back with the highest id first and only the four fields that getOrders
        // reads.
        String orderBy="id desc";
        String queryFields="id,billno,orderstatus,needpayamount";

        return BusinessDataServiceHelper.load("ocolmm_orders", queryFields, filters.toArray(),orderBy,page,pageSize);
    }

    /*
   查询订单明细
    */
    public DynamicObjectCollection getOrderItem(Long memberId, List<Long> lstOrderId) {

        // Queries the order entity joined with its entry, giving one flat row per entry with the
        // parent order id aliased as orderId; rows are scoped to the member and to the given order
        // ids.
        QFilter filter = new QFilter("memberId", "=", memberId);
        filter.and(new QFilter("id", "in", lstOrderId));

        String orderBy = "ocolmm_ordersentry.id asc";
        // Entries flagged isshipping are left out, so they never appear as list rows.
        filter.and(new QFilter("ocolmm_ordersentry.isshipping", "=", Boolean.FALSE));

        String queryFields = "ocolmm_ordersentry.id id,ocolmm_ordersentry.isshipping isshipping";
        queryFields = queryFields + ",ocolmm_ordersentry.itemid itemid,ocolmm_ordersentry.auxpropid auxpropid";
        queryFields = queryFields + ",ocolmm_ordersentry.material material,ocolmm_ordersentry.unitid unitid";
        queryFields = queryFields + ",ocolmm_ordersentry.qty qty,ocolmm_ordersentry.assistunit assistunit";
        queryFields = queryFields + ",ocolmm_ordersentry.assistqty assistqty,ocolmm_ordersentry.baseunitid baseunitid";
        queryFields = queryFields + ",ocolmm_ordersentry.baseunitqty baseunitqty,ocolmm_ordersentry.taxprice taxprice";
        queryFields = queryFields + ",ocolmm_ordersentry.actunitprice actunitprice,ocolmm_ordersentry.pricediscount pricediscount";
        queryFields = queryFields + ",ocolmm_ordersentry.acttaxprice acttaxprice,ocolmm_ordersentry.productamount productamount";
        queryFields = queryFields + ",ocolmm_ordersentry.taxrate taxrate,ocolmm_ordersentry.price price";
        queryFields = queryFields + ",ocolmm_ordersentry.discount discount,ocolmm_ordersentry.taxpricetatol taxpricetatol";
        queryFields = queryFields + ",ocolmm_ordersentry.amount amount,ocolmm_ordersentry.entrytaxamount entrytaxamount";
        queryFields = queryFields + ",ocolmm_ordersentry.allamount_lc allamount_lc,ocolmm_ordersentry.amount_lc amount_lc";
        queryFields = queryFields + ",ocolmm_ordersentry.taxamount_lc taxamount_lc,ocolmm_ordersentry.shipments shipments";
        queryFields = queryFields + ",ocolmm_ordersentry.sostockid sostockid,ocolmm_ordersentry.shipmentssupplier shipmentssupplier";
        queryFields = queryFields + ",ocolmm_ordersentry.itemid.name as itemname,ocolmm_ordersentry.itemid.number as itemnumber";
        queryFields = queryFields + ",ocolmm_ordersentry.itemid.thumbnail as thumbnail,ocolmm_orders.id orderId";
        queryFields = queryFields + ",ocolmm_ordersentry.modelnumname as modelnumname";
        return QueryServiceHelper.query("ocolmm_orders", queryFields, filter.toArray(), orderBy);
    }


    /**
     * Loads the order only when it belongs to the current member, and returns with no message if
     * it does not.
     */
    private void goToCancel(long orderId) {
        long memberId = ((ExtListView) view).getExtCtx().getMemberId();
        QFilter filter = new QFilter("id", "=", orderId);
        filter.and(new QFilter("memberId", "=", memberId));
        DynamicObject order = BusinessDataServiceHelper.loadSingle("ocolmm_orders", "id,orderStatus", filter.toArray());
        if (order == null) {
            return;
        }
        int orderStatus = order.getInt("orderStatus");

        String msg = "该状态订单取消功能尚未完成";
        // Only status 1 is changed, to 8; any other status is saved unchanged and the message says
        // cancellation is unavailable. The list is then refreshed so the footers reflect the new
        // status.
        if (orderStatus == 1) {
            order.set("orderStatus", 8);
           msg = "订单已取消";
        }
        SaveServiceHelper.update(order);
        ((ExtListView) view).showMessage(msg);
        ((ExtListView) view).refresh();
    }

    /**
     * Returns the id of one invoice chosen for the order, or 0 when invoiceCollection has none for
     * it.
     */
    private long getInvoiceId(long orderId, DynamicObjectCollection invoiceCollection) {
        List<ExtDynamicObject> lstOrderInvoice = new ArrayList<>();
        ExtDynamicObject orderInvoice;
        for (DynamicObject data : invoiceCollection) {
            if (data.getLong("orderid") != orderId) continue;
            orderInvoice = new ExtDynamicObject();
            orderInvoice.put("id", data.getString("id"));
            orderInvoice.put("invoiceStatus", data.getString("invoiceStatus"));
            orderInvoice.put("cancelStatus", data.getString("cancelStatus"));
            orderInvoice.put("openInvoiceType", data.getString("openInvoiceType"));
            lstOrderInvoice.add(orderInvoice);
        }


        long ordersInvoiceId = 0;
        if (lstOrderInvoice.size() == 1) {
            ordersInvoiceId = lstOrderInvoice.get(0).getLong("id");
        } else if (lstOrderInvoice.size() > 1) {
            // With several invoices, the list is sorted by cancelStatus as a string ascending
            // (null as empty), then openInvoiceType descending, then invoiceStatus ascending, then
            // id ascending, and the first entry is taken. For example, two invoices with equal
            // cancelStatus and types 1 and 2 yield the type 2 invoice.
            Collections.sort(lstOrderInvoice, new Comparator<ExtDynamicObject>() {
                @Override
                public int compare(ExtDynamicObject s1, ExtDynamicObject s2) {
                    int s = ObjectUtil.toString(s1.getString("cancelStatus"), "").compareTo(ObjectUtil.toString(s2.getString("cancelStatus"), ""));
                    if (s == 0) {
                        // 开票类型 专票 >普票
                        s = ObjectUtil.toInt(s2.getInt("openInvoiceType"), 0) - ObjectUtil.toInt(s1.getInt("openInvoiceType"), 0);
                        if (s == 0) {
                            //发票 申请>开票成功>撤销申请>已撤销
                            s = s1.getInt("invoiceStatus").intValue() - s2.getInt("invoiceStatus").intValue();
                            if (s == 0) {
                                //按id升序
                                return Long.compare(s1.getLong("id"), s2.getLong("id"));
                            }
                        }
                    }
                    return s;
                }
            });
            ordersInvoiceId = lstOrderInvoice.get(0).getLong("id");
        }
        return ordersInvoiceId;
    }

    private void goToPay(long orderId) { // 前往支付
        // Uses the payment methods configured for the channel: none gives a message, exactly one
        // pays directly with its config and mode ids, and more than one opens the ocolsm_paydialog
        // pop-up at the bottom with the order id.
        DynamicObjectCollection colPaymentType = PayHelper.getPaymentType(channelCache.getLong("channelid.id"));
        if (colPaymentType.size() == 0) {
            ((ExtListView) view).showMessage("暂无可用的支付方式");
        }else if (colPaymentType.size() == 1) {
                DynamicObject item = colPaymentType.get(0);
                long payConfigId = item.getLong("payConfigId");
                long payModeId = item.getLong("id");
                getPayData(orderId, payConfigId, payModeId);
            } else {
                OpenParam openParam = new OpenParam();
                openParam.setViewId("ocolsm_paydialog");
                openParam.addCustomParam("id", String.valueOf(orderId));
                openParam.setPostion(OpenParam.OpenPosition.Bottom);
                openParam.setTarget(OpenParam.OpenTarget.Pop);
                ((ExtListView) getView()).showView(openParam);
            }
    }

    private void getPayData(long orderId, long payConfigId, long payModeId) {

        long memberId = ((ExtListView) view).getExtCtx().getMemberId();
        // The channel, order, member and the chosen payment config and mode are passed to
        // PayHelper to obtain the client payment parameters.
        HashMap<String, String> payData = PayHelper.getPayData(channelCache.getLong("channelid.id"), orderId, memberId, payConfigId, payModeId);
        logger.info("payData=" + JSON.toJSONString(payData));
        PageCache pageCache=new PageCache(((ExtListView) view).getPageId());
        // These ids are stored before the result is checked; onPayBack later reads them back
        // together with payResponse.
        pageCache.put("payConfigId", String.valueOf(payConfigId));
        pageCache.put("payModeId", String.valueOf(payModeId));
        pageCache.put("orderId", String.valueOf(orderId));

        if (payData.get("tradeStatus").equals("SUCCESS")) {

            // On success, payResponse is kept in the cache, and tradeStatus, errorMessage and
            // payResponse are removed, so only the remaining entries go to the client payment
            // call.
            pageCache.put("payResponse", payData.get("payResponse"));
            payData.keySet().removeIf(key -> key.equals("tradeStatus")); // 移除tradeStatus
            payData.keySet().removeIf(key -> key.equals("errorMessage")); // 移除errorMessage
            payData.keySet().removeIf(key -> key.equals("payResponse")); // 移除payResponse

            String payWayType = PayHelper.getPayWayType(payModeId);
            // Only the WeChat pay way starts a client payment; any other way ends here with
            // nothing shown.
            if (payWayType.equals(PayModeEnum.WeChatPayType.toString()))
                ((ExtListView) view).wxPay(payData, true);
        } else {
            ((ExtListView) view).showMessage(payData.get("errorMessage"));
        }

    }


    @Override
    public void onPayBack(PayBackEvent event) {
        long memberId = ((ExtListView) view).getExtCtx().getMemberId();

        // Reads the payResponse, payModeId, orderId and payConfigId entries that getPayData placed
        // in the page cache.
        PageCache pageCache=((ExtListView) view).getPageCache();

        JSONObject payResponse = JSONObject.parseObject(pageCache.get("payResponse"));

        String billNo = ObjectUtil.toString(payResponse.get("billNo"));
        String outTradeNo = ObjectUtil.toString(payResponse.get("out_trade_no"));
        long payModeId = ObjectUtil.toLong(pageCache.get("payModeId"));
        long orderId = ObjectUtil.toLong(pageCache.get("orderId"));
        long payConfigId = ObjectUtil.toLong(pageCache.get("payConfigId"));

        DynamicObject orderDetail = OrderHelper.getOrder(memberId, orderId);
        long orderStatus = orderDetail.getLong("orderStatus");

        // The trade is checked only while the order status is below 3, the codes grouped under the
        // pending-payment tab; otherwise a message says the order is no longer unpaid.
        if (orderStatus < 3) {

            long channelId = channelCache.getLong("channelid.id");
            Map<String, String> payConfig = PayHelper.getPayConfig(payConfigId,payModeId);
            // 支付配置含商户密钥，日志中只记录配置ID
            logger.info("payConfigId=" + payConfigId + ",payModeId=" + payModeId);

            // 查询交易
            JSONObject queryResponse=PayHelper.loopTradeQuery(payModeId, payConfig, outTradeNo,2,500);
            logger.info("queryResponse="+queryResponse.toJSONString());

            // The trade query result and the original pay response are checked together; the
            // outcome's payStatus decides whether the order is treated as paid.
            JSONObject miniPayResponse=WxPayTradeHelper.checkQueryAndCancel(
                    outTradeNo,//第三方交易ID
                    queryResponse,//查询交易返回结果
                    payResponse,//支付返回结果
                    payConfig,//支付配置
                    billNo,//订单编号
                    memberId,//会员ID
                    new Date(),//请求查询交易发送时间
                    channelId);//渠道

            // On SUCCESS the query response is handed to OrderHelper.orderPaynotify and the order
            // detail opens; any other status is only logged.
            if(TradeStatus.SUCCESS.toString().equals(miniPayResponse.getString("payStatus"))){

                OrderHelper.orderPaynotify(queryResponse);

                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.addCustomParam("id", String.valueOf(orderId));
                openParam.setViewId("ocolsm_orderdetail");
                ((ExtListView) getView()).showView(openParam);

            }else{
                logger.error("未支付或支付失败,支付结果："+payResponse);
            }

        }else{
            ((ExtListView) view).showMessage("支付失败,订单不是未付款状态");
        }
         // The base handler runs whatever the order status or payment outcome.
         super.onPayBack(event);
    }
}
