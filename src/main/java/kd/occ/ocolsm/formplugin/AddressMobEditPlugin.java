/*
 * Handles the mobile form for adding or editing one member address. On load it reads the scene and
 * an optional address id from the form's custom parameters, and with an id it fills the fields
 * from AddressHelper. Clicking editaddress validates the fields and resolves the district into its
 * province and city ids. It then updates the address when an id is present or adds a new one
 * otherwise. On success, the scene stored in the bill data decides whether the address list or the
 * checkout page opens next.
 */
package kd.occ.ocolsm.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocolsm.business.member.AddressHelper;
import kd.occ.ocolsm.common.util.ObjectUtil;
import kd.occ.ocolsm.common.util.RegExUtil;
import kd.occ.ocolsm.common.util.StringUtil;

public class AddressMobEditPlugin extends ExtBillViewPlugin {

    /**
     * Scene passed by the opener: 0 returns to the address list after saving and 1 goes to
     * checkout. It is also written into the bill data, and editAddress reads it back from there.
     */
    private long scene = 0;

    public void afterDataLoad(LoadDataEvent e) {
        scene = view.getExtCtx().getForm().getCustomParam().getLong("scene");
        getBillData().updateValue("scene", scene);
        // A positive id means an existing address is being edited; otherwise the form stays blank
        // for a new address.
        long id = view.getExtCtx().getForm().getCustomParam().getLong("id");
        if (id > 0) {
           // addressid is stored before binding because editAddress uses whether it is above zero
           // to choose update or add, and to decide whether the address limit applies.
           getBillData().updateValue("addressid", id);
           bindAddress(id);
        }
    }


    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "editaddress": // 编辑地址
                editAddress();
                break;
            default:
                break;
        }
        super.onClick(event);
    }

    private void bindAddress(long addressId) {
        view.updateControlName("editaddress", "编辑地址");
        long memberId = view.getExtCtx().getMemberId();
        JSONObject addressResult = AddressHelper.getAddress(memberId, addressId);
        // A code of "0" marks success; any other code shows the returned message and leaves the
        // fields unfilled.
        if (addressResult.get("code").toString().equals("0")) {
            // 解析json串
            JSONObject item = addressResult.getJSONObject("data");
            if (item != null) {
                getBillData().updateValue("linkman", item.getString("contact"));
                getBillData().updateValue("linkphone", item.getString("phone"));
                getBillData().updateValue("addresstypeid", item.getLong("addressTypeId"));
                getBillData().updateValue("districtid", item.getLong("districtId"));
                getBillData().updateValue("address", item.getString("detailedAddress"));
                getBillData().updateValue("isdefault", item.getBoolean("defaultAddress"));
                
            }
        } else {
            String message = addressResult.get("message").toString();// 提示信息
            view.showMessage(message);
        }
    }

    private void editAddress() {
        long memberId = view.getExtCtx().getMemberId();
        JSONObject addresses = AddressHelper.getAddresses(memberId);
        // If the list call fails, the limit check is skipped and saving continues.
        if (addresses.get("code").toString().equals("0")) {
            // 解析json串
            JSONArray items = addresses.getJSONArray("data");
            // 地址数量上限只限制新增
            if (items != null && items.size() >= 20 && getBillData().getLong("addressid") <= 0L) {
                // The 20-address cap blocks only new addresses; an edit with addressid above zero
                // passes even when the member already has 20.
                view.showMessage("已有20条地址据，不能再新加");
                return;
            }
        }

        long addressid = getBillData().getLong("addressid");
        String linkman = getBillData().getString("linkman");
        String linkphone = getBillData().getString("linkphone");
        ExtDynamicObject region = new ExtDynamicObject();
        long districtid = getBillData().getLong("districtid");
        // Without a district, region stays an empty object; the validation chain below stops at
        // the district check before fullids would be read from it.
        if (districtid > 0){
            region = AddressHelper.getFullDivision(districtid);
        }
        String address = getBillData().getString("address");
        boolean isdefault = getBillData().getBoolean("isdefault");
        long addrtypeid = getBillData().getLong("addresstypeid");
       
        String errorMsg = "";
        // Checks run in order and only the first failure is kept, so the user sees one message at
        // a time.
        if(linkman.equals("")){
         	errorMsg = "请填写收货人";
         }else if (!RegExUtil.isReceiverName(linkman)){
         	errorMsg = "收货人只能输入中文、英文、数字,长度在2-10之间";
         }
         else if (linkphone.equals("")){
         	errorMsg = "请填写手机号码";
         }
         else if (!RegExUtil.isMobile(linkphone)){
            errorMsg = "手机号码格式不正确";
        }
         else if (districtid <= 0L){
             errorMsg = "请选择完整的省、市、县";
         }
         else if (region.getString("fullids").split("_").length <3){
             errorMsg = "请选择完整的省、市、县";
         }
         else if (address.equals("")){
             errorMsg = "请填写详细地址";
        }
         else if (!RegExUtil.isAddress(address)){
             errorMsg = " 详细地址只能输入中文、英文、数字、()、（）-_空格,长度在5-50之间";
         }


        if (StringUtil.isNotEmpty(errorMsg)) {
            view.showMessage(errorMsg);
            return;
        }
        ExtDynamicObject extAddress = new ExtDynamicObject();
        extAddress.put("addressid", addressid);
        extAddress.put("linkman", linkman);
        extAddress.put("linkphone", linkphone);
        extAddress.put("countryid", 0L);
        // For a fullids of 10_20_30, the province id becomes 10 and the city id 20, while the
        // district id comes from the form field.
        extAddress.put("provinceid", region.getString("fullids").split("_")[0]);
        extAddress.put("cityid", region.getString("fullids").split("_")[1]);
        extAddress.put("districtid",districtid);
        extAddress.put("address", address);
        extAddress.put("isdefaultaddr", isdefault);
        extAddress.put("addrtypeid", addrtypeid);
        JSONObject jsonResult = new JSONObject();
        // A positive addressid updates the existing address; zero or less adds a new one.
        if (addressid > 0){
            jsonResult = AddressHelper.updateAddress(memberId, extAddress);
        }
        else{
            jsonResult = AddressHelper.addAddress(memberId, extAddress);
        }

        if (jsonResult.get("code").toString().equals("0")) {
            OpenParam openParam = new OpenParam();
            openParam.setTarget(OpenParam.OpenTarget.NewWindow);
            openParam.setShowTitle(Boolean.TRUE);
            scene = getBillData().getLong("scene");
            if (scene == 0) {
                openParam.setViewId("ocolsm_addresslist");
                ((ExtBillView) getView()).showView(openParam);
            } else if (scene == 1) {
                // 传递参数 返回
                openParam.setViewId("ocolsm_checkout");
                // The data field of the save result is forwarded as the address id for checkout.
                openParam.addCustomParam("addressid", jsonResult.getString("data"));
                openParam.addCustomParam("linkman", linkman);
                openParam.addCustomParam("linkphone", linkphone);
                openParam.addCustomParam("address", address);
                // Underscores are removed from the full region name before the detailed address is
                // appended, so A_B_C with Road 1 gives ABCRoad 1.
                openParam.addCustomParam("streetdetail", region.getString("fullname").replaceAll("_","") + address);
                openParam.addCustomParam("streetdetailids", region.getString("fullids"));
                createBuyNowParam(openParam);
                ((ExtBillView) getView()).showView(openParam);
            }
        } else {
            String message = jsonResult.get("message").toString();// 提示信息
            view.showMessage(message);
        }
    }
    /** 立即购买传参 */
    public void createBuyNowParam(OpenParam openParam) {
        // The item, auxiliary property and quantity are added together only when the item id text
        // is not empty; otherwise none of the three is passed.
        String itemId = ObjectUtil.toString(view.getExtCtx().getForm().getCustomParam().getLong("itemid"));
        String auxpropId = ObjectUtil.toString(view.getExtCtx().getForm().getCustomParam().getLong("auxpropid"));
        String qty = ObjectUtil.toString(view.getExtCtx().getForm().getCustomParam().getLong("qty"));
        if (StringUtil.isNotEmpty(itemId)) {
            openParam.addCustomParam("itemid", itemId);
            openParam.addCustomParam("auxpropid", auxpropId);
            openParam.addCustomParam("qty", qty);
        }
    }
}
