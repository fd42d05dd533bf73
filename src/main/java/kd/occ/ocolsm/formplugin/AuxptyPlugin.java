/*
 * Drives a specification-choice popup opened over a product page. On load it copies the ids passed
 * by the opener into the form, and btnname decides which pair of buttons is visible. A buy or
 * add-to-cart click gets an item id and auxiliary property id from one of two places: the spu
 * detail in "sputest", or the sku in "skutest" together with the "item" field. It then opens
 * checkout or adds one unit to the member's cart, and onClick closes the popup unless no
 * specification was chosen. A flex-group change runs setAuxptyPrice, which stores the price plus
 * itemid, auxptyid and isspu; afterClose reads these back to refresh the parent form's price and
 * text.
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocepfp.common.entity.Auxpty;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.Convert;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.CloseEvent;
import kd.occ.ocepfp.core.form.event.GetEnableGroupEvent;
import kd.occ.ocepfp.core.form.event.InitViewEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.AbstractExtFormPlugin;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.AbstractFormData;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocepfp.core.service.auxpty.AuxptyHelper;
import kd.occ.ocolsm.business.cart.CartHelper;
import kd.occ.ocolsm.business.config.ConfigHelper;
import kd.occ.ocolsm.common.util.StringUtil;

/**
 * @Description 商品规格
 */
public class AuxptyPlugin extends ExtBillViewPlugin {

    /**
     * Read once per plugin instance; every cart call, remote query and price format here takes
     * "channelid.id" or "channelid.currency.sign" from it.
     */
    private DynamicObject channelCache = ConfigHelper.getChannelCache();

    @Override
    public boolean initView(InitViewEvent initViewEvent) {
        return super.initView(initViewEvent);
    }

    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        DynamicObject data = super.onDataLoad(event);
        // 商品

        long materielId = event.getCustomParam().getLong("materielid");
        ((BillFormData) getBillData()).updateValue("materialid", materielId);

        // 基础资料

        long itemId = event.getCustomParam().getLong("itemid");
        ((BillFormData) getBillData()).updateValue("item", itemId);
        ((BillFormData) getBillData()).updateValue("itemid", itemId);
        // spuID
        long spuId = event.getCustomParam().getLong("spuid");
        ((BillFormData) getBillData()).updateValue("spuid", spuId);
        ((BillFormData) getBillData()).updateValue("spu", spuId);
        // skuID
        long skuId = event.getCustomParam().getLong("skuid");
        // A skuId of 0 or less leaves skutest empty, so a later click with no sputest value shows
        // the choose-a-specification message instead of proceeding.
        if (skuId > 0) {
            ((BillFormData) getBillData()).updateValue("skutest", skuId);
        }
        // 所有规格Id
        String spumapIds = event.getCustomParam().getString("spumapids");
        ((BillFormData) getBillData()).updateValue("spumapids", spumapIds);

        String btnName = event.getCustomParam().getString("btnname");
        // The addcart and gobuy openers show only their own confirm button, while sel_content
        // shows both plain buttons and hides both confirms. Any other value leaves visibility
        // unchanged, and a null btnname makes the String switch throw NullPointerException.
        switch (btnName) {
            case "addcart": //加入购物车
                ((ExtBillView) view).hide("auxpty_gobuy", true);
                ((ExtBillView) view).hide("auxpty_addcart", true);
                ((ExtBillView) view).hide("auxpty_gobuy_confirm", true);
                ((ExtBillView) view).hide("auxpty_addcart_confirm", false);
                break;
            case "gobuy": //立即购买
                ((ExtBillView) view).hide("auxpty_gobuy", true);
                ((ExtBillView) view).hide("auxpty_addcart", true);
                ((ExtBillView) view).hide("auxpty_gobuy_confirm", false);
                ((ExtBillView) view).hide("auxpty_addcart_confirm", true);
                break;
            case "sel_content": //切换内容
                ((ExtBillView) view).hide("auxpty_gobuy", false);
                ((ExtBillView) view).hide("auxpty_addcart", false);
                ((ExtBillView) view).hide("auxpty_gobuy_confirm", true);
                ((ExtBillView) view).hide("auxpty_addcart_confirm", true);
                break;
            default:
        }
        return data;
    }

    @Override
    public void afterDataLoad(LoadDataEvent event) {


        super.afterDataLoad(event);
    }

    @Override
    protected void onClick(ClickEvent event) {
        super.onClick(event);
        // Lower-cased so the lower-case case labels match whatever case the control id arrives in.
        String eventId = event.getId().toLowerCase();
        // The view is closed after every click, whatever the id, except where goBuy or addCart
        // returned early after showing the specification message, so that a spec can be chosen.
        boolean done = true;
        switch (eventId) {
            case "auxpty_gobuy": //立即购买
                done = goBuy(event);
                break;
            case "auxpty_addcart": //加入购物车
                done = addCart(event);
                break;
            case "auxpty_gobuy_confirm": //立即购买-结算
                done = goBuy(event);
                break;
            case "auxpty_addcart_confirm": //加入购物车-加入
                done = addCart(event);
                break;
            default:
        }
        if (done) {
            ((ExtBillView) view).closeView();
        }
    }

    //立即购买
    private boolean goBuy(ClickEvent event) {
        long itemId = 0L;
        long auxpropId = 0L;
        // A positive sputest value selects the spu path. There the item id comes from the spu
        // detail, and the auxiliary property id is read from that detail only when a sku is also
        // chosen; otherwise it stays 0.
        long spuId = Convert.toLong((((BillFormData) getBillData()).get("sputest")));
        if (spuId > 0) {
            DynamicObject spuDetail = AuxptyHelper.getAuxptyDynamicObjectByDetailId(spuId);
            ((BillFormData) getBillData()).updateAuxpty(event.getParentAuxptyId(), "sputest", spuId);
            // The cast unboxes, so a spu detail without an item id throws NullPointerException.
            itemId = (Long) spuDetail.get("itemid.id");
            DynamicObject sku = (DynamicObject) ((BillFormData) getBillData()).get("skutest");
            if (sku != null) {
                auxpropId = (Long) spuDetail.get("auxptyid.id");
            }
        } else {
            DynamicObject sku = (DynamicObject) ((BillFormData) getBillData()).get("skutest");
            // With neither sputest nor skutest set, returning false keeps the popup open so the
            // user can choose.
            if (sku == null) {
                ((ExtBillView) view).showMessage("请选择商品规格");
                return false;
            }
            long skuId = sku.getLong("id");
            ((BillFormData) getBillData()).updateAuxpty(event.getParentAuxptyId(), "skutest", skuId);
            DynamicObject item = ((BillFormData) getBillData()).getDynamicObject("item");
            // On the sku path the item comes from the "item" field written in onDataLoad, and the
            // sku id itself becomes the auxiliary property id.
            itemId = (Long) item.getPkValue();

            auxpropId = skuId;
        }

        OpenParam openParam = new OpenParam();
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        openParam.setShowTitle(Boolean.TRUE);
        openParam.setViewId("ocolsm_checkout");

        // Ids go to checkout as strings with a fixed quantity of 1. On the sku path spuid is
        // passed as "0".
        openParam.addCustomParam("itemid", String.valueOf(itemId));
        openParam.addCustomParam("auxpropid", String.valueOf(auxpropId));
        openParam.addCustomParam("spuid", String.valueOf(spuId));
        openParam.addCustomParam("qty", 1);

        ((ExtBillView) getView()).showView(openParam);
        return true;
    }

    //加入购物车
    private boolean addCart(ClickEvent event) {
        long itemId = 0L;
        long auxpropId = 0L;
        String modelnumName = "";
        long spuId = Convert.toLong((((BillFormData) getBillData()).get("sputest")));
        if (spuId > 0) {
            // Same id resolution as goBuy; the only difference is that modelnumName is also filled
            // on each path.
            DynamicObject spuDetail = AuxptyHelper.getAuxptyDynamicObjectByDetailId(spuId);
            ((BillFormData) getBillData()).updateAuxpty(event.getParentAuxptyId(), "sputest", spuId);
            itemId = (Long) spuDetail.get("itemid.id");
            DynamicObject sku = (DynamicObject) ((BillFormData) getBillData()).get("skutest");
            if (sku != null) {
                auxpropId = (Long) spuDetail.get("auxptyid.id");
            }
            modelnumName = (String) spuDetail.get("spumapname");
        } else {
            DynamicObject sku = (DynamicObject) ((BillFormData) getBillData()).get("skutest");
            if (sku == null) {
                ((ExtBillView) view).showMessage("请选择商品规格");
                return false;
            }
            long skuId = sku.getLong("id");
            ((BillFormData) getBillData()).updateAuxpty(event.getParentAuxptyId(), "skutest", skuId);
            DynamicObject item = ((BillFormData) getBillData()).getDynamicObject("item");
            itemId = (Long) item.getPkValue();

            auxpropId = skuId;
            modelnumName = AuxptyHelper.getAuxptyName(skuId).getAuxptyName();
        }

        long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
        // A one-row payload built on the ocolsm_cartxml entity type, always with quantity 1.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("ocolsm_cartxml");
        List<DynamicObject> data = new ArrayList<DynamicObject>(1);
        DynamicObject dataItem = new DynamicObject(entityType);
        dataItem.set("itemId", itemId);
        dataItem.set("auxpropId", auxpropId);
        dataItem.set("spuId", spuId);
        dataItem.set("qty", 1);
        data.add(dataItem);

        // Success is judged by comparing summed cart quantity before and after the add. For
        // example, 3 before and 4 after writes cartcount 4 to the parent form and shows success,
        // while equal counts show the failure message. The method returns true either way, so the
        // popup closes.
        int preCartSumCount = getCartSumCount();
        CartHelper.addCartItems(channelCache.getLong("channelid.id"), memberId, data);
        int cartSumCount = getCartSumCount();
        if(preCartSumCount != cartSumCount){
            AbstractExtFormPlugin parentForm = ((ExtBillView) view).getParentForm();
            AbstractFormData abstractFormData = (AbstractFormData) parentForm.getBillData();
            abstractFormData.updateValue("cartcount", cartSumCount);
            ((ExtBillView) view).showMessage("加入购物车成功");
        }
        else{
            ((ExtBillView) view).showMessage("加入购物车失败");
        }
        return true;
    }


    public JSONArray setEnableSpecValue(GetEnableGroupEvent event, long flexFieldId, Map<Long, Long> selectGroupMap) {
        JSONArray enableGroupList = new JSONArray();

        String spumapIds = ((BillFormData) this.getBillData()).getString("spumapids");

        return enableGroupList;
    }

    //规格切换后更新价格
    @Override
    public void afterUpdateFlexGroup(GetEnableGroupEvent event, long basefieldId, long auxptyId) {


        // The spuid string's length picks the path. A one-character value such as "0" uses the
        // item's primary key with isSpu false; a longer id passes basefieldId as the item id with
        // isSpu true.
        String spuId = ((BillFormData) this.getBillData()).getString("spuid");
        if (spuId.length() > 1) {
            this.setAuxptyPrice(basefieldId, auxptyId, true);
        } else {
            DynamicObject item = ((BillFormData) this.getBillData()).getDynamicObject("item");
            long itemId = (Long) item.getPkValue();

            this.setAuxptyPrice(itemId, auxptyId, false);
        }

        // The parent handler runs only after the price and ids are stored.
        super.afterUpdateFlexGroup(event, basefieldId, auxptyId);
    }

    /**
     * The price, itemid, auxptyid and isspu are written together. afterClose relies on itemid,
     * auxptyid and isspu to rebuild the parent form's text.
     */
    private void setAuxptyPrice(Long itemId, Long auxptyId, boolean isSpu) {
        JSONObject product = getProductInfo(itemId, auxptyId);
        // The price comes from the matching row of getProductInfo and is formatted to 2 decimals
        // with the channel's currency sign.
        String memberPrice = StringUtil.setSign(product.getBigDecimal("memberprice"), 2, channelCache.getString("channelid.currency.sign"));
        ((BillFormData) this.getBillData()).updateValue("auxptyprice", memberPrice);
        ((BillFormData) this.getBillData()).updateValue("itemid", itemId);
        ((BillFormData) this.getBillData()).updateValue("auxptyid", auxptyId);
        ((BillFormData) this.getBillData()).updateValue("isspu", isSpu);
    }


    //关闭抓取组装数据
    @Override
    public void afterClose(CloseEvent event) {

        // These are the values setAuxptyPrice stored. When auxptyid is 0 or less, nothing is
        // written to the parent form.
        long itemId = ((BillFormData) this.getBillData()).getLong("itemid");
        long auxptyId = ((BillFormData) this.getBillData()).getLong("auxptyid");

        if (auxptyId > 0) {
            Auxpty auxpty = null;
            boolean isSpu = ((BillFormData) this.getBillData()).getBoolean("isspu");
            // isspu chooses between the spu detail lookup and the plain auxiliary-property lookup
            // for the text appended to the item name.
            if (isSpu) {
                auxpty = AuxptyHelper.getSpuDetail(auxptyId);
            } else {
                auxpty = AuxptyHelper.getAuxptyName(auxptyId);
            }
            // The price is queried again here rather than read from auxptyprice.
            JSONObject product = getProductInfo(itemId, auxptyId);
            String memberPrice = StringUtil.setSign(product.getBigDecimal("memberprice"), 2, channelCache.getString("channelid.currency.sign"));

            //父窗体刷新类
            AbstractExtFormPlugin parentForm = ((ExtBillView) view).getParentForm();
            AbstractFormData abstractFormData = (AbstractFormData) parentForm.getBillData();
            abstractFormData.updateValue("price", memberPrice);
            abstractFormData.updateValue("descriptiontext", product.getString("description_tag"));
            abstractFormData.updateValue("parametertext", "规格参数");
            abstractFormData.updateValue("servicetext", "售后服务");
            // The auxpty object is joined by string concatenation, so its toString form follows
            // the item name.
            abstractFormData.updateValue("sel_content", product.getString("itemname") + auxpty);
        }

        super.afterClose(event);
    }


    //根据商品条目id和自定义属性id
    private JSONObject getProductInfo(long itemId, long auxpropId) {

        //渠道id
        String channelId = Long.toString(channelCache.getLong("channelid.id"));
        //spuid
        String spuId = ((BillFormData) this.getBillData()).getString("spuid");


        //需要查询的商品基础资料字段
        HashMap<String, String> map = new HashMap<>();
        // Each key is the source field path and each value the name it is returned under;
        // description_tag feeds afterClose's description text.
        map.put("materielid", "materielid");
        map.put("auxptyid", "auxptyid");
        map.put("itemid.description_tag", "description_tag");
        //封装成json字符串
        String appendFields = SerializationUtils.toJsonString(map);
        //调用远程服务
        JSONObject returnData = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "ItemSaleContentService", "queryItemDetail",
                new Object[]{"ocolmm_itemsale_content", channelId, spuId, Long.toString(itemId), appendFields});
        //返回的数据
        JSONArray products = returnData.getJSONArray("data");
        JSONObject item = new JSONObject();
        // The scan stops at the first row whose itemid and auxptyid both match the requested pair;
        // without one, no row's values are returned.
        for (int i = 0; i < products.size(); i++) {
            item = products.getJSONObject(i);
            long currentItemId = item.getLong("itemid");
            long currentAuxptyId = item.getLong("auxptyid");
            if (item.getLong("itemid") == itemId && item.getLong("auxptyid") == auxpropId) {
                return item;
            }
        }
        return new JSONObject();
    }

    /**
     * Sums qty over every cart line, checked or not, for this member and channel. intValue drops
     * fractions, so lines of 2 and 1.5 give 3.
     */
    private int getCartSumCount(){
        long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
        boolean isOnlySelectChecked = false;
        List<JSONObject> lstItemDetail = CartHelper.getCartItemDetails(channelCache.getLong("channelid.id"), memberId, isOnlySelectChecked);
        BigDecimal cartcount = lstItemDetail.stream().map(p -> p.getBigDecimal("qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return cartcount.intValue();
    }


}
