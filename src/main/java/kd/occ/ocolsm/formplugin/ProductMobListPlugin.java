/*
 * Lists one page of mobile store products for the cached channel and opens the detail view for a
 * tapped row. onDataLoad reads classId and itemName from the custom parameters and turns the first
 * sort request into an order-by clause. getProducts then calls ocdbd
 * ItemSaleContentService.queryItemList and turns each returned product into a goodslist row.
 * onRowSelected passes the row's key and spuid to ocolsm_ProductMobDetail as the itemid and spuid
 * custom parameters.
 */
package kd.occ.ocolsm.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SelectAllEvent;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.form.view.base.ListFormData;
import kd.occ.ocolsm.business.config.ConfigHelper;
import kd.occ.ocolsm.business.product.ProductHelper;
import kd.occ.ocolsm.common.util.StringUtil;

//商品列表
public class ProductMobListPlugin extends ExtListViewPlugin{
    private DynamicObject channelCache = ConfigHelper.getChannelCache();

    public ListDataSet<?> onDataLoad(LoadDataEvent event) {
        ListDataSet listDataSet = new ListDataSet();
        String classId = ((ExtListView)this.view).getExtCtx().getForm().getCustomParam().getString("classId");
        String itemName = ((ExtListView)this.view).getExtCtx().getForm().getCustomParam().getString("itemName");
        // A channel id of 0 means no channel is configured; the page then shows a message and
        // returns no rows.
        String channelId = String.valueOf(channelCache.getLong("channelid.id"));//从缓存从获取
        String page = String.valueOf(event.getPage());
        String pageSize = String.valueOf(event.getPageSize());
        List<Map> lstOrderBy=event.getOrderBy();
        String orderField="";
        String sort="";
        if (lstOrderBy!=null){
            // Only the first sort entry is used, with "f" holding the sort field and "m" the
            // direction.
            orderField=lstOrderBy.get(0).get("f").toString();
            sort = lstOrderBy.get(0).get("m").toString();
        }

        String orderBy="";
        // With no sort requested, no case matches and orderBy stays empty, so getProducts applies
        // its default. For example, minpricesort with "desc" gives "minmemberprice desc", and any
        // direction other than "desc" sorts ascending.
        switch (orderField){
            case "comprehensivesort":
                orderBy = sort.equals("desc") ? "minmemberprice desc,createtime desc" : "minmemberprice asc,createtime asc";
                break;
            case "minpricesort":
                orderBy = sort.equals("desc") ? "minmemberprice desc" : "minmemberprice asc";
                break;
            case "createtimesort":
                orderBy = sort.equals("desc") ? "createtime desc" : "createtime asc";
                break;
        }
        if(channelId.equals("0")){
            ((ExtListView)this.view).showMessage("商城未能找到对应渠道，请先设置对应渠道ID");
        }else {
            classId= classId==null?"":classId;
            // The service takes an array of class ids; here it holds the single id, or an empty
            // string when none was passed.
            String[] arrayClassId={classId};
            DynamicObjectCollection pageData = this.getProducts(channelId, itemName, orderBy, arrayClassId, page, pageSize);
            listDataSet.setRows(pageData);

        }

        return listDataSet;
    }

    public void onRowSelected(SelectAllEvent selectAllEvent) {
        SelectedRow selectedRow = selectAllEvent.getCurrentRow();
        int rowIndex = selectedRow.getRow();
        Object pkValue = selectedRow.getPkValue();
        DynamicObject SelectedRowData=((ListFormData)this.getBillData()).getEntryRowData("goodslist",rowIndex);
        // When no row data is found at the index, the detail view gets spuid "0".
        String spuid=SelectedRowData!=null?SelectedRowData.getString("spuid"):"0";
        OpenParam openParam = new OpenParam();
        openParam.setViewId("ocolsm_ProductMobDetail");
        openParam.setPkValue(pkValue);
        openParam.addCustomParam("itemid", pkValue.toString());
        openParam.addCustomParam("spuid", spuid);
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        ((ExtListView)this.view).showView(openParam);
    }

    //获取商城商品
    private DynamicObjectCollection getProducts(String channelId,String itemName,String orderBy,String[] arrayClassId,String page,String pageSize){
        HashMap<String, String> map = new HashMap<>();
        DynamicObjectCollection pageData=new DynamicObjectCollection();
        map.put("createtime", "createtime");
        map.put("materielid", "materielid");
        String appendFields = SerializationUtils.toJsonString(map);
        // The default ordering is by lowest member price ascending, then by creation time.
        if(orderBy.equals("")){
            orderBy="minmemberprice asc,createtime asc";
        }
        JSONObject ReturnData= (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "ItemSaleContentService", "queryItemList", new Object[]{"ocolmm_itemsale_content",
                channelId,itemName,arrayClassId,orderBy,page,pageSize,appendFields});
        if("0000".equals(ReturnData.get("code").toString())){
            JSONArray Products=ReturnData.getJSONArray("data");
            for (int i=0;i<Products.size();i++){
                JSONObject item=Products.getJSONObject(i);
                DynamicObject itemData = ((ListFormData) this.getBillData()).createNewEntryDynamicObject("goodslist");
                // The row key is the item id, which onRowSelected later sends to the detail view
                // as itemid.
                itemData.set("id",item.get("itemid"));

                itemData.set("limg", PictureUtil.getFileServerUrl() + (String) item.get("thumbnail"));
                itemData.set("lname",(String) item.get("itemname"));
                itemData.set("spuid",item.get("spuid"));
                itemData.set("materielid",item.get("materielid"));

                String strminmemberprice = item.get("minmemberprice").toString();
                // Empty price text becomes "0.00". The text is parsed as a double and formatted to
                // two decimals with the channel currency sign, so "12.5" displays as 12.50 with
                // that sign.
                strminmemberprice = strminmemberprice.equals("") ? "0.00" : strminmemberprice;
                BigDecimal minMemberPrice = BigDecimal.valueOf(Double.parseDouble(strminmemberprice));
                itemData.set("lprice", StringUtil.setSign(minMemberPrice,2,channelCache.getString("channelid.currency.sign")));


                pageData.add(itemData);
            }
        }else {
            ((ExtListView) this.view).showMessage(ReturnData.get("msg").toString());
        }

        //测试汇率
        Date date = new Date();// 获取一个Date对象
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
        System.out.println(df.format(date));
        ProductHelper.getExchangeRate(null,1L,date);


        return pageData;
    }

}
