/*
 * Builds a mobile product detail page. On load it reads the item and SPU ids from the form's
 * custom parameters and asks the ocdbd ItemSaleContentService for the item's sale content in the
 * cached channel. It then fills the price, names, images and description into the bill data. When
 * the sale org's customer parameters enable inventory matching, it binds a delivery address and
 * sends a one-unit request to the SharedInventoryService. Clicks later read back the stored
 * fields: productcount decides whether add-to-cart and buy open the auxiliary-property picker or
 * act at once. The channelCache and addressId fields are shared by all these steps.
 */
package kd.occ.ocolsm.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.constants.InventoryParamConst;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.common.entity.ImgObject;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.SimpleMap;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocolsm.business.cart.CartHelper;
import kd.occ.ocolsm.business.config.ConfigHelper;
import kd.occ.ocolsm.business.member.AddressHelper;
import kd.occ.ocolsm.common.util.StringUtil;

public class ProductMobDetailPlugin extends ExtBillViewPlugin {
    /**
     * Read once when the plugin instance is created; every service call below takes its channel
     * id, sale org and currency sign from this object.
     */
    private DynamicObject channelCache = ConfigHelper.getChannelCache();
    /**
     * Written by bindAddress, then reloaded from the bill data in onDataLoad, and reloaded again
     * on the selectaddress click.
     */
    private long addressId = 0;

    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        DynamicObject data = super.onDataLoad(event);
        // A missing itemid becomes an empty string and a missing spuid becomes "0", so the later
        // length test on spuId treats "0" as having no SPU.
        String itemId = ((ExtBillView)this.view).getExtCtx().getForm().getCustomParam().getString("itemid");
        String spuId = ((ExtBillView)this.view).getExtCtx().getForm().getCustomParam().getString("spuid");
        itemId = itemId == null ? "" : itemId;
        spuId = spuId == null ? "0" : spuId;

        ((BillFormData)this.getBillData()).updateValue("itemid", itemId);
        ((BillFormData)this.getBillData()).updateValue("spuid", spuId);
        // A missing channel id reads as 0, which gives the one-character string "0"; that fails
        // the length test and falls through to the final message branch.
        String channelId = String.valueOf(channelCache.getLong("channelid.id"));
        if (channelId.length() > 1) {
            // The cart badge count is stored before the product query, so it is already set if the
            // query fails.
            int cartcount=getCartSumCount();
            ((BillFormData)this.billData).updateValue("cartcount", cartcount);

            // Extra fields to return, keyed by field path with the alias as the value; the aliases
            // unitid, baseunit and description_tag are the keys read from each product below.
            HashMap<String, String> map = new HashMap<>();
            map.put("materielid", "materielid");
            map.put("auxptyid", "auxptyid");
            map.put("itemid.saleunit", "unitid");
            map.put("itemid.baseunit", "baseunit");
            map.put("itemid.description_tag", "description_tag");

            String appendFields = SerializationUtils.toJsonString(map);

            // The reply carries code, msg, data (the product array) and count; only the code
            // "0000" is treated as success.
            JSONObject ReturnData = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "ItemSaleContentService", "queryItemDetail", new Object[]{"ocolmm_itemsale_content",channelId,spuId, itemId, appendFields });

            if ("0000".equals(ReturnData.get("code").toString())) {
                JSONArray products = ReturnData.getJSONArray("data");
                // A count above 1 shows the auxiliary-property panel. The value is also stored in
                // the bill data so onClick can choose between the picker and a direct action.
                int productCount = ReturnData.getIntValue("count");
                ((BillFormData)this.billData).updateValue("productcount", productCount);
                if (productCount > 1) {
                    ((ExtBillView)this.view).hide("auxpty_flexpanel", false);
                } else {
                    ((ExtBillView)this.view).hide("auxpty_flexpanel", true);
                }
                if (products.size()>0){
                    // The default "0" fails this test, so spumapids is left unset when no SPU id
                    // was passed.
                    if (spuId.length() > 1) {
                        String spumapIds = getEnableGroup(spuId,products);
                        ((BillFormData)this.billData).updateValue("spumapids", spumapIds);
                    }
                    // Only the first returned product is used for the displayed fields.
                    JSONObject item = products.getJSONObject(0);
                    List<ImgObject> lstImg = new ArrayList<>();
                    // Reads picture1 to picture5 and skips empty ones; each image id joins the
                    // slot with the item id, so slot 3 of item 1001 gets id img3_1001.
                    for (int j = 1; j < 6; j++) {
                        String picture = item.getString("picture"+j);
                        if (picture.length() > 0) {
                            ImgObject img = new ImgObject();
                            img.setWidth("360");
                            img.setHeight("360");
                            img.setId("img"+j+"_"+itemId);
                            img.setSrc(PictureUtil.getFileServerUrl() + picture);
                            lstImg.add(img);
                        }
                    }
                    ((BillFormData)this.billData).updateValue("price", StringUtil.setSign(item.getBigDecimal("memberprice"), 2, channelCache.getString("channelid.currency.sign")));
                    ((BillFormData)this.billData).updateValue("itemname", item.get("itemname"));
                    ((BillFormData)this.billData).updateValue("shorttitle", item.get("shorttitle"));
                    ((BillFormData)this.billData).updateValue("materielid", item.get("materielid"));
                    ((BillFormData)this.billData).updateValue("auxptyid", item.get("auxptyid").toString());
                    ((BillFormData)this.billData).updateValue("sel_content", item.get("itemname"));
                    ((BillFormData)this.billData).updateImgGroup("itemimg", lstImg);
                    ((BillFormData)this.billData).updateValue("descriptiontext", item.getString("description_tag"));
                    ((BillFormData)this.billData).updateValue("parametertext", "规格参数");
                    ((BillFormData)this.billData).updateValue("servicetext", "售后服务");

                    //进行判断是否开启显示地址
                    DynamicObject customerInfo = ConfigHelper.getCustomerParams(channelCache.getLong("channelid.saleorg.id"));
                    if (customerInfo != null) {
                        // This flag alone decides whether an address is bound and inventory is
                        // matched.
                        boolean isInventoryMatch = customerInfo.getBoolean("isinventorymatch");//是否进行全渠道库存匹配

                        if (isInventoryMatch) {
                            //获取会员地址信息
                            long memberId = ((ExtBillView) this.view).getExtCtx().getMemberId();
                            // bindAddress writes addressid and districtid into the bill data, and
                            // both are read back right after.
                            bindAddress(memberId);

                            addressId = ((BillFormData) getBillData()).getLong("addressid");
                            // The address panels are shown only when an address was actually
                            // found, meaning an id above 0.
                            if (addressId > 0)

                            {
                                ((ExtBillView) this.view).hide("addresspanel", false);
                                ((ExtBillView) this.view).hide("addressflexpanel", false);

                                ((BillFormData) getBillData()).updateValue("selectaddress", " ");

                                List<JSONObject> eachEntityList = new ArrayList<JSONObject>();
                                InventoryParamConst paramConst = new InventoryParamConst();

                                JSONObject eachEntity = new JSONObject();

                                // On the custom-parameter path this comes from the third "_"
                                // segment of streetdetailids; on the default-address path it comes
                                // from the address's districtId.
                                long districtId = ((BillFormData) getBillData()).getLong("districtid");

                                // One request entity asks for one unit, in both the sale unit and
                                // the base unit, for this item and variant at the bound district.
                                eachEntity.put("saleOrgId", channelCache.getLong("channelid.saleorg.id"));
                                eachEntity.put("saleChannelID", channelCache.getLong("channelid.id"));
                                eachEntity.put("itemId", itemId);
                                eachEntity.put("materialId", item.getLong("materielid"));
                                eachEntity.put("auxPtyID", item.getLong("auxptyid"));
                                eachEntity.put("unitId", item.getLong("unitid"));
                                eachEntity.put("unitQty", 1);
                                eachEntity.put("baseUnitID", item.get("baseunit"));
                                eachEntity.put("baseUnitQty", 1);
                                eachEntity.put("adminDivisionId", districtId);
                                eachEntity.put("customerKey", "");

                                eachEntityList.add(eachEntity);

                                // The list holds exactly the one entity built above.
                                List<JSONObject> resultJsons = (List<JSONObject>) DispatchServiceHelper.invokeBizService(
                                        "occ", "ococic", "SharedInventoryService",
                                        "matchDistributionWarehouse", new Object[]{eachEntityList});


                            }
                        }
                    }

                } else {
                    ((ExtBillView)this.view).showMessage("商品不存在");
                    // With an empty product list the user sees a message and is sent to the store
                    // index page.
                    goPage("ocolsm_index");
                }
            } else {
                ((ExtBillView)this.view).showMessage(ReturnData.get("msg").toString());
            }

       } else {
           ((ExtBillView)this.view).showMessage("商城未能找到对应渠道，请先设置对应渠道");
        }
        // The value returned is the one from the superclass; everything else was written into the
        // bill data through updateValue.
        return data;
    }

    public void onClick(ClickEvent clickevent) {
        String eventId = clickevent.getId();
        // Set during onDataLoad; with more than one product the buy and cart actions must first go
        // through variant selection.
        int productCount = ((BillFormData)this.getBillData()).getInt("productcount");

        switch (eventId) {
            case "addcart":
                // The clicked id goes into the picker parameters as btnname, so the picker is told
                // which action started it.
                if (productCount > 1) {
                    Map<String, Object> param = getParam(eventId);
                    ((ExtBillView)this.view).showAuxptyView(clickevent.getId(), "ocolsm_auxptytext", param);
                }else {
                    addCart();
                }
                break;
            case "gobuy":
                if (productCount > 1) {
                    Map<String, Object> param = getParam(eventId);
                    ((ExtBillView)this.view).showAuxptyView(clickevent.getId(), "ocolsm_auxptytext", param);
                }else {
                    // With a single product, checkout opens directly for one unit of this item,
                    // with auxpropid and spuid both 0.
                    long itemId = ((BillFormData)this.getBillData()).getLong("itemid");
                    OpenParam openParam = new OpenParam();
                    openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                    openParam.setShowTitle(Boolean.TRUE);
                    openParam.setViewId("ocolsm_checkout");
                    openParam.addCustomParam("itemid", String.valueOf(itemId));
                    openParam.addCustomParam("auxpropid", 0);
                    openParam.addCustomParam("spuid", 0);
                    openParam.addCustomParam("qty", 1);
                    ((ExtBillView)this.getView()).showView(openParam);
                }
                break;
            case "gohome":
                goPage("ocolsm_index");
                break;
            case "gocart":
                goPage("ocolsm_cart");
                break;
            // Unlike addcart and gobuy, this opens the picker whatever the product count is.
            case "sel_content": {
                Map<String, Object> param = getParam(eventId);
                ((ExtBillView)this.view).showAuxptyView(clickevent.getId(), "ocolsm_auxptytext", param);
                break;
            }
            case "selectaddress":
                // The current address, item and SPU ids are passed as strings to the address list,
                // opened with scene "3".
                addressId = ((BillFormData)this.getBillData()).getLong("addressid");
                long itemid = ((BillFormData)this.getBillData()).getLong("itemid");
                long spuid = ((BillFormData)this.getBillData()).getLong("spuid");

                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.setViewId("ocolsm_addresslist");
                openParam.addCustomParam("scene", "3");
                openParam.addCustomParam("addressid", String.valueOf(addressId));
                openParam.addCustomParam("itemid", String.valueOf(itemid));
                openParam.addCustomParam("spuid", String.valueOf(spuid));

                ((ExtBillView)this.getView()).showView(openParam);

                break;
        }
        // Runs after every case, including click ids that match no case.
        super.onClick(clickevent);
    }

    /**
     * Adds one unit of the item, with auxpropId 0, to the member's cart in the cached channel.
     * Success is judged by the cart total changing: 3 before and 4 after stores cartcount 4 and
     * shows the success message, while an unchanged total shows the failure message.
     */
    private void addCart() {
        long itemId = ((BillFormData)this.getBillData()).getLong("itemid");
        long memberId = ((ExtBillView) this.view).getExtCtx().getMemberId();
        // The row is built from the ocolsm_cartxml metadata so that it carries the itemId,
        // auxpropId and qty fields that CartHelper.addCartItems receives.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("ocolsm_cartxml");
        List<DynamicObject> data = new ArrayList<>(1);
        DynamicObject dataItem = new DynamicObject(entityType);
        dataItem.set("itemId", itemId);
        dataItem.set("auxpropId", 0L);
        dataItem.set("qty", 1);
        data.add(dataItem);
        int preCartSumCount=getCartSumCount();
        CartHelper.addCartItems(channelCache.getLong("channelid.id"), memberId, data);
        int cartSumCount=getCartSumCount();
        if (preCartSumCount!=cartSumCount){
            ((BillFormData)this.billData).updateValue("cartcount", cartSumCount);
            ((ExtBillView)this.view).showMessage("加入购物车成功");
        }else{
            ((ExtBillView)this.view).showMessage("加入购物车失败");
        }
    }

    /**
     * Opens the given view id in a new window with no custom parameters.
     */
    private void goPage(String pagename){
        OpenParam openParam=new OpenParam();
        openParam.setViewId(pagename);
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        ((ExtBillView)this.view).showView(openParam);
    }

    /**
     * Sums the qty of every cart line, checked or not, and truncates the total to an int: lines
     * with qty 2 and 1.5 give 3.5, which returns 3.
     */
    private int getCartSumCount() {
        long memberId = ((ExtBillView) this.view).getExtCtx().getMemberId();
        boolean isOnlySelectChecked=false;
        List<JSONObject> lstItemDetail = CartHelper.getCartItemDetails(channelCache.getLong("channelid.id"), memberId, isOnlySelectChecked);

        BigDecimal cartcount = lstItemDetail.stream().map(p -> p.getBigDecimal("qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return  cartcount.intValue();
    }

    /**
     * Packs the stored item, material, SPU and spec-map ids for the picker as strings, with skuid
     * taken from auxptyid and btnname set to the clicked id.
     */
    private Map<String, Object> getParam(String eventId) {
        Map<String, Object> param = new HashMap<>();
        String itemId = ((BillFormData)this.getBillData()).getString("itemid");
        param.put("itemid", itemId);
        String materielId = ((BillFormData)this.getBillData()).getString("materielid");
        param.put("materielid", materielId);
        String spuId = ((BillFormData)this.getBillData()).getString("spuid");
        param.put("spuid", spuId);
        String spumapIds = ((BillFormData)this.getBillData()).getString("spumapids");
        param.put("spumapids", spumapIds);
        String auxptyId = ((BillFormData)this.getBillData()).getString("auxptyid");
        String flexfieldId = "";
        if (Long.parseLong(spuId) > 0) {
            flexfieldId = spuId;
        } else {
            flexfieldId = auxptyId;
        }
        param.put("skuid", auxptyId);
        param.put("btnname", eventId);
        param.put("updateControlId", "auxptyid");
        return param;
    }

   /**
    * Returns the spec-map ids of the SPU's rows whose item and auxiliary-property pair appears
    * among the returned products, as a bracketed list. For example, matched rows with spumapids 11
    * and 12 give "[11,12]", and no match gives "[]".
    */
   private String getEnableGroup(String spuId, JSONArray products) {
       QFilter filter = new QFilter("id", "=", Long.valueOf(spuId));
       // Long.valueOf requires spuId to be numeric; onDataLoad calls this only for values longer
       // than one character.
       DynamicObjectCollection spuEntry = QueryServiceHelper.query("ocdbd_spu", "id,entryentity_specmap.id entryid,entryentity_specmap.spumapids spumapids,entryentity_specmap.itemid itemid,entryentity_specmap.auxptyid auxptyid", filter.toArray());
       String enableGroup = "[";
       for (DynamicObject item : spuEntry) {
           long itemId = item.getLong("itemid");
           long auxptyId = item.getLong("auxptyid");
           String spumapIds = item.getString("spumapids");
           Object[] matchedProducts = products.stream().filter(p -> ((JSONObject) p).getLong("itemid").longValue() == itemId && ((JSONObject) p).getLong("auxptyid").longValue() == auxptyId).toArray();
           if (matchedProducts.length > 0) {
               // A length of 1 means only "[" has been written so far, so the first match gets no
               // leading comma.
               enableGroup += enableGroup.length() == 1 ? spumapIds : "," + spumapIds;
           }
       }
        enableGroup += "]";
        return enableGroup;
    }

    /**
     * Uses the address passed in the custom parameters when its id is above 0; otherwise it falls
     * back to the member's default address. Either path writes addressid, the contact fields and
     * the region ids into the bill data.
     */
    protected void bindAddress(long memberId) {
        SimpleMap<String, Object> mapCustomParam = ((ExtBillView)this.view).getExtCtx().getForm().getCustomParam();
        addressId = mapCustomParam.getLong("addressid");
        if (addressId > 0) {
            String linkman = mapCustomParam.getString("linkman");
            String linkphone = mapCustomParam.getString("linkphone");
            String address = mapCustomParam.getString("address");
            String streetdetail = mapCustomParam.getString("streetdetail");
            String streetdetailids = mapCustomParam.getString("streetdetailids");
            String countryid = mapCustomParam.getString("countryid");
            ((BillFormData)this.getBillData()).updateValue("addressid", addressId);
            ((BillFormData)this.getBillData()).updateValue("linkman", linkman);
            ((BillFormData)this.getBillData()).updateValue("linkphone", linkphone);
            ((BillFormData)this.getBillData()).updateValue("mobile", StringUtil.mobileNumberPartHide(linkphone));
            ((BillFormData)this.getBillData()).updateValue("address", address);
            ((BillFormData)this.getBillData()).updateValue("streetdetail", streetdetail);
            ((BillFormData)this.getBillData()).updateValue("streetdetailids", streetdetailids);
            ((BillFormData)this.getBillData()).updateValue("provinceid",streetdetailids.split("_")[0]);//省
            ((BillFormData)this.getBillData()).updateValue("cityid",streetdetailids.split("_")[1]);//市
            ((BillFormData)this.getBillData()).updateValue("districtid",streetdetailids.split("_")[2]);//县区
            ((BillFormData)this.getBillData()).updateValue("countryid", countryid);

        } else {
            // Only a reply code of "0" is accepted; the first address is used only when its
            // district is above 0 and the resolved division has an id above 0.
            JSONObject addresses = AddressHelper.getDefaultAddress(memberId);
            if(addresses.get("code").toString().equals( "0")) {
                JSONArray items = addresses.getJSONArray("data");
                if (items != null) {
                    if (items.size() > 0) {
                        JSONObject item = items.getJSONObject(0);
                            long districtId = item.getLong("districtId");
                            if (districtId > 0) {
                                ExtDynamicObject region = AddressHelper.getFullDivision(districtId);

                                if(region.getLong("id")>0) {
                                    ((BillFormData) getBillData()).updateValue("addressid", item.getLong("id"));
                                    ((BillFormData) getBillData()).updateValue("linkman", item.getString("contact"));
                                    ((BillFormData) getBillData()).updateValue("linkphone", item.getString("phone"));
                                    ((BillFormData)this.getBillData()).updateValue("districtid", item.getLong("districtId"));
                                    ((BillFormData) getBillData()).updateValue("mobile", StringUtil.mobileNumberPartHide(item.getString("phone")));
                                    ((BillFormData) getBillData()).updateValue("address", item.getString("detailedAddress"));
                                    ((BillFormData)this.getBillData()).updateValue("streetdetail", region.getString("fullname").replaceAll("_","") + item.getString("detailedAddress"));

                                    // The first two "_" segments of fullids fill the province and
                                    // city; the district was already set from the address itself.
                                    String fullids = region.getString("fullids");
                                    ((BillFormData) getBillData()).updateValue("streetdetailids", region.getString("fullids"));
                                    ((BillFormData) getBillData()).updateValue("provinceid", fullids.split("_")[0]);//省
                                    ((BillFormData) getBillData()).updateValue("cityid", fullids.split("_")[1]);//市

                                    ((BillFormData) getBillData()).updateValue("countryid", item.getString("countryId"));
                                }
                            }

                    }
                }
            }
        }
    }

}
