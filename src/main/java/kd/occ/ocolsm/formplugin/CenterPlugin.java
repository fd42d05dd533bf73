/*
 * Fills the member-center page and routes its clicks. onDataLoad checks the web context. For a
 * logged-in member it shows the personal panel, loads name, level and avatar through a user
 * service, sums available points across point types and shows a balance; otherwise it shows the
 * not-logged-in panel. It then counts the member's orders in the to-pay, to-send and to-receive
 * status groups, plus open after-sales bills, and reveals each badge only when its count is
 * positive. onClick sends buttons to the order list with a status code, to the login, logout,
 * after-sales, invoice and address actions, or to any view id starting with "ocolsm_".
 */
package kd.occ.ocolsm.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserByIdDTO;
import kd.occ.ocepfp.common.entity.ExtWebContext;
import kd.occ.ocepfp.common.entity.ImgObject;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocolsm.business.member.OrderHelper;

/**
 * @descrition: 会员中心
 */

public class CenterPlugin extends ExtBillViewPlugin {

    /**
     * No-op hook; all binding for this page happens in onDataLoad.
     */
    public void afterBindData(LoadDataEvent event) {
    }

    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        ExtWebContext ext = ((ExtBillView) this.getView()).getExtCtx();

        // The member id is read before the login check, and the order counts below use it in both
        // branches.
        long memberId = ext.getMemberId();
        if (ext.isMemberLogined()) {
            //展示个人会员
            ((ExtBillView) this.view).hide("lgpanel", false);
            ((ExtBillView) this.view).hide("notlogin", true);
            QueryUserByIdDTO dto = new QueryUserByIdDTO();
            dto.setUserId(memberId);
            JSONObject returnData = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "UserService", "queryUserById", new Object[]{dto});
            // Only the code "0" counts as success; any other code leaves name, level, avatar,
            // points and balance unset.
            if (returnData.get("code").toString().equals("0")) {
                JSONObject memberInfo = returnData.getJSONObject("data");

                ((BillFormData) this.billData).updateValue("myname", memberInfo.getString("name"));
                ((BillFormData) this.billData).updateValue("idtype", memberInfo.getString("vipLevelName"));

                ImgObject img = new ImgObject();
                String avatarUrl = memberInfo.getString("avatarUrl");
                // A value containing "http" anywhere is used as is; anything else is taken as a
                // relative path. Example: "img/a.png" becomes the file server URL followed by
                // "img/a.png".
                if (avatarUrl.indexOf("http") > -1) {
                    img.setSrc(avatarUrl);
                } else {
                    img.setSrc(PictureUtil.getFileServerUrl() + avatarUrl);
                }
                ((BillFormData) this.billData).updateValue("headimg", img);
                memberInfo.getString("mobile");
                // Points start at zero, so a failed points query still displays "0".
                BigDecimal memberScore = BigDecimal.ZERO;
                JSONObject scoreParam = new JSONObject();
                scoreParam.put("memberId", memberId);
                JSONObject resultScore = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocric", "PointRightsService", "queryPointSavingByMemberId", new Object[]{scoreParam});
                if (resultScore.get("code").toString().equals("0")) {
                    JSONArray scoreData = resultScore.getJSONArray("data");
                    // Adds availableQty over every point type. Example: 120.4 and 30.5 sum to
                    // 150.9, shown as "151" after half-up rounding to zero decimals.
                    for (int i = 0; i < scoreData.size(); i++) {
                        JSONObject typeScore = scoreData.getJSONObject(i);
                        memberScore = memberScore.add(typeScore.getBigDecimal("availableQty"));
                    }
                }
                ((BillFormData) this.billData).updateValue("memberScore", memberScore.setScale(0, BigDecimal.ROUND_HALF_UP).toString());

                // The balance is written as the string "0.00", the result of scaling zero to two
                // decimals.
                BigDecimal memberBalance = BigDecimal.ZERO;
                ((BillFormData) this.billData).updateValue("memberBalance", memberBalance.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
            }

        } else {
            //登录前隐藏个人区域
            ((ExtBillView) this.view).hide("lgpanel", true);
            ((ExtBillView) this.view).hide("notlogin", false);
        }

        QFilter filter = new QFilter("memberId", "=", memberId);
        //待付款
        filter.and(new QFilter("orderstatus", "in", Arrays.asList(new String[]{"1", "2"})));
        // Badges are only ever shown here, never hidden, so with a zero count a badge keeps the
        // visibility the page defines.
        int orderToPayCount = OrderHelper.getOrdersCount(filter);
        if (orderToPayCount > 0) {
            ((BillFormData) this.billData).updateValue("ordertopaycount", orderToPayCount);
            ((ExtBillView) this.view).hide("ordertopaycount", false);
        }
        //待发货
        QFilter filterToSend = new QFilter("memberId", "=", memberId);
        // Codes "3" and "4" together count as awaiting shipment.
        filterToSend.and(new QFilter("orderstatus", "in", Arrays.asList(new String[]{"3", "4"})));
        int orderToSendCount = OrderHelper.getOrdersCount(filterToSend);
        if (orderToSendCount > 0) {
            ((BillFormData) this.billData).updateValue("ordertosendcount", orderToSendCount);
            ((ExtBillView) this.view).hide("ordertosendcount", false);
        }
        //待收货
        QFilter filterToReceive = new QFilter("memberId", "=", memberId);
        // Only code "5" counts as awaiting receipt.
        filterToReceive.and(new QFilter("orderstatus", "=", "5"));
        int orderToReceiveCount = OrderHelper.getOrdersCount(filterToReceive);
        if (orderToReceiveCount > 0) {
            ((BillFormData) this.billData).updateValue("ordertoreceivecount", orderToReceiveCount);
            ((ExtBillView) this.view).hide("ordertoreceivecount", false);
        }
        //退换货
        int serversStatus = 1;
        int changingOrRefundingCount = getAfterSalesCount(memberId, serversStatus);
        if (changingOrRefundingCount > 0) {
            ((BillFormData) this.billData).updateValue("changingorrefundingcount", changingOrRefundingCount);
            ((ExtBillView) this.view).hide("changingorrefundingcount", false);
        }
        // The base load runs last, after all the field and visibility updates above.
        return super.onDataLoad(event);
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "ordertopay":// 待付款
                // Each order button passes its status code to the order list: "1" to pay, "3" to
                // send, "5" to receive, "7" complete.
                goToOrder("1");
                break;
            case "ordertosend":// 待发货
                goToOrder("3");
                break;
                case "ordertoreceive":// 待收货
                goToOrder("5");
                break;
                case "orderiscomplete":// 已完成
                goToOrder("7");
                break;
                case "dologin":// 登录
                OpenParam openParam=new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocolsm_center");
                // Reopens this same center view in a new window with force_login set to true.
                openParam.addCustomParam("force_login", Boolean.valueOf(true));
                ((ExtBillView)getView()).showView(openParam);
                break;
                case "item_qhzh":// 退出
                ExtWebContext ext = ((ExtBillView) this.getView()).getExtCtx();
                // The context is logged out before the view is refreshed.
                ext.logout();
                ((ExtBillView) this.view).refresh();
                break;
                case "changingorrefunding":// 退换货
                OpenParam refundParam = new OpenParam();
                refundParam.setTarget(OpenParam.OpenTarget.NewWindow);
                refundParam.setShowTitle(Boolean.TRUE);
                refundParam.setViewId("ocolsm_productchangorrefund");
                // The after-sales page receives ServersStatus as the integer 0.
                refundParam.addCustomParam("ServersStatus", 0);
                ((ExtBillView) this.getView()).showView(refundParam);
                break;
                case "ocolsm_orderinvoicelist":// 发票
                OpenParam invoiceParam = new OpenParam();
                invoiceParam.setTarget(OpenParam.OpenTarget.NewWindow);
                invoiceParam.setShowTitle(Boolean.TRUE);
                // Here, and for addresses below, the event id is used directly as the view id to
                // open.
                invoiceParam.setViewId(eventId);
                ((ExtBillView) this.getView()).showView(invoiceParam);
                break;
                case "ocolsm_addresslist":// 地址
                OpenParam addressParam = new OpenParam();
                addressParam.setTarget(OpenParam.OpenTarget.NewWindow);
                addressParam.setShowTitle(Boolean.TRUE);
                addressParam.setViewId(eventId);
                ((ExtBillView) this.getView()).showView(addressParam);
                break;
            default:
                // Any other id starting with "ocolsm_" is opened as a view in a new window; every
                // remaining id shows a fixed message instead.
                if (eventId.startsWith("ocolsm_")) {
                    OpenParam viewParam = new OpenParam();
                    viewParam.setTarget(OpenParam.OpenTarget.NewWindow);
                    viewParam.setShowTitle(Boolean.valueOf(true));
                    viewParam.setViewId(eventId);
                    ((ExtBillView)getView()).showView(viewParam);
                    break;
                }else{
                    ((ExtBillView) view).showMessage("\u6b64\u529f\u80fd\u6682\u672a\u5f00\u653e");
                }
                break;
        }
    }

    /**
     * 订单跳转页面
     */
    public void goToOrder(String status) {
        // Opens "ocolsm_myorder" in a new titled window, passing the given code as the "status"
        // parameter.
        OpenParam openParam = new OpenParam();
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        openParam.setShowTitle(Boolean.TRUE);
        openParam.setViewId("ocolsm_myorder");
        openParam.addCustomParam("status", status);
        ((ExtBillView) this.getView()).showView(openParam);
    }

    /**
     * 获取会员的售后单数量
     * @param memberId      会员Id
     * @param serversStatus 售后状态（1：单据状态不为F；2：单据状态为F）
     * @return 数量
     */
    public static int getAfterSalesCount(long memberId, int serversStatus) {
        // Matches bills through the order's member id. A serversStatus of 1 excludes status F, 2
        // requires F, and any other value adds no billstatus condition. Close and cancel status
        // must both be A. The count is the number of id rows the query returns.
        QFilter filter = new QFilter("ocolmm_aftersales.orderid.memberid", "=", memberId);
        if (serversStatus == 1) {
            filter.and(new QFilter("billstatus", "!=", "F"));
        } else if (serversStatus == 2) {
            filter.and(new QFilter("billstatus", "=", "F"));
        }
        filter.and(new QFilter("closestatus", "=", "A"));
        filter.and(new QFilter("cancelstatus", "=", "A"));
        DynamicObjectCollection coll = QueryServiceHelper.query("ocolmm_aftersales", "id", filter.toArray());
        return coll.size();
    }
}
