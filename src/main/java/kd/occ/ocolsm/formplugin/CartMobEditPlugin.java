/*
 * Runs the mobile cart page. afterDataLoad copies the member's cart lines for the channel into the
 * goodslist entry, preselects lines whose ischecked is "1", and switches between the empty and
 * non-empty panels. Quantity edits, row selection and select-all are written back to the cart
 * through CartHelper, and countTotalQtyAndAmount then recomputes the total and the buy button from
 * the rows given to it. Clicks delete a line, open checkout or home, or open a product's detail
 * view.
 */
package kd.occ.ocolsm.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.RowSelectionStatus;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SelectAllEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocolsm.business.cart.CartHelper;
import kd.occ.ocolsm.business.config.ConfigHelper;
import kd.occ.ocolsm.common.util.BigDecimalUtil;
import kd.occ.ocolsm.common.util.ObjectUtil;
import kd.occ.ocolsm.common.util.StringUtil;

public class CartMobEditPlugin extends ExtBillViewPlugin {

    /**
     * Supplies the channel id for cart lookups and the currency sign for every formatted amount.
     */
    private DynamicObject channelCache = ConfigHelper.getChannelCache();

    /**
     * Key of the entry grid that holds one row per cart line.
     */
    private static final String itementrys = "goodslist";

    @Override
    public void afterDataLoad(LoadDataEvent event){

        long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
        List<JSONObject> lstItemDetail = CartHelper.getCartItemDetails(channelCache.getLong("channelid.id"), memberId,false);
        // An empty cart shows the isempty panel and a zero total; rows and selection are built
        // only when lines exist.
        if(lstItemDetail.size()>0) {
            ((ExtBillView) view).hide("isnotempty", false);
            ((ExtBillView) view).hide("isempty", true);
            List<RowSelectionStatus> lstRowSelectionStatus = new ArrayList<RowSelectionStatus>();
            // rowIndex rises for every line added, so each selection index matches the position of
            // the entry row built in the same pass.
            int rowIndex = 0;
            for (JSONObject item : lstItemDetail) {
                //初始化分录每行是否需要选中
                if(item.getString("ischecked").equals("1")){
                    RowSelectionStatus rowSelectionStatus = new RowSelectionStatus(rowIndex, true);
                    lstRowSelectionStatus.add(rowSelectionStatus);
                }
                DynamicObject dataObject = ((BillFormData) this.getBillData()).createNewEntryDynamicObject(itementrys);
                dataObject.set("id", item.getLong("id"));
                dataObject.set("pspuid", item.getLong("pspuid"));
                dataObject.set("itemname", item.getString("itemname"));
                dataObject.set("itemid", item.getLong("itemid"));
                // The stored thumbnail path is prefixed with the file server URL to make it
                // loadable.
                dataObject.set("thumbnail", PictureUtil.getFileServerUrl() + item.getString("thumbnail"));
                dataObject.set("qty", BigDecimalUtil.setScale(item.getBigDecimal("qty"), 0));
                dataObject.set("price", BigDecimalUtil.setScale(item.getBigDecimal("memberprice"), 2));
                dataObject.set("signprice", StringUtil.setSign(item.getBigDecimal("memberprice"),2,channelCache.getString("channelid.currency.sign")));
                //小记
                BigDecimal amount = BigDecimalUtil.setScale(item.getBigDecimal("memberprice").multiply(item.getBigDecimal("qty")),2);
                dataObject.set("amount", amount);
                //动态对象添加一行分录
                ((BillFormData) this.getBillData()).addEntryRow(itementrys, dataObject);
                rowIndex++;
            }
            //如果需要选中，则设置前台选中
            if(lstRowSelectionStatus.size()>0) {
                ((ExtBillView) view).setRowSelection(itementrys, lstRowSelectionStatus);
            }
            //控制结算按钮
            else{
                ((ExtBillView) view).disable("buy",true);
                ((BillFormData) this.getBillData()).updateValue("totalamount", StringUtil.setSign(BigDecimal.ZERO,2,channelCache.getString("channelid.currency.sign")));
            }
        }
        else{
            ((ExtBillView) view).hide("isnotempty", true);
            ((ExtBillView) view).hide("isempty", false);
            ((BillFormData) this.getBillData()).updateValue("totalamount", StringUtil.setSign(BigDecimal.ZERO,2,channelCache.getString("channelid.currency.sign")));
        }
    }

    @Override
    protected void onClick(ClickEvent event) {
        //事件id，eventId
        String eventId = event.getId();
        //根据事件Id判断是哪个事件
        switch (eventId)
        {
            case "delitem":
                // The row's primary key is cast to String and parsed, so it must arrive as a
                // numeric string.
                Long id = Long.parseLong((String) event.getCurrentRow().getPkValue());
                List<Long> lstCartId = new ArrayList<Long>();
                lstCartId.add(id);
                long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
                CartHelper.deleteCartByIds(memberId, lstCartId);
                //刷新表单
                ((ExtBillView) view).refresh();
                break;
            // Checkout opens with no custom parameters, unlike the single-item purchase in
            // AuxptyPlugin.
            case "buy":
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocolsm_checkout");
                ((ExtBillView) this.getView()).showView(openParam);
                break;
            case "goindex":
                openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocolsm_index");
                ((ExtBillView) this.getView()).showView(openParam);
                break;
            // Both the picture and the name open the product detail using that row's itemid and
            // pspuid.
            case "thumbnail":
            case "itemname":
                DynamicObject currentRow = ((BillFormData) this.getBillData()).getEntryRowData(itementrys, event.getCurrentRow());
                OpenParam itemparam = new OpenParam();
                itemparam.setViewId("ocolsm_productmobdetail");
                itemparam.addCustomParam("itemid", currentRow.getString("itemid"));
                itemparam.addCustomParam("spuid", currentRow.getString("pspuid"));
                itemparam.setTarget(OpenParam.OpenTarget.NewWindow);
                ((ExtBillView) view).showView(itemparam);
                break;
        }
        // The parent handler runs after this plugin's own handling.
        super.onClick(event);
    }

    //修改事件
    protected void onDataChange(DataChangeEvent event) {
        long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
        //获取事件源的key
        String eventId = event.getId();
        //根据key判断触发事件的对象
        switch (eventId) {
            case "qty": {
                DynamicObject currentRow = ((BillFormData) this.getBillData()).getEntryRowData(itementrys, event.getRow());
                BigDecimal price = currentRow.getBigDecimal("price");
                BigDecimal qty = ObjectUtil.toBigDecimal(event.getValue());
                // A quantity of zero or less, or a cleared one, is replaced by 1, both in the value
                // used below and in the row. Entering 0 therefore gives amount = price.
                if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                    qty = new BigDecimal("1");
                    ((BillFormData) this.getBillData()).updateValue("qty", event.getRow(), "1");
                }
                // Subtotal uses the corrected quantity; for example, price 12.50 with qty 0
                // becomes qty 1 and amount 12.50.
                BigDecimal amount=BigDecimalUtil.setScale(price.multiply(qty),2);
                ((BillFormData) this.getBillData()).updateValue("amount", event.getRow(), amount);
                // The new quantity is saved to the cart before totals are redone.
                CartHelper.updateCartQtyById(memberId, currentRow.getLong("id"), qty);
                // Totals cover only the selected rows, so editing an unselected row changes its
                // amount but not the total.
                List<SelectedRow> selectRows = event.getSelections("goodslist");
                DynamicObjectCollection dataList = ((BillFormData) this.getBillData()).getEntryRowData(itementrys, selectRows);
                countTotalQtyAndAmount(dataList);
                break;
            }
            default:
                break;
        }
    }

    //选中行事件
    @Override
    protected void onRowSelected(SelectAllEvent event) {
        long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
        List<SelectedRow> selectRows = event.getSelections("goodslist");
        // Each selected row's key is parsed as a long cart id, and those lines are marked checked.
        List<Long> lstCartId =selectRows.stream().map(r->Long.parseLong(r.getPkValue().toString())).collect(Collectors.toList());
        CartHelper.updateCartCheckedByIds(memberId,lstCartId,true);
        DynamicObjectCollection selectDatas = ((BillFormData) this.getBillData()).getEntryRowData(itementrys, selectRows);
        countTotalQtyAndAmount(selectDatas);
        super.onRowSelected(event);
    }

    //全选事件
    @Override
    protected void onRowSelectedAll(SelectAllEvent event) {
        long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
        // The allselect field's value decides both the totals and the checked flag sent to the
        // cart.
        boolean isSelectAll = ((BillFormData) this.getBillData()).getBoolean("allselect");
        if (isSelectAll) {
            //全选，汇总
            DynamicObjectCollection dataList = ((BillFormData) this.getBillData()).getEntryRowData(itementrys);
            countTotalQtyAndAmount(dataList);
        }
        else{
            //反选，结果清零
            countTotalQtyAndAmount(null);
        }
        // No id list is passed here, only the checked flag equal to allselect.
        CartHelper.updateCartCheckedByIds(memberId,null,isSelectAll);
        super.onRowSelectedAll(event);
    }

    /***
     * 合计数量和金额
     * @param dataList
     */
    private void countTotalQtyAndAmount(List<DynamicObject> dataList)
    {
        BigDecimal totalQty=BigDecimal.ZERO;
        // Starts at scale 2 so an empty or null selection still shows 0.00.
        BigDecimal totalAmount=BigDecimalUtil.setScale(BigDecimal.ZERO,2);
        if(dataList!=null){
            //合计页面中已经选中的数量和金额
            if(dataList.size()>0)
            {
                for(DynamicObject data:dataList)
                {
                    totalQty=totalQty.add(data.getBigDecimal("qty"));
                    totalAmount=totalAmount.add(data.getBigDecimal("amount"));
                }
            }
        }
        //更新小记和合计数量
        ((BillFormData) this.getBillData()).updateValue("totalamount", StringUtil.setSign(totalAmount,2,channelCache.getString("channelid.currency.sign")));

        // A quantity above 99 shows "99+"; for example, 100 shows 99+ and 99 shows (99).
        if (totalQty.compareTo(new BigDecimal("99")) > 0) {
            ((ExtBillView)view).updateControlName("buy","去结算（99+）");
        }
        else{
            ((ExtBillView)view).updateControlName("buy","去结算（"+BigDecimalUtil.setScale(totalQty,0)+"）");
        }
        // Buy is disabled whenever the summed amount is exactly zero, including a selection made
        // up only of zero-priced lines.
        if(totalAmount.compareTo(BigDecimal.ZERO)==0){
            ((ExtBillView)view).disable("buy",true);
        }
        else{
            ((ExtBillView)view).disable("buy",false);
        }
    }
}
