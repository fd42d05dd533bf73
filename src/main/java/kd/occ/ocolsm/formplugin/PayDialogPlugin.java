/*
 * Runs the payment dialog for one order, whose id comes from the form's "id" custom parameter.
 * initView fills the "paymenttypegroup" radio group with the channel's payment types, and each
 * radio value packs the pay config id and the type id as "config_type". afterDataLoad preselects
 * the first option and starts payment at once when it is the only one; otherwise payment starts
 * from the "gotopay" click. getPayData requests the pay data, caches the ids and response under
 * the page id, and starts WeChat payment for that pay type. onPayBack reads those cached values
 * back to query and reconcile the trade before notifying the order and opening its detail.
 */
package kd.occ.ocolsm.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.occ.ocbase.business.payhelper.WxPayTradeHelper;
import kd.occ.ocbase.common.pay.config.TradeStatus;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.core.form.control.Control;
import kd.occ.ocepfp.core.form.control.controls.Radio;
import kd.occ.ocepfp.core.form.control.controls.RadioGroup;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.InitViewEvent;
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

public class PayDialogPlugin extends ExtBillViewPlugin {

    private static Log logger = LogFactory.getLog(PayDialogPlugin.class);
    /**
     * Supplies the channel id used to list payment types, request pay data and reconcile.
     */
    private DynamicObject channelCache = ConfigHelper.getChannelCache();

    @Override
    public boolean initView(InitViewEvent initViewEvent) {
        DynamicObjectCollection colPaymentType = PayHelper.getPaymentType(channelCache.getLong("channelid.id"));
        // With no payment types the group stays empty and afterDataLoad shows the "no payment
        // method" message.
        if (colPaymentType.size() > 0) {
            RadioGroup radioGroup = (RadioGroup) ((ExtBillView) view).getControl("paymenttypegroup");
            for (DynamicObject item : colPaymentType) {
                Radio radio = new Radio();
                radio.setId(item.getString("id"));
                radio.setName(item.getString("name"));
                // For example, config 10 and type 20 give "10_20", which is split on "_" later.
                radio.setValue(item.getString("payConfigId")+"_"+item.getString("id"));
                radioGroup.addChild(radio);
            }
        }
        return false;
    }

    @Override
    public void afterDataLoad(LoadDataEvent event) {
        RadioGroup radioGroup = (RadioGroup) ((ExtBillView) view).getControl("paymenttypegroup");
        ((ExtBillView) view).hide("paydialogdiv", false);
        RadioGroup gp = (RadioGroup) ((ExtBillView) view).getControl("paymenttypegroup");
        List<Control> lstRadio = gp.getChilds();
        // Preselecting the first option gives the single-option branch below a value to split.
        if (lstRadio.size() > 0) {
            String payConfigId_payModeId = ObjectUtil.toString(lstRadio.get(0).getValue());
            ((BillFormData) getBillData()).updateValue("paymenttypegroup", payConfigId_payModeId);
        }
        // A single option needs no user choice, so payment starts immediately; radioGroup and gp
        // refer to the same control.
        if (radioGroup.getChilds().size() == 1) {
            String payConfigId_payModeId = ((BillFormData) getBillData()).getString("paymenttypegroup");
            long payConfigId= ObjectUtil.toLong(payConfigId_payModeId.split("_")[0]);
            long payModeId= ObjectUtil.toLong(payConfigId_payModeId.split("_")[1]);
            // Order id supplied by the opener through the "id" custom parameter.
            long orderId = ((ExtBillView) view).getExtCtx().getForm().getCustomParam().getLong("id");
            getPayData(orderId, payConfigId,payModeId);
        } else if (radioGroup.getChilds().size() == 0) {
            ((ExtBillView) view).showMessage("暂无可用的支付方式");
        }
    }

    @Override
    public void onClick(ClickEvent clickevent) {
        String eventId = clickevent.getId();
        switch (eventId) {
            case "gotopay":
                String payConfigId_payModeId = ((BillFormData) this.getBillData()).getString("paymenttypegroup");
                // an unselected group yields an empty value without the "_" separator
                String[] ids = payConfigId_payModeId == null ? new String[0] : payConfigId_payModeId.split("_");
                long payConfigId= ids.length > 0 ? ObjectUtil.toLong(ids[0]) : 0L;
                // A value without a type part leaves payModeId at 0, which shows the "please
                // choose" message instead of paying.
                long payModeId= ids.length > 1 ? ObjectUtil.toLong(ids[1]) : 0L;
                long orderId = ((ExtBillView) view).getExtCtx().getForm().getCustomParam().getLong("id");
                if (payModeId > 0) {
                    getPayData(orderId,payConfigId,payModeId);
                } else {
                    ((ExtBillView) view).showMessage("请选择支付方式");
                }
                break;
            default:
                break;
        }
        super.onClick(clickevent);
    }

    private void getPayData(long orderId, long payConfigId,long payModeId) {
        long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
        // The returned map carries tradeStatus, errorMessage and payResponse alongside the payment
        // fields.
        HashMap<String, String> payData = PayHelper.getPayData(channelCache.getLong("channelid.id"), orderId, memberId,payConfigId,payModeId);
        logger.info("payData="+JSON.toJSONString(payData));
        // The ids are cached as strings because onPayBack runs as a separate event and reads them
        // back from the page cache.
        PageCache pageCache = new PageCache(((ExtBillView) view).getPageId());
        pageCache.put("payConfigId", String.valueOf(payConfigId));
        pageCache.put("payModeId", String.valueOf(payModeId));
        pageCache.put("orderId", String.valueOf(orderId));
        // Any status other than exactly "SUCCESS" only shows errorMessage.
        if (payData.get("tradeStatus").equals("SUCCESS")) {
            pageCache.put("payResponse", payData.get("payResponse"));
            // The three control keys are removed so that only payment parameters reach wxPay.
            payData.keySet().removeIf(key -> key.equals("tradeStatus"));
            payData.keySet().removeIf(key -> key.equals("errorMessage"));
            payData.keySet().removeIf(key -> key.equals("payResponse"));
            //微信支付
            String payWayType = PayHelper.getPayWayType(payModeId);
            // Only the WeChat pay type starts client payment; for other types the data is only
            // cached.
            if (payWayType.equals(PayModeEnum.WeChatPayType.toString())) {
                ((ExtBillView) view).wxPay(payData, true);
            }
        } else {
            ((ExtBillView) view).showMessage(payData.get("errorMessage"));
        }
    }

    @Override
    public void onPayBack(PayBackEvent event) {
        long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
        PageCache pageCache = ((ExtBillView) view).getPageCache();
        //支付响应结果
        JSONObject payResponse = JSONObject.parseObject(pageCache.get("payResponse"));
        // billNo and out_trade_no come from the payResponse cached by getPayData.
        String billNo = ObjectUtil.toString(payResponse.get("billNo"));
        //商户订单号
        String outTradeNo = ObjectUtil.toString(payResponse.get("out_trade_no"));
        long payModeId = ObjectUtil.toLong(pageCache.get("payModeId"));
        long orderId = ObjectUtil.toLong(pageCache.get("orderId"));
        long payConfigId = ObjectUtil.toLong(pageCache.get("payConfigId"));
        DynamicObject orderDetail = OrderHelper.getOrder(memberId, orderId);
        long orderStatus = orderDetail.getLong("orderStatus");
        // Reconciliation runs only for order statuses below 3; higher statuses show the "not
        // unpaid" message.
        if (orderStatus < 3) {
            // 获取渠道ID
            long channelId = channelCache.getLong("channelid.id");
            //查询支付配置
            Map<String, String> payConfig = PayHelper.getPayConfig(payConfigId, payModeId);
            //循环对账
            JSONObject queryResponse = PayHelper.loopTradeQuery(payModeId, payConfig, outTradeNo, 2, 500);
            logger.info("queryResponse="+queryResponse.toJSONString());
            //查询返回结果和回调结果比较异步通知
            JSONObject miniPayResponse = WxPayTradeHelper.checkQueryAndCancel(outTradeNo, queryResponse, payResponse,
                    payConfig, billNo, memberId, new Date(), channelId);
            logger.info("miniPayResponse="+miniPayResponse.toJSONString());
            // The order is notified with the query response, not the callback data, and the detail
            // opens only when reconciliation reports SUCCESS.
            if (TradeStatus.SUCCESS.toString().equals(miniPayResponse.getString("payStatus"))) {
                OrderHelper.orderPaynotify(queryResponse);
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.addCustomParam("id", String.valueOf(orderId));
                openParam.setViewId("ocolsm_orderdetail");
                ((ExtBillView) this.getView()).showView(openParam);
            } else {
                // A failed or unpaid result is only logged; the user sees no message.
                logger.error("未支付或支付失败,支付结果："+payResponse);
            }
        } else {
            ((ExtBillView) view).showMessage("支付失败,订单不是未付款状态");
        }
        // The base handler runs in every branch.
        super.onPayBack(event);
    }
}
