/*
 * Backs the order-placed page: it shows the order number and amount due, and drives payment.
 * afterDataLoad reads the order id from the form's custom parameters and loads that order's pay
 * info for the current member. On the pay button, goToPay looks up the channel's payment modes. No
 * mode shows a message, exactly one requests pay data at once, and several open a bottom pop-up
 * picker. getPayData stores the ids and the pay response in the page cache, and onPayBack later
 * reads them to query the trade and open the order detail on success.
 */
package kd.occ.ocolsm.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.cache.PageCache;
import kd.occ.ocbase.business.payhelper.WxPayTradeHelper;
import kd.occ.ocbase.common.pay.config.TradeStatus;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.SimpleMap;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.PayBackEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocolsm.business.config.ConfigHelper;
import kd.occ.ocolsm.business.member.OrderHelper;
import kd.occ.ocolsm.business.pay.PayHelper;
import kd.occ.ocolsm.common.constant.PayModeEnum;
import kd.occ.ocolsm.common.util.ObjectUtil;
import kd.occ.ocolsm.common.util.StringUtil;

/**
 * @descrition: 下单成功页面
 *
 */
public class CheckoutSuccMobPlugin extends ExtBillViewPlugin {
    /**
     * Loaded once per plugin instance; it supplies the currency sign and the channel id used for
     * payment modes, pay data and trade checks.
     */
    private DynamicObject channelCache=ConfigHelper.getChannelCache();
    @Override
    public void afterDataLoad(LoadDataEvent event) {
        long memberId = ((ExtBillView) this.view).getExtCtx().getMemberId();
        SimpleMap<String, Object> mapCustomParam = ((ExtBillView) this.view).getExtCtx().getForm().getCustomParam();
        // The id arrives as a string, and parseLong throws NumberFormatException if it is missing
        // or not numeric.
        String id = mapCustomParam.getString("id");
        DynamicObject order = OrderHelper.getOrderPayInfo(memberId,Long.parseLong(id));
        ((BillFormData) this.getBillData()).updateValue("billno", order.getString("billno"));
        ((BillFormData) this.getBillData()).updateValue("showneedpayamount", StringUtil.setSign(order.getBigDecimal("needPayAmount"), 2, channelCache.getString("channelid.currency.sign")));
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "gotoorder":// 查看订单
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                // The same id parameter is passed straight through to the order detail page.
                openParam.addCustomParam("id",((ExtBillView)this.view).getExtCtx().getForm().getCustomParam().getString("id"));
                openParam.setViewId("ocolsm_orderdetail");
                ((ExtBillView) this.getView()).showView(openParam);
                break;
            case "gotopay":// 去付款
                long orderId =((ExtBillView)this.view).getExtCtx().getForm().getCustomParam().getLong("id");
                goToPay(orderId);
                break;
            default:
                break;
        }
        super.onClick(event);
    }

    private void goToPay(long orderId) {
        DynamicObjectCollection colPaymentType = PayHelper.getPaymentType(channelCache.getLong("channelid.id"));
        // The branch is chosen by mode count. Example: one mode goes straight to getPayData with
        // that row's payConfigId and id; two or more open the picker.
        if(colPaymentType.isEmpty()) {
            ((ExtBillView) this.view).showMessage("\u6682\u65e0\u53ef\u7528\u7684\u652f\u4ed8\u65b9\u5f0f");
        }else if(colPaymentType.size()==1) {//只有一个支付方式，直接进行支付
            DynamicObject item = colPaymentType.get(0);
            long payConfigId = item.getLong("payConfigId");
            long payModeId = item.getLong("id");
            getPayData(orderId, payConfigId, payModeId);
        }else {//选择支付方式去支付
            OpenParam openParam = new OpenParam();
            openParam.setViewId("ocolsm_paydialog");
            // The picker receives the order id as a string under "id", the same key this page
            // reads.
            openParam.addCustomParam("id",String.valueOf(orderId));
            openParam.setPostion(OpenParam.OpenPosition.Bottom);
            openParam.setTarget(OpenParam.OpenTarget.Pop);
            ((ExtBillView) this.getView()).showView(openParam);
        }
    }

    private void getPayData(long orderId,long payConfigId,long payModeId) {
        long memberId = ((ExtBillView) this.view).getExtCtx().getMemberId();
        HashMap<String, String> payData = PayHelper.getPayData(channelCache.getLong("channelid.id"),
                orderId,memberId,payConfigId,payModeId);
        // The cache is keyed by this view's page id; onPayBack reads payConfigId, payModeId,
        // orderId and payResponse back from the view's page cache.
        PageCache pageCache = new PageCache(((ExtBillView) this.view).getPageId());
        // The three ids are cached before the status check, so they are stored even when the pay
        // request fails.
        pageCache.put("payConfigId",String.valueOf(payConfigId));
        pageCache.put("payModeId",String.valueOf(payModeId));
        pageCache.put("orderId",String.valueOf(orderId));
        // The helper's result must contain tradeStatus, or calling equals on the missing value
        // throws.
        if(payData.get("tradeStatus").equals("SUCCESS")) {
            // 缓存支付响应信息
            pageCache.put("payResponse", payData.get("payResponse"));
            // Removes the three control entries, so only the remaining fields are handed to wxPay.
            payData.keySet().removeIf(key -> key.equals("tradeStatus"));
            payData.keySet().removeIf(key -> key.equals("errorMessage"));
            payData.keySet().removeIf(key -> key.equals("payResponse"));

            String payWayType = PayHelper.getPayWayType(payModeId);
            // Only the WeChat pay way type launches a payment; for any other type nothing further
            // happens.
            if (payWayType.equals(PayModeEnum.WeChatPayType.toString())) {//微信支付
                ((ExtBillView) this.view).wxPay(payData,true);
            }
        } else {
            ((ExtBillView) this.view).showMessage(payData.get("errorMessage"));
        }
    }

    @Override
    public void onPayBack(PayBackEvent event) {
        long memberId = ((ExtBillView) this.view).getExtCtx().getMemberId();
        PageCache pageCache = ((ExtBillView) this.view).getPageCache();
        // Relies on getPayData having cached payResponse after a successful trade request on this
        // page.
        JSONObject payResponse = JSONObject.parseObject(pageCache.get("payResponse"));
        String billNo = ObjectUtil.toString(payResponse.get("billNo"));
        String outTradeNo = ObjectUtil.toString(payResponse.get("out_trade_no"));
        long payModeId = ObjectUtil.toLong(pageCache.get("payModeId"));
        long orderId=ObjectUtil.toLong(pageCache.get("orderId"));
        long payConfigId = ObjectUtil.toLong(pageCache.get("payConfigId"));
        DynamicObject orderDetail=OrderHelper.getOrder(memberId,orderId);
        long orderStatus=orderDetail.getLong("orderStatus");
        // Orders with a status below 3 are treated as unpaid and queried actively. Example: status
        // 1 or 2 triggers the query; 3 or higher shows a failure message.
        if(orderStatus<3) {
            //主动查询
            long channelId = channelCache.getLong("channelid.id");
            Map<String, String> payConfig = PayHelper.getPayConfig(payConfigId, payModeId);
            JSONObject queryResponse = PayHelper.loopTradeQuery(payModeId, payConfig, outTradeNo, 2, 500);
            JSONObject miniPayResponse = WxPayTradeHelper.checkQueryAndCancel(outTradeNo, queryResponse, payResponse, payConfig, billNo, memberId, new Date(), channelId);
            // Only a payStatus equal to TradeStatus.SUCCESS notifies the order of payment and
            // opens its detail page; any other result does nothing further.
            if (TradeStatus.SUCCESS.toString().equals(miniPayResponse.getString("payStatus"))) {//如果支付成功,直接打开订单详情页
                OrderHelper.orderPaynotify(queryResponse);
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.addCustomParam("id", String.valueOf(orderId));
                openParam.setViewId("ocolsm_orderdetail");
                ((ExtBillView) this.getView()).showView(openParam);
            }
        }else{
            ((ExtBillView) this.view).showMessage("\u652f\u4ed8\u5931\u8d25,\u8ba2\u5355\u4e0d\u662f\u672a\u4ed8\u6b3e\u72b6\u6001");
        }

        // The base handler runs after the status handling above.
        super.onPayBack(event);
    }
}
