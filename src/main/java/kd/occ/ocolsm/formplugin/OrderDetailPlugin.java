/*
 * Form plugin for an order detail bill view. On data load it looks up the customer id of the
 * default mall record. If none is found it shows a message and returns the loaded data unchanged;
 * otherwise it appends five generated rows to the "goodsList" entry. A click builds a query filter
 * on a begin date before now, narrowed by an order type code chosen from the clicked control's id.
 */
package kd.occ.ocolsm.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;

public class OrderDetailPlugin extends ExtBillViewPlugin {
    /**
     * Entry key used both to create each row object and to add it, so the two calls must use the
     * same key.
     */
    private static final String itementrys = "goodsList";
    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {

        DynamicObject data = super.onDataLoad(event);
        String customerid = getCustomerId();
        // getCustomerId returns "" only when the mall query yields no rows, so this branch means
        // no default mall record exists.
        if(customerid.equals("")){
            ((ExtBillView) view).showMessage("商城未能找到对应渠道，请先设置对应渠道ID");
            return data;
        }

        // Rows get ids base plus i for i from 1 to 5, so the first row has id and order_no
        // 100000001 and the last 100000005.
        int orderId = 100000000;
        for (int i = 1; i < 6; i++) {
            DynamicObject dataObject = ((BillFormData) getBillData()).createNewEntryDynamicObject(itementrys);
            dataObject.set("id", Integer.toUnsignedLong(orderId+i));
            dataObject.set("order_no", Integer.toString(orderId+i));
            dataObject.set("order_type", "订单类型" + i);
            dataObject.set("itemName", "订单商品" + i);
            dataObject.set("itemNumber", "订单商品编码" + i);
            dataObject.set("pdt_price", BigDecimal.valueOf(500));
            dataObject.set("pdt_num", 1);
            ((BillFormData) getBillData()).addEntryRow(itementrys, dataObject);
        }


        return data;
    }

    @Override
    public void onClick(ClickEvent event) {
        String eventId = event.getId();
        QFilter filter = new QFilter("olmm_homeflashadentry.fadbegindate", "<", new Date());
        // The control id picks the order type code, so "myorder_dfh" adds FORDERTYPE = "3"; an
        // unmatched id leaves only the date condition.
        switch (eventId){
            case "myorder_all":
                filter.and(new QFilter("FORDERTYPE","=","1001"));
                break;
            case "myorder_dfk":
                filter.and(new QFilter("FORDERTYPE","=","1"));
                break;
            case "myorder_dfh":
                filter.and(new QFilter("FORDERTYPE","=","3"));
                break;
            case "myorder_yfh":
                filter.and(new QFilter("FORDERTYPE","=","5"));
                break;
            case "myorder_ywc":
                filter.and(new QFilter("FORDERTYPE","=","7"));
                break;
        }
        getCustomerId();

    }

    /**
     * Queries ocolmm_mallinfo rows with isdefault = "1" and copies each customerid into an
     * ExtDynamicObject. It returns the first row's value, read as a BigDecimal and printed, or ""
     * when the query returns nothing.
     */
    private String getCustomerId(){
        QFilter filter = new QFilter("isdefault","=","1");
        DynamicObjectCollection mallInfos = QueryServiceHelper.query("ocolmm_mallinfo",
                "customerid", filter.toArray());
        List<ExtDynamicObject> mallInfoList = new ArrayList<>();
        for (DynamicObject item : mallInfos){
            ExtDynamicObject mallInfo = new ExtDynamicObject();
            mallInfo.put("customerid",item.getString("customerid"));
            mallInfoList.add(mallInfo);
        }
        String customerid = "";
        if(mallInfoList.size()>0){
            customerid = mallInfoList.get(0).getBigDecimal("customerid").toString();
        }
        return customerid;
    }

}
