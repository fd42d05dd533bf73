/*
 * Fills an after-sales detail form for the signed-in member and handles the form's cancel and
 * return buttons. After data loads, it reads the ServersStatus and aftersalesid custom parameters
 * and stores both on the form. It then asks OrderHelper for the bill's rows: the first row fills
 * the header fields, and every row becomes a goodslist entry. When no rows come back, it opens
 * ocolsm_aftersaleslist instead and passes the stored status on. getAfterSalesStatusId turns the
 * bill status letter and bill type into a numeric status and also shows buttons, so it must run
 * after the cancel button has been hidden.
 */
package kd.occ.ocolsm.formplugin;

import java.text.SimpleDateFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocolsm.business.member.OrderHelper;

public class AfterSalesDetailPlugin extends ExtBillViewPlugin {
    /**
     * Entry key shared by createNewEntryDynamicObject and addEntryRow, so each created row lands
     * in the same grid it was built for.
     */
    private static final String itementrys = "goodslist";

    @Override
    public void afterDataLoad(LoadDataEvent event) {
        // Kept on the form so that both the empty-result branch and a successful cancel can send
        // the same status back to the list view.
        String ServersStatus = ((ExtBillView)this.view).getExtCtx().getForm().getCustomParam().getString("ServersStatus");
        ((BillFormData)this.getBillData()).updateValue("serversstatus", ServersStatus);

        long memberId = ((ExtBillView)this.view).getExtCtx().getMemberId();
        // Stored on the form because goToCancel later reads the id from the bill data, not from
        // the custom parameters.
        long afterSalesid = ((ExtBillView)this.view).getExtCtx().getForm().getCustomParam().getLong("aftersalesid");
        ((BillFormData)this.getBillData()).updateValue("aftersalesid", afterSalesid);

        // Each returned row is one product line of the same bill; header fields below are taken
        // from the first row only.
        DynamicObjectCollection aftersalesdetail = OrderHelper.getAfterSalesDetail(memberId ,afterSalesid);
        if(!aftersalesdetail.isEmpty()) {
            DynamicObject aftersalesitem = aftersalesdetail.get(0);
            String afterSalesStatus = aftersalesitem.getString("billstatus");
            int billTypeId = aftersalesitem.getInt("billtype");
            String createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(aftersalesitem.getDate("createtime"));
            String returnReason = aftersalesitem.getString("returnreason");

            String billTypeName = "";
            // Only bill types 3, 4 and 5 get a display name; any other type leaves the name empty.
            switch(billTypeId) {
                case 3:
                    billTypeName = "退货";
                    break;
                case 4:
                    billTypeName = "换货";
                    break;
                case 5:
                    billTypeName = "返修";
                    break;
                default:
                    break;
            }

            String returnReasonName = "";
            // Reason codes "1" to "6" map to display texts; an unknown code leaves the text empty.
            switch(returnReason) {
                case "1":
                    returnReasonName = "包装损坏";
                    break;
                case "2":
                    returnReasonName = "商品与页面描述不符";
                    break;
                case "3":
                    returnReasonName = "少/错商品";
                    break;
                case "4":
                    returnReasonName = "质量问题";
                    break;
                case "5":
                    returnReasonName = "发错货";
                    break;
                case "6":
                    returnReasonName = "其他";
                    break;
                default:
                    break;
            }


            ((ExtBillView)this.view).hide("gotocancel", true);
            // The cancel button was hidden just before this call, and this method shows it again
            // only for statuses A and B. Calling it before the hide would leave cancel hidden for
            // every bill.
            int afterSalesStatusId = this.getAfterSalesStatusId(afterSalesStatus, billTypeId);

            ((BillFormData)this.getBillData()).updateValue("aftersalesstatus", afterSalesStatusId);
            ((BillFormData)this.getBillData()).updateValue("billno", aftersalesitem.getString("billno"));
            ((BillFormData)this.getBillData()).updateValue("createtime", createTime);
            ((BillFormData)this.getBillData()).updateValue("billtypename", billTypeName);
            ((BillFormData)this.getBillData()).updateValue("returnreasonname", returnReasonName);
            ((BillFormData)this.getBillData()).updateValue("comment", aftersalesitem.getString("comment"));
            ((BillFormData)this.getBillData()).updateValue("customerreceivermember", aftersalesitem.getString("customerreceivermember"));
            ((BillFormData)this.getBillData()).updateValue("customerreceiverphone", aftersalesitem.getString("customerreceiverphone"));
            ((BillFormData)this.getBillData()).updateValue("customerreceiveraddress", aftersalesitem.getString("customerreceiveraddress"));

            // Loops over all rows, the first one included, so each product line of the bill
            // becomes one goodslist entry.
            for(DynamicObject afterSalesProduct : aftersalesdetail) {
                DynamicObject itemData = ((BillFormData)this.getBillData()).createNewEntryDynamicObject(this.itementrys);
                long opid = afterSalesProduct.getLong("opid");
                // opid holds an order entry id; it is matched against ocolmm_ordersentry.id to
                // fetch that line's model name.
                QFilter orderfilter = new QFilter("ocolmm_ordersentry.id", "=", opid);
                DynamicObjectCollection orders = QueryServiceHelper.query("ocolmm_orders",
                        "id orderid,billno orderno,ocolmm_ordersentry.modelnumname modelnumname",
                        orderfilter.toArray());
                // If several order rows match, the last model name wins; with no match the name
                // stays empty and the item name just ends with two spaces.
                String modelnumname = "";
                for(DynamicObject ordersitem : orders) {
                    modelnumname = ordersitem.getString("modelnumname");
                }
                itemData.set("itemname", afterSalesProduct.getString("itemname") + "  " + modelnumname);
                // The stored image path is appended to the file server URL to form the displayed
                // address.
                itemData.set("itemimg", PictureUtil.getFileServerUrl() + (String)afterSalesProduct.get("itemimg"));
                itemData.set("itemnumber", afterSalesProduct.getString("itemnumber"));
                itemData.set("price", afterSalesProduct.getBigDecimal("actualunitprice"));
                // Quantity is shown as text with a multiplication sign in front, e.g. qty 2
                // becomes "×2".
                itemData.set("qty", "×" + afterSalesProduct.getInt("qty"));
                ((BillFormData)this.getBillData()).addEntryRow(this.itementrys, itemData);
            }
        }else {
            // With no detail rows, the user is sent back to the list with the status value they
            // arrived with.
            int afterSalesStatus = ((BillFormData)this.getBillData()).getInt("serversstatus");
            OpenParam openParam = new OpenParam();
            openParam.setTarget(OpenParam.OpenTarget.NewWindow);
            openParam.setShowTitle(Boolean.TRUE);
            openParam.setViewId("ocolsm_aftersaleslist");
            openParam.addCustomParam("ServersStatus", afterSalesStatus);
            ((ExtBillView)this.getView()).showView(openParam);
        }



    }

    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        // Defers to the default load; the form fields are filled afterwards in afterDataLoad.
        return super.onDataLoad(event);
    }


    /**
     * Maps the bill status letter to a numeric status and shows the buttons that apply to it. "A"
     * and "B" both give 1 and show cancel, "C" gives 2 and shows the return button, "D" gives 3,
     * "F" 7 and "G" 8. Any other letter gives 0.
     */
    protected int getAfterSalesStatusId(String afterSalesStatus, int billTypeId) {
        int afterSalesStatusId = 0;

        switch(afterSalesStatus) {
            case "A":
                afterSalesStatusId = 1;
                ((ExtBillView)this.view).hide("gotocancel", false);
                break;
            case "B":
                afterSalesStatusId = 1;
                ((ExtBillView)this.view).hide("gotocancel", false);
                break;
            case "C":
                afterSalesStatusId = 2;
                ((ExtBillView)this.view).hide("itemreturnbtn", false);
                break;
            case "D":
                afterSalesStatusId = 3;
                break;
            case "E":
                // For "E" the result depends on bill type: 3 gives 5, 4 gives 4, 5 gives 6, and
                // any other type 0. Every inner branch returns, so this case never falls through
                // into "F".
                switch(billTypeId) {
                    case 3:
                        afterSalesStatusId = 5;
                        return afterSalesStatusId;
                    case 4:
                        afterSalesStatusId = 4;
                        return afterSalesStatusId;
                    case 5:
                        afterSalesStatusId = 6;
                        return afterSalesStatusId;
                    default:
                        return afterSalesStatusId;
                }
            case "F":
                afterSalesStatusId = 7;
                break;
            case "G":
                afterSalesStatusId = 8;
        }
        return afterSalesStatusId;
    }

    @Override
    protected void onClick(ClickEvent event) {
        // Only gotocancel and itemreturnbtn are handled here; all other ids go straight to the
        // base handler.
        String eventId = event.getId();
        switch(eventId) {
            case "gotocancel":
                this.goToCancel();
                break;
            case "itemreturnbtn":
                // 获取售后单编号
                String aftersalesno = ((BillFormData)this.getBillData()).getString("billno");

                // The product return page gets the bill number taken from the form and is told the
                // list view is the page to go back to.
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.setViewId("ocolsm_productreturn");
                openParam.addCustomParam("aftersalesno", aftersalesno);
                openParam.addCustomParam("previouspage", "ocolsm_aftersaleslist");
                ((ExtBillView)this.getView()).showView(openParam);

                break;
            default:
                break;
        }

        // The base handler runs after the local handling for every click.
        super.onClick(event);
    }

    private void goToCancel() {
        // 初始化撤销数据
        long memberId = ((ExtBillView)this.view).getExtCtx().getMemberId();
        long afterSalesid = ((BillFormData)this.getBillData()).getLong("aftersalesid");
        // The helper returns an empty string on success; any other text is shown to the user as
        // the failure message.
        String msg = OrderHelper.cancelAfterSales(memberId, afterSalesid);

        // On success the user goes back to the list with the same status the detail page was
        // opened with.
        if (msg.equals("")) {
            int afterSalesStatus = ((BillFormData)this.getBillData()).getInt("serversstatus");
            OpenParam openParam = new OpenParam();
            openParam.setTarget(OpenParam.OpenTarget.NewWindow);
            openParam.setShowTitle(Boolean.TRUE);
            openParam.setViewId("ocolsm_aftersaleslist");
            openParam.addCustomParam("ServersStatus", afterSalesStatus);
            ((ExtBillView)this.getView()).showView(openParam);
        }else {
            ((ExtBillView)this.view).showMessage(msg);
        }
    }
}
