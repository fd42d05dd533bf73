/*
 * Runs a mobile checkout form from first display to order creation. At view setup it fills the
 * payment and shipping radio groups from channel settings. After the data loads, it picks the
 * first option of each, fills in the delivery address and goods rows, works out freight, and
 * writes all amounts. Pop-up panels for payment, shipping, invoice and points each confirm a
 * choice, write it back to the form and recompute the totals. The create-order click checks the
 * address and shipping, builds an order with its base, payment, finance and per-line amount data,
 * and saves it through CartHelper. After a successful save it freezes points, files an invoice
 * request, empties the cart and opens the success page. The form fields hold the real values, so
 * the BigDecimal and address fields are reloaded from the form before each calculation. The points
 * type and price pass from the points panel to order creation through a page cache.
 */
package kd.occ.ocolsm.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.common.pojo.dto.member.rule.QueryPointCostRuleDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserByIdDTO;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.common.entity.ImgObject;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.SimpleMap;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.control.Control;
import kd.occ.ocepfp.core.form.control.controls.Radio;
import kd.occ.ocepfp.core.form.control.controls.RadioGroup;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.ConfirmPopDataEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.InitViewEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.LoadPopPanelDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocolsm.business.cart.CartHelper;
import kd.occ.ocolsm.business.config.ConfigHelper;
import kd.occ.ocolsm.business.member.AddressHelper;
import kd.occ.ocolsm.business.member.MemberHelper;
import kd.occ.ocolsm.common.util.BigDecimalUtil;
import kd.occ.ocolsm.common.util.ObjectUtil;
import kd.occ.ocolsm.common.util.RegExUtil;
import kd.occ.ocolsm.common.util.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Reads the channel and mall settings once, when the plugin is built, so every lookup in one
 * instance uses the same channel id, sale organization and currency sign.
 */
public class CheckoutMobEditPlugin extends ExtBillViewPlugin {

    /**
     * Cached channel record: supplies the channel id, its name, its sale organization and its
     * currency sign and id.
     */
    private DynamicObject channelCache = ConfigHelper.getChannelCache();
    /**
     * Channel id passed to every CartHelper lookup for payment types, shipping methods, cart rows
     * and freight templates.
     */
    private long channelId = channelCache.getLong("channelid.id");

    /**
     * Mall settings: supply the mall id, settlement organization, customer and the item used for
     * the freight order line.
     */
    private DynamicObject mallInfoCache = ConfigHelper.getMallInfoCache();

    // 商品分录
    private static final String itementrys = "goodslist";

    /**
     * Running amounts that copy the form fields. bindItem adds onto itemTotalAmount starting from
     * zero, and updateTotalAmount and the order steps reload all of them from the form before use.
     */
    private BigDecimal itemTotalAmount = BigDecimal.ZERO;  //商品金额
    private BigDecimal shipAmount = BigDecimal.ZERO;  //运费
    private BigDecimal discountPrice = BigDecimal.ZERO;  //优惠金额
    private BigDecimal couponAmount = BigDecimal.ZERO;  //优惠券金额
    /**
     * Payable amount: goods plus freight, minus discount, coupon and points, rounded to 2 places
     * in updateTotalAmount.
     */
    private BigDecimal apAmount = BigDecimal.ZERO; //单据实际金额 应付金额
    private BigDecimal scoreAmount = BigDecimal.ZERO; //积分金额

    //收货地址相关信息
    private long addressId = 0;
    private String linkman = "";
    private String linkphone = "";
    /**
     * Address ids copied from the form by BindReceiveAddress. createOrder then uses cityId to find
     * the freight template.
     */
    private Long countryId = 0L;
    private Long provinceId = 0L;
    private Long cityId = 0L;
    private Long districtId = 0L;
    private String address = "";
    private String streetdetail = "";
    private String note = "";

    /**
     * payTypeId holds the default payment id chosen after load. createOrder reads a local copy
     * from the paytypeid field instead of this one.
     */
    private Long payTypeId = 0L;  //支付方式
    private Long shippingId = 0L;  //配送方式
    /**
     * Points mode used when the order is saved. At 1 the points amount is folded into the
     * discount; at 0 it is booked as an amount already paid and a points receipt line is added.
     * Nothing in this class assigns it, and it is separate from the form's scoregroup field.
     */
    private int scoreType = 1;  //积分支付类型

    /**
     * Adds one Radio per payment type and per shipping method. Each radio's id and value are both
     * the record id as a string, so later getRadioByValue(String.valueOf(id)) calls find the
     * matching radio and its name.
     */
    @Override
    public boolean initView(InitViewEvent initViewEvent) {
        // 填充支付方式
        DynamicObjectCollection payType = CartHelper.getPaymentType(channelId);
        // The radios are added in the order CartHelper returns the records, so afterDataLoad's
        // first child is the first record returned.
        RadioGroup pg = (RadioGroup) ((ExtBillView) view).getControl("paytypegroup");
        for (DynamicObject item : payType) {
            Radio r = new Radio();
            r.setId(item.getString("id"));
            r.setName(item.getString("name"));
            r.setValue(item.getString("id"));
            pg.addChild(r);
        }
        // 填充配送方式
        DynamicObjectCollection shipping = CartHelper.getShipping(channelId);
        RadioGroup sg = (RadioGroup) ((ExtBillView) view).getControl("shippinggroup");
        for (DynamicObject item : shipping) {
            Radio r = new Radio();
            r.setId(item.getString("id"));
            r.setName(item.getString("name"));
            r.setValue(item.getString("id"));
            sg.addChild(r);
        }

        return false;
    }

    /**
     * Prepares a pop-up panel just before it opens: the invoice panel gets its defaults, and the
     * points panel gets a preset choice.
     */
    public void onLoadPopPanelData(LoadPopPanelDataEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "invoicediv":
                initInvoiceDiv();
                break;
            case "scorediv":
                // A scoregroup value of 0 is replaced by "2", so the points panel opens on option
                // 2, which scoreConfirm treats as using points.
                int scoretype = ((BillFormData) this.getBillData()).getInt("scoregroup");
                if (scoretype == 0) {
                    ((BillFormData) this.getBillData()).updateValue("scoregroup", "2");
                }
                break;
        }
    }

    /**
     * Sends each panel's confirm to its handler. Default handling is prevented, so each handler
     * closes its own panel, and only when its input is accepted.
     */
    public void onConfirmPopData(ConfirmPopDataEvent event) {
        String eventId = event.getId();
        event.setPreventDefault(true);

        switch (eventId) {
            case "paytypediv":
                payTypeConfirm();
                break;
            case "shippingdiv":
                shippingConfirm();
                break;
            case "invoicediv":
                invoiceConfirm();
                break;
            case "scorediv":
                scoreConfirm();
                break;
            case "itemlistdiv":
                ((ExtBillView) this.view).closePopPanel("itemlistdiv");
                break;
        }
    }

    /**
     * Steps run in a fixed order: default payment and shipping, zeroed amounts, address, goods
     * rows, freight, then totals. Freight needs the city id written by bindAddress and the goods
     * rows written by bindItem.
     */
    @Override
    public void afterDataLoad(LoadDataEvent event) {

        //初始化结算页面
        RadioGroup gp = (RadioGroup) ((ExtBillView) view).getControl("paytypegroup");
        // Uses the radios built in initView. When there are none, paytypeid keeps its loaded value
        // and no default is chosen.
        List<Control> lstRadio = gp.getChilds();
        if (lstRadio.size() > 0) {
            // The first radio's value becomes the default. For example, radios with values "101"
            // and "102" give payTypeId 101; the group, paytypeid and the display text are all set
            // to it and its name.
            payTypeId = ObjectUtil.toLong(lstRadio.get(0).getValue());
            String payTypeName = gp.getRadioByValue(String.valueOf(payTypeId)).getName();
            ((BillFormData) this.getBillData()).updateValue("paytypegroup", String.valueOf(payTypeId));
            ((BillFormData) this.getBillData()).updateValue("paytypeid", payTypeId);
            ((BillFormData) this.getBillData()).updateValue("showpaytypediv", payTypeName);
        }

        // Same default choice for shipping. Its id goes into shippingid, which the freight step
        // below and BindShipping read.
        gp = (RadioGroup) ((ExtBillView) view).getControl("shippinggroup");
        lstRadio = gp.getChilds();
        if (lstRadio.size() > 0) {
            shippingId = ObjectUtil.toLong(lstRadio.get(0).getValue());
            String shippingName = gp.getRadioByValue(String.valueOf(shippingId)).getName();
            ((BillFormData) this.getBillData()).updateValue("shippinggroup", String.valueOf(shippingId));
            ((BillFormData) this.getBillData()).updateValue("shippingid", shippingId);
            ((BillFormData) this.getBillData()).updateValue("showshippingdiv", shippingName);
        }

        //当前登录会员id
        long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
        // 初始化金额信息
        ((BillFormData) this.getBillData()).updateValue("mallname", channelCache.getString("channelid.name"));
        ((BillFormData) this.getBillData()).updateValue("itemtotalamount", BigDecimalUtil.setScale(BigDecimal.ZERO, 2));
        ((BillFormData) this.getBillData()).updateValue("shipamount", BigDecimalUtil.setScale(BigDecimal.ZERO, 2));
        ((BillFormData) this.getBillData()).updateValue("discountamount", BigDecimalUtil.setScale(BigDecimal.ZERO, 2));
        ((BillFormData) this.getBillData()).updateValue("couponamount", BigDecimalUtil.setScale(BigDecimal.ZERO, 2));
        ((BillFormData) this.getBillData()).updateValue("scoreamount", BigDecimalUtil.setScale(BigDecimal.ZERO, 2));
        ((BillFormData) this.getBillData()).updateValue("showitemtotalamount", StringUtil.setSign(BigDecimal.ZERO, 2, channelCache.getString("channelid.currency.sign")));
        ((BillFormData) this.getBillData()).updateValue("showshipamount", StringUtil.setSign(BigDecimal.ZERO, 2, channelCache.getString("channelid.currency.sign")));
        ((BillFormData) this.getBillData()).updateValue("showdiscountamount", StringUtil.setSign(BigDecimal.ZERO, 2, channelCache.getString("channelid.currency.sign")));
        ((BillFormData) this.getBillData()).updateValue("showcouponamount", StringUtil.setSign(BigDecimal.ZERO, 2, channelCache.getString("channelid.currency.sign")));
        ((BillFormData) this.getBillData()).updateValue("showscoreamount", StringUtil.setSign(BigDecimal.ZERO, 2, channelCache.getString("channelid.currency.sign")));


        //回写收货信息
        bindAddress(memberId);


        //回写商品信息
        int productCount = bindItem(memberId);
        // With no goods, the freight and total steps are skipped, so the amount fields keep the
        // zeros written above.
        if (productCount <= 0) {
            ((ExtBillView) this.view).showMessage("你还没有选择商品哦");
            return;
        }

        //重新计算运费
        addressId = ((BillFormData) this.getBillData()).getLong("addressid");
        // addressid is now whatever bindAddress wrote. A positive id replaces the select-address
        // prompt text with a blank.
        if (addressId > 0) {
            ((BillFormData) this.getBillData()).updateValue("selectaddress", " ");
        }

        // Local variable hiding the field. It reads back the shipping id written above, so freight
        // is worked out only when both an address and a shipping method exist.
        long shippingId = ((BillFormData) this.getBillData()).getLong("shippingid");
        if (addressId > 0 && shippingId > 0) {
            // Goods rows written by bindItem, carrying the weight, volume and freightType keys
            // used for freight.
            DynamicObjectCollection colItemDetail = ((BillFormData) this.getBillData()).getEntryRowData("goodslist");

            // The city id comes from bindAddress: the second part of the underscore-joined ids, or
            // the region's full ids for the default address.
            long cityId = ((BillFormData) this.getBillData()).getLong("cityid");
            DynamicObject cityFreight = CartHelper.GetCityFreight(channelId, shippingId, cityId);
            // Freight amount for this city's template and these goods rows. It is written to
            // shipamount so that updateTotalAmount picks it up.
            shipAmount = CartHelper.GetShipAmount(cityFreight, colItemDetail);

            ((BillFormData) this.getBillData()).updateValue("shipamount", String.valueOf(shipAmount));
            // Positive freight is shown with a leading "+". Zero is shown without a sign.
            if (shipAmount.compareTo(BigDecimal.ZERO) > 0) {
                ((BillFormData) this.getBillData()).updateValue("showshipamount", "+" + StringUtil.setSign(shipAmount, 2, channelCache.getString("channelid.currency.sign")));
            } else {
                ((BillFormData) this.getBillData()).updateValue("showshipamount", StringUtil.setSign(shipAmount, 2, channelCache.getString("channelid.currency.sign")));
            }
        }
        ((BillFormData) this.getBillData()).updateValue("itemtotalamount", BigDecimalUtil.setScale(itemTotalAmount, 2));
        ((BillFormData) this.getBillData()).updateValue("showitemtotalamount", StringUtil.setSign(itemTotalAmount, 2, channelCache.getString("channelid.currency.sign")));

        // updateTotalAmount reloads every amount from the form, so itemtotalamount and shipamount
        // must be written before this call.
        updateTotalAmount();
    }

    /**
     * Address clicks open the address list page. The create-order click runs the whole order flow.
     * super.onClick runs after the switch for every event id.
     */
    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            // Both the address display and the select-address prompt fall through to the same
            // branch.
            case "showaddress":
            case "selectaddress":  //选择地址回写
                //默认选中的收货地址
                addressId = ((BillFormData) this.getBillData()).getLong("addressid");
                OpenParam openParam = new OpenParam();
                // 目标界面：新窗口
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                // 是否显示标题:显示
                openParam.setShowTitle(Boolean.TRUE);
                // Fixed scene value "1" passed to the address list page as it stands.
                openParam.addCustomParam("scene", "1");
                //立即购买在结算页面修改地址时 需要把商品id等参数传过来
                long itemId = ObjectUtil.toLong(((ExtBillView) this.view).getExtCtx().getForm().getCustomParam().getLong("itemid"));
                // For buy-now, the item, its auxiliary property and the quantity are passed to the
                // address page. The checkout can then be opened again with the same single item
                // after the address changes.
                if(itemId>0){
                    long auxpropId = ObjectUtil.toLong(((ExtBillView) this.view).getExtCtx().getForm().getCustomParam().getLong("auxpropid"));
                    long qty = ObjectUtil.toLong(((ExtBillView) this.view).getExtCtx().getForm().getCustomParam().getLong("qty"));
                    openParam.addCustomParam("itemid", String.valueOf(itemId));
                    openParam.addCustomParam("auxpropid", String.valueOf(auxpropId));
                    openParam.addCustomParam("qty", String.valueOf(qty));
                }

                // Always passes the current address id, even when it is 0.
                openParam.addCustomParam("addressid", String.valueOf(addressId));

                openParam.setViewId("ocolsm_addresslist");
                //打开子页面
                ((ExtBillView) this.getView()).showView(openParam);
                break;
            case "createorder":  //订单创建
                createOrder();
                break;
            default:
                break;
        }
        super.onClick(event);
    }

    /**
     * 更新合计金额
     */
    protected void updateTotalAmount() {
        // Reloads all five amount parts from the form; the fields are only a working copy.
        itemTotalAmount = ((BillFormData) this.getBillData()).getBigDecimal("itemtotalamount");
        shipAmount = ((BillFormData) this.getBillData()).getBigDecimal("shipamount");
        discountPrice = ((BillFormData) this.getBillData()).getBigDecimal("discountamount");
        couponAmount = ((BillFormData) this.getBillData()).getBigDecimal("couponamount");
        scoreAmount = ((BillFormData) this.getBillData()).getBigDecimal("scoreamount");

        // Payable = goods + freight - discount - coupon - points, rounded to 2 places. For
        // example, 100.00 + 10.00 - 0 - 5.00 - 3.00 = 102.00. It is written before
        // queryPointCostRule runs because that method reads apamount back.
        apAmount = BigDecimalUtil.setScale(itemTotalAmount.add(shipAmount).subtract(discountPrice).subtract(couponAmount).subtract(scoreAmount), 2);
        ((BillFormData) this.getBillData()).updateValue("apamount", String.valueOf(apAmount));
        ((BillFormData) this.getBillData()).updateValue("showapamount", StringUtil.setSign(apAmount, 2, channelCache.getString("channelid.currency.sign")));

        // 查询及计算积分支付相关信息
        queryPointCostRule();

        // Each of the discount, coupon and points rows is hidden while its amount is zero or
        // negative, and shown once it is positive.
        if (discountPrice.compareTo(BigDecimal.ZERO) <= 0) {
            ((ExtBillView) this.view).hide("discountamountdiv", true);
        } else {
            ((ExtBillView) this.view).hide("discountamountdiv", false);
        }
        if (couponAmount.compareTo(BigDecimal.ZERO) <= 0) {
            ((ExtBillView) this.view).hide("couponamountdiv", true);
        } else {
            ((ExtBillView) this.view).hide("couponamountdiv", false);
        }
        if (scoreAmount.compareTo(BigDecimal.ZERO) <= 0) {
            ((ExtBillView) this.view).hide("scoreamountdiv", true);
        } else {
            ((ExtBillView) this.view).hide("scoreamountdiv", false);
        }
    }

    /**
     * 绑定地址
     * @param memberId
     */
    protected void bindAddress(long memberId) {
        // Two sources. A positive addressid custom parameter means the page was opened again from
        // the address list with the chosen address; otherwise the member's default address is
        // looked up.
        SimpleMap<String, Object> mapCustomParam = ((ExtBillView) this.view).getExtCtx().getForm().getCustomParam();
        addressId = mapCustomParam.getLong("addressid");
        if (addressId > 0) {
            String linkman = mapCustomParam.getString("linkman");
            String linkphone = mapCustomParam.getString("linkphone");
            String address = mapCustomParam.getString("address");
            String streetdetail = mapCustomParam.getString("streetdetail");
            // streetdetailids is an underscore-joined id chain split into province, city and
            // district. For example, "11_22_33" gives province 11, city 22 and district 33, so it
            // needs at least three parts.
            String streetdetailids = mapCustomParam.getString("streetdetailids");
            String countryid = mapCustomParam.getString("countryid");

            //回写用户信息
            ((BillFormData) this.getBillData()).updateValue("addressid", addressId);
            ((BillFormData) this.getBillData()).updateValue("linkman", linkman);
            ((BillFormData) this.getBillData()).updateValue("linkphone", linkphone);
            ((BillFormData) this.getBillData()).updateValue("mobile", StringUtil.mobileNumberPartHide(linkphone));
            ((BillFormData) this.getBillData()).updateValue("address", address);
            ((BillFormData) this.getBillData()).updateValue("streetdetail", streetdetail);
            ((BillFormData) this.getBillData()).updateValue("streetdetailids", streetdetailids);
            ((BillFormData) this.getBillData()).updateValue("provinceid", streetdetailids.split("_")[0]);
            ((BillFormData) this.getBillData()).updateValue("cityid", streetdetailids.split("_")[1]);
            ((BillFormData) this.getBillData()).updateValue("districtid", streetdetailids.split("_")[2]);
            ((BillFormData) this.getBillData()).updateValue("countryid", countryid);
        } else {
            //查询默认地址 把默认地址回写给用户
            JSONObject addresses = AddressHelper.getDefaultAddress(memberId);
            // A response code of "0" is the only case that reads data. Only the first address in
            // the returned array is used.
            if (addresses.get("code").toString().equals("0")) {
                JSONArray items = addresses.getJSONArray("data");
                if (items != null && items.size() > 0) {
                    JSONObject item = items.getJSONObject(0);
                    long districtId = item.getLong("districtId");
                    // A default address is applied only when it has a positive district id and the
                    // full-division lookup returns a region with a positive id. Otherwise the
                    // address fields stay unset and addressid stays 0.
                    if (districtId > 0) {
                        ExtDynamicObject region = AddressHelper.getFullDivision(districtId);
                        if (region.getLong("id") > 0) {
                            //回写用户信息
                            ((BillFormData) this.getBillData()).updateValue("addressid", item.getLong("id"));
                            ((BillFormData) this.getBillData()).updateValue("linkman", item.getString("contact"));
                            ((BillFormData) this.getBillData()).updateValue("linkphone", item.getString("phone"));
                            ((BillFormData) this.getBillData()).updateValue("districtid", item.getLong("districtId"));
                            ((BillFormData) this.getBillData()).updateValue("mobile", StringUtil.mobileNumberPartHide(item.getString("phone")));
                            ((BillFormData) this.getBillData()).updateValue("address", item.getString("detailedAddress"));
                            ((BillFormData) this.getBillData()).updateValue("streetdetail", region.getString("fullname").replaceAll("_", "") + item.getString("detailedAddress"));
                            // Province and city come from the region's full ids, parts 0 and 1.
                            // The district was already taken from the address's own districtId.
                            String fullids = region.getString("fullids");
                            ((BillFormData) this.getBillData()).updateValue("streetdetailids", region.getString("fullids"));
                            ((BillFormData) this.getBillData()).updateValue("provinceid", fullids.split("_")[0]);
                            ((BillFormData) this.getBillData()).updateValue("cityid", fullids.split("_")[1]);
                            ((BillFormData) this.getBillData()).updateValue("countryid", region.getString("countryid"));
                        }
                    }
                }
            }
        }
    }

    /**
     * 绑定商品
     * @param memberId
     */
    protected int bindItem(long memberId) {
        // Builds the goods rows, the up-to-three thumbnails and the item-count text, adds each
        // line amount onto itemTotalAmount, and returns the number of lines.
        List<JSONObject> lstItemDetail = new ArrayList<JSONObject>();

        //获取购物车存放的商品的详情，如果自定义参数中存在商品id，则是立即购买的商品
        long itemId = ObjectUtil.toLong(((ExtBillView) this.view).getExtCtx().getForm().getCustomParam().getLong("itemid"));

        // Item id 0 loads the member's cart lines. Otherwise a single buy-now line is built from
        // the item, auxiliary property, SPU and quantity custom parameters.
        if(itemId==0){
            lstItemDetail = CartHelper.getCartItemDetails(channelId, memberId, true);
        }else{
            long auxpropId = ObjectUtil.toLong(((ExtBillView) this.view).getExtCtx().getForm().getCustomParam().getLong("auxpropid"));
            long qty = ObjectUtil.toLong(((ExtBillView) this.view).getExtCtx().getForm().getCustomParam().getLong("qty"));
            long spuid = ObjectUtil.toLong(((ExtBillView) this.view).getExtCtx().getForm().getCustomParam().getLong("spuid"));
            lstItemDetail = CartHelper.getBuyNowItemDetails(channelId, itemId,auxpropId,spuid,qty);
        }

        int count = lstItemDetail.size();
        List<ImgObject> lstImg = new ArrayList<>();
        BigDecimal totalQty = BigDecimal.ZERO;
        // One entry row per detail, in the order the helper returns them.
        for (int i = 0; i < count; i++) {
            JSONObject item = lstItemDetail.get(i);
            //增加商品分录
            DynamicObject dataObject = ((BillFormData) this.getBillData()).createNewEntryDynamicObject("goodslist");
            // The detail's own id is kept as cartid. createOrder later collects these ids to
            // delete the cart lines.
            dataObject.set("cartid", item.getLong("id"));
            dataObject.set("itemname", item.getString("itemname"));
            dataObject.set("itemid", item.getLong("itemid"));
            // The thumbnail path is prefixed with the file-server URL; the image group below uses
            // the same full URL.
            dataObject.set("thumbnail", PictureUtil.getFileServerUrl() + item.getString("thumbnail"));
            dataObject.set("multiply", "×");
            dataObject.set("qty", BigDecimalUtil.setScale(item.getBigDecimal("qty"), 0));
            dataObject.set("price", BigDecimalUtil.setScale(item.getBigDecimal("memberprice"), 2));
            dataObject.set("showprice", StringUtil.setSign(item.getBigDecimal("memberprice"), 2, channelCache.getString("channelid.currency.sign")));

            // Gross weight is used when positive, otherwise volume. For example, grossweight 0 and
            // volume 0.5 give weight 0.5 and freightType 2, which means charged by volume.
            dataObject.set("weight", item.getBigDecimal("grossweight").compareTo(BigDecimal.ZERO) > 0 ? item.getBigDecimal("grossweight") : item.getBigDecimal("volume")); //重量
            dataObject.set("volume", item.getBigDecimal("volume")); //体积
            //有重量，则重量计费
            dataObject.set("freightType", item.getBigDecimal("grossweight").compareTo(BigDecimal.ZERO) > 0 ? 1 : 2);

            // Line amount = member price × quantity, rounded to 2 places. For example, 19.99 × 3 =
            // 59.97, which is also added to itemTotalAmount.
            BigDecimal amount = BigDecimalUtil.setScale(item.getBigDecimal("memberprice").multiply(item.getBigDecimal("qty")), 2);
            dataObject.set("amount", amount);
            itemTotalAmount = itemTotalAmount.add(amount);
            ((BillFormData) this.getBillData()).addEntryRow("goodslist", dataObject);

            // Only the first three lines get a 60×60 thumbnail in the image group.
            if (i < 3) {
                ImgObject img = new ImgObject();
                img.setWidth("60");
                img.setHeight("60");
                img.setId("img" + item.getLong("itemid"));
                img.setSrc(PictureUtil.getFileServerUrl() + item.getString("thumbnail"));
                lstImg.add(img);
            }

            // Adds up the quantity already rounded to 0 places, so the display text reads "共N件"
            // with a whole number.
            totalQty = totalQty.add(dataObject.getBigDecimal("qty"));
        }
        ((BillFormData) this.getBillData()).updateImgGroup("itemimggroup", lstImg);
        ((BillFormData) this.getBillData()).updateValue("showitemlistdiv", "共" + totalQty + "件");

        return count;
    }

    /**
     * 模拟促销优惠规则 未实际使用
     * @param lstItemPrice
     */
    protected void promotionRule(List<ExtDynamicObject> lstItemPrice) {
        // Splits a fixed discount of 20 over the lines in proportion to each line's share of
        // itemTotalAmount. For example, with a total of 100.00 and a line at 30.00 × 1, the line
        // gets 20 × 0.3 = 6.00.
        int size = lstItemPrice.size();

        BigDecimal discountPrice = new BigDecimal("20");

        for (int i = 0; i < size; i++) {
            ExtDynamicObject item = lstItemPrice.get(i);

            item.put("discountPrice", BigDecimalUtil.setScale(discountPrice.multiply(
                    item.getBigDecimal("taxPrice").multiply(item.getBigDecimal("qty")).
                            divide(this.itemTotalAmount, 8, BigDecimal.ROUND_HALF_UP)), 2));
            // The per-unit discount divides by qty, so every line needs a non-zero quantity.
            item.put("priceDiscount", BigDecimalUtil.setScale(item.getBigDecimal("discountPrice").
                    divide(item.getBigDecimal("qty"), 8, BigDecimal.ROUND_HALF_UP), 2));
            item.put("taxPriceTatol", BigDecimalUtil.setScale(item.getBigDecimal("taxPriceTatol").
                    subtract(item.getBigDecimal("discountPrice")), 2));
            item.put("price", BigDecimalUtil.setScale(
                    item.getBigDecimal("unitPrice").multiply(item.getBigDecimal("qty")).
                            subtract(item.getBigDecimal("discountPrice")), 2));
        }
    }

    /**
     * 订单创建
     */
    protected void createOrder() {
        // Each check that fails shows its message and returns before anything is saved. Save-side
        // work such as freezing points, the invoice and clearing the cart runs only after a
        // successful save.
        String errorMsg = "";

        long memberId = ((ExtBillView) this.view).getExtCtx().getMemberId();

        List<JSONObject> lstItemDetail = new ArrayList<JSONObject>();
        //获取购物车存放的商品的详情，如果自定义参数中存在商品id，则是立即购买的商品
        long itemId = ObjectUtil.toLong(((ExtBillView) this.view).getExtCtx().getForm().getCustomParam().getLong("itemid"));

        // The goods are fetched again from the same source as bindItem, rather than read from the
        // form rows, so prices and quantities come from the helper.
        if(itemId==0){
            lstItemDetail = CartHelper.getCartItemDetails(channelId, memberId, true);
        }else{
            long auxpropId = ObjectUtil.toLong(((ExtBillView) this.view).getExtCtx().getForm().getCustomParam().getLong("auxpropid"));
            long qty = ObjectUtil.toLong(((ExtBillView) this.view).getExtCtx().getForm().getCustomParam().getLong("qty"));
            long spuid = ObjectUtil.toLong(((ExtBillView) this.view).getExtCtx().getForm().getCustomParam().getLong("spuid"));
            lstItemDetail = CartHelper.getBuyNowItemDetails(channelId, itemId,auxpropId,spuid,qty);
        }

        // An empty goods list stops order creation with the same message afterDataLoad uses.
        errorMsg = lstItemDetail.size() < 1 ? "你还没有选择商品哦" : "";
        if (StringUtil.isNotEmpty(errorMsg)) {
            ((ExtBillView) this.view).showMessage(errorMsg);
            return;
        }

        //订单实体对象
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("ocolmm_orders");
        // Empty order object built from the entity metadata. The steps below fill it in before it
        // is saved.
        DynamicObject orders = new DynamicObject(entityType);

        //订单收货信息
        errorMsg = BindReceiveAddress(orders);
        // BindReceiveAddress also copies the address ids into the fields. The freight lookup below
        // reads cityId from there, so this step has to run first.
        if (StringUtil.isNotEmpty(errorMsg)) {
            ((ExtBillView) this.view).showMessage(errorMsg);
            return;
        }

        //获取配送方式
        errorMsg = BindShipping(orders);
        // BindShipping sets the shippingId field that the freight lookup uses.
        if (StringUtil.isNotEmpty(errorMsg)) {
            ((ExtBillView) this.view).showMessage(errorMsg);
            return;
        }

        //订单基础信息 状态信息等
        CreateOrderBaseInfo(orders);

        // "0" marks goods lines. getItemPrice sets their row close status to "A".
        String isShipping = "0";
        List<ExtDynamicObject> lstItemPrice = getItemPrice(lstItemDetail, isShipping);

        //后台重新计算运费
        DynamicObject cityFreight = CartHelper.GetCityFreight(channelId, shippingId, cityId);
        // Stops when no freight template matches this channel, shipping method and city.
        if (cityFreight == null) {
            ((ExtBillView) this.view).showMessage("请先设置配送方式及对应的运费公式");
            return;
        }

        //有重量，则重量计费

        for (JSONObject item : lstItemDetail) {
            // Same weight and freightType rule as bindItem, written into the JSON details so the
            // freight calculation sees the same keys it gets from the form rows.
            item.put("weight",item.getBigDecimal("grossweight").compareTo(BigDecimal.ZERO) > 0 ? item.getBigDecimal("grossweight") : item.getBigDecimal("volume") );
            item.put("freightType", item.getBigDecimal("grossweight").compareTo(BigDecimal.ZERO) > 0 ? 1 : 2);
        }

        // Freight is calculated again here, server-side. This value decides whether a freight line
        // is added and what it is worth.
        shipAmount = CartHelper.GetShipAmount(cityFreight, lstItemDetail);

        //运费作为商品行加入订单
        List<ExtDynamicObject> lstShipPriceItemPrice = new ArrayList<ExtDynamicObject>();
        // With positive freight, a separate line is built from the mall's configured item, priced
        // at the freight amount. It is marked "1" so its row close status is "B".
        if (shipAmount.compareTo(BigDecimal.ZERO) > 0) {
            List<JSONObject> lstShipPriceItemDetail = CartHelper.getShipPriceItemDetails(channelId,
                    mallInfoCache.getLong("itemid.id"), 0L, shipAmount);

            isShipping = "1";
            lstShipPriceItemPrice = getItemPrice(lstShipPriceItemDetail, isShipping);
        }

        //页面 itemTotalAmount apAmount
        this.itemTotalAmount = ((BillFormData) this.getBillData()).getBigDecimal("itemtotalamount");
        this.shipAmount = ((BillFormData) this.getBillData()).getBigDecimal("shipamount");
        this.discountPrice = ((BillFormData) this.getBillData()).getBigDecimal("discountamount");
        this.couponAmount = ((BillFormData) this.getBillData()).getBigDecimal("couponamount");
        this.scoreAmount = ((BillFormData) this.getBillData()).getBigDecimal("scoreamount");

        //订单支付信息
        ExtDynamicObject payInfo = new ExtDynamicObject();
        // Payment id as confirmed in the payment panel or chosen after load.
        long payTypeId = ((BillFormData) this.getBillData()).getLong("paytypeid");
        payInfo.put("payType", payTypeId);
        payInfo.put("shipAmount", shipAmount);
        payInfo.put("scoreAmount", scoreAmount);
        //订单商品所占金额
        List<ExtDynamicObject> lstProductAmout = CreateOrderProductAmount(lstItemPrice, lstShipPriceItemPrice);
        // The payment totals are built from the goods lines only; the freight line is appended
        // later.
        CreateOrderPayInfo(orders, payInfo, lstItemPrice);

        //订单财务信息
        ExtDynamicObject financeData = new ExtDynamicObject();
        String isIncludedTax = "1";
        long billsettlecurrId = channelCache.getLong("channelid.currency.id"); //订单结算币别
        // Exchange data for the sale organization, the channel currency and today's date. It
        // supplies the base currency, the rate table and the rate.
        ExtDynamicObject exchangeData = CartHelper.getExchangeData(orders.getLong("saleOrgId"), billsettlecurrId, new Date());
        long localCurrId = exchangeData.getLong("baseCurrencyId");
        long exchangeRateTb = exchangeData.getLong("exRateTableId");
        // Today's date as a "yyyy-MM-dd" string; createOrderFinanceData reads it back with
        // getDate.
        String exchangeRateDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        java.math.BigDecimal exchangeRate = exchangeData.getBigDecimal("exchangeRate");

        financeData.put("isIncludedTax", isIncludedTax);
        financeData.put("billsettlecurrId", billsettlecurrId);
        financeData.put("localCurrId", localCurrId);
        financeData.put("exchangeRateTb", exchangeRateTb);
        financeData.put("exchangeRateDate", exchangeRateDate);
        financeData.put("exchangeRate", exchangeRate);
        // Runs before the freight lines are appended, so the finance totals cover goods lines
        // only.
        this.createOrderFinanceData(orders, financeData, lstItemPrice);

        //订单结算信息
        List<ExtDynamicObject> lstReceivePay = new ArrayList<ExtDynamicObject>();
        // Adds a points receipt line only when scoreType is 0 and a positive points amount was
        // applied.
        if (scoreType == 0 && this.scoreAmount.compareTo(BigDecimal.ZERO) > 0) {
            ExtDynamicObject receivePay = new ExtDynamicObject();
            receivePay.put("paymentmethod", 8);  //支付方式 积分
            receivePay.put("settlecurrid", channelCache.getLong("channelid.currency.id"));
            receivePay.put("recamount", this.scoreAmount);
            receivePay.put("collectiontime", new Date());
            lstReceivePay.add(receivePay);
        }
        this.createOrderReceiveData(orders);

        //运费商品行与商品行一起保存
        if (lstShipPriceItemPrice.size() > 0) {
            // Freight lines are added only after the payment and finance totals are set, so they
            // are saved with the goods but left out of those sums.
            lstItemPrice.addAll(lstShipPriceItemPrice);
        }

        // Saves the order together with its lines, its receipt lines and the per-line amount
        // breakdown.
        OperationResult result = CartHelper.CreateOrder(orders, lstItemPrice, lstReceivePay, lstProductAmout);

        if(result.isSuccess()){
            // The first primary key of the result is the new order id, used for the invoice and
            // the success page.
            long id = (long) result.getSuccessPkIds().get(0);

            // 处理积分
            if (scoreAmount.compareTo(BigDecimal.ZERO) > 0) {
                // 生成一个积分请求的唯一ID
                UUID uuid = UUID.randomUUID();
                JSONObject freezeRequest = new JSONObject();
                freezeRequest.put("requestUuid", uuid.toString());
                freezeRequest.put("memberId", orders.getLong("memberId"));
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                freezeRequest.put("transactionTime", df.format(new Date()));
                // 积分业务类型
                freezeRequest.put("pointBizTypeId", "1021");

                // 获取积分类型及积分价格
                PageCache pageCache =((ExtBillView) this.view).getPageCache();
                // Parses the points type and point price that scoreConfirm stored in the page
                // cache when points were accepted.
                Long pointTypeId = Long.parseLong(pageCache.get("pointTypeId"));
                BigDecimal pointPrice = new BigDecimal(pageCache.get("pointPrice"));

                Map<Long, Integer> pointMap = new HashMap<>();
                // Points to freeze = points amount ÷ point price, rounded half-up to a whole
                // number. For example, 5.00 ÷ 0.01 gives 500 points for this points type.
                pointMap.put(pointTypeId, scoreAmount.divide(pointPrice, 0, BigDecimal.ROUND_HALF_UP).intValue());
                freezeRequest.put("pointMap", pointMap);
                freezeRequest.put("orgId", channelCache.getLong("channelid.saleorg.id"));
                freezeRequest.put("channelId", channelCache.getLong("channelid.id"));
                // The order's bill number is sent as the source number, linking the freeze to this
                // order.
                freezeRequest.put("srcNo", orders.getString("billNo"));
                JSONObject freezeResult = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocric", "PointRightsService", "freezePoint", new Object[]{freezeRequest});
            }

            //如果需要开发票，订单创建成功则生成发票单数据
            int isneedinvoice = ((BillFormData) this.getBillData()).getInt("isneedinvoice");
            // isneedinvoice is set to 1 only by a successful BindInvoiceData, when the invoice
            // panel was confirmed.
            if(isneedinvoice > 0){

                // BindInvoiceData runs again on a fresh invoice object. If the stored input now
                // fails, it sets isneedinvoice back to 0, which the check below reads again.
                entityType = EntityMetadataCache.getDataEntityType("ocolmm_ordersinvoice");
                //发票对象
                DynamicObject orderInvoice = new DynamicObject(entityType);
                //获取前台用户填写的发票信息
                BindInvoiceData(orderInvoice);

                orderInvoice.set("org",  channelCache.getLong("channelid.saleorg.id"));   //申请发票申请组织
                orderInvoice.set("channelId", channelCache.getLong("channelid.id"));  //渠道
                orderInvoice.set("orderId", id);  //订单id
                orderInvoice.set("memberId", memberId);   //会员id
                // The invoice amount is the payable amount CreateOrderPayInfo wrote on the order.
                orderInvoice.set("invoiceAmount", orders.getBigDecimal("apAmount")); //发票金额
                orderInvoice.set("billStatus" , "B");  //单据状态
                orderInvoice.set("invoiceStatus" , 2);  //开票状态 已申请
                orderInvoice.set("openinvoicetype" , 1);  //开票方式
                orderInvoice.set("cancelstatus" , "A");  //作废状态
                //单据编号
                String billNo = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
                // Bill number = the current time to the second, followed by a serial for that
                // second from billNoSerial.
                billNo += CartHelper.billNoSerial("ocolmm_ordersinvoice", billNo);  //同一秒内的序号
                orderInvoice.set("billno", billNo);
                orderInvoice.set("createtime", new Date());

                // Read again after the second BindInvoiceData call, so an invoice whose data
                // failed the check is not saved.
                if (((BillFormData) this.getBillData()).getInt("isneedinvoice") > 0) {  //发票信息校验通过才保存
                    OperationResult invoiceResult = CartHelper.CreateOrderInvoice(orderInvoice);
                    ((ExtBillView) this.view).showMessage(invoiceResult.getMessage());
                }
            }

            // Only a cart checkout empties the cart. A buy-now order never touched the cart.
            if(itemId==0){
                //结算成功，清空用户购物车
                DynamicObjectCollection colItemDetail = ((BillFormData) this.getBillData()).getEntryRowData("goodslist");
                // Cart line ids come from the cartid column that bindItem filled.
                List<Long> lstCartId = colItemDetail.stream().map(r -> r.getLong("cartid")).collect(Collectors.toList());
                CartHelper.deleteCartByIds(memberId, lstCartId);
            }

            OpenParam openParam = new OpenParam();
            // 目标界面：新窗口
            openParam.setTarget(OpenParam.OpenTarget.NewWindow);
            // 是否显示标题:显示
            openParam.setShowTitle(Boolean.TRUE);
            // The success page receives only the new order id.
            openParam.addCustomParam("id", String.valueOf(id));

            openParam.setViewId("ocolsm_checkoutsucc");
            //打开子页面
            ((ExtBillView)this.getView()).showView(openParam);
        }else{
            ((ExtBillView) this.view).showMessage(result.getMessage());
        }
    }

    /**
     * 填充订单地址信息
     * @param orders
     * @return
     */
    private String BindReceiveAddress(DynamicObject orders) {
        // Copies the form's address into the fields; createOrder's freight lookup uses cityId. A
        // null note becomes "".
        addressId = ((BillFormData) this.getBillData()).getLong("addressid");
        countryId = ((BillFormData) this.getBillData()).getLong("countryid");
        linkman = ((BillFormData) this.getBillData()).getString("linkman");
        linkphone = ((BillFormData) this.getBillData()).getString("linkphone");
        provinceId = ((BillFormData) this.getBillData()).getLong("provinceid");
        cityId = ((BillFormData) this.getBillData()).getLong("cityid");
        districtId = ((BillFormData) this.getBillData()).getLong("districtid");
        address = ((BillFormData) this.getBillData()).getString("address");
        streetdetail = ((BillFormData) this.getBillData()).getString("streetdetail");
        note = ((BillFormData) this.getBillData()).getString("note") == null ? "" : ((BillFormData) this.getBillData()).getString("note");

        String errorMsg = "";
        // The checks run in order and the first failure sets the only message: no address, then an
        // invalid name, phone or street detail according to RegExUtil.
        if (addressId == 0) {
            errorMsg = "请选择收货地址";
        } else if (!RegExUtil.isReceiverName(linkman)) {
            errorMsg = "收货人姓名不正确";
        } else if (!RegExUtil.isMobile(linkphone)) {
            errorMsg = "收货人手机号不正确";
        } else if (!RegExUtil.isAddress(streetdetail)) {
            errorMsg = "收货地址不正确";
        }

        // The order's receiving fields are set only when every check passed. An empty return
        // string means success.
        if (errorMsg.equals("")) {
            orders.set("receiveContact", linkman);  //收货联系人
            orders.set("receiveMobile", linkphone);  //收货手机号
            orders.set("country", countryId); //国家
            orders.set("province", provinceId);  //省
            orders.set("city", cityId);  //市
            orders.set("county", districtId);  //区
            orders.set("receiveAddress", address);  //详细地址
            //订单的收货详细地址把省市区拼接起来
            orders.set("fullAddress", streetdetail);
            orders.set("note", note);
            // The district id is written twice, as county and as divisionid.
            orders.set("divisionid", districtId);//收货区县
        }

        return errorMsg;
    }

    /**
     * 获取配送方式
     * @param orders
     * @return
     */
    private String BindShipping(DynamicObject orders) {
        // Returns a message when no shipping method is chosen; otherwise it writes the method and
        // an empty delivery time onto the order.
        String errorMsg = "";
        // Also sets the shippingId field read by the freight lookup in createOrder.
        shippingId = ((BillFormData) this.getBillData()).getLong("shippingid");
        if (shippingId == 0) {
            errorMsg = "请选择配送方式";
        }
        if (errorMsg.equals("")) {
            orders.set("shippingType", shippingId);  //配送方式
            orders.set("shippingTime", "");  //送货时间
        }
        return errorMsg;
    }

    /**
     * 订单基础信息 状态信息等
     * @param orders
     */
    private void CreateOrderBaseInfo(DynamicObject orders) {
        //订单基础信息
        DynamicObject channelCache = ConfigHelper.getChannelCache();
        // Fills in identity, status, organization and customer data. A local channelCache
        // variable, fetched again here, hides the field.
        long memberId = ((ExtBillView) this.view).getExtCtx().getMemberId();

        String billNo = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        // Same time-plus-serial numbering as the invoice, using the orders entity for the serial.
        billNo += CartHelper.billNoSerial("ocolmm_orders", billNo);  //同一秒内的序号
        orders.set("billNo", billNo);  //订单编号
        orders.set("billStatus", "B");  //单据状态  提交
        orders.set("closestatus", "A");  //关闭状态   正常
        orders.set("cancelstatus", "A");  //作废状态   正常
        // The bill type and business type ids are fixed values written as they stand.
        orders.set("billType", 1113582077531616256L);  //订单类型
        orders.set("billSource", 1);  //订单来源  商城
        orders.set("businessType", "422876630176775168");  //业务类型

        orders.set("createTime", new Date());
        orders.set("mallId", mallInfoCache.getLong("id"));   //商城
        // Both the applying organization and the sale organization are the channel's sale
        // organization; the settlement organization and the customer come from the mall settings.
        orders.set("org", channelCache.getLong("channelid.saleorg.id")); //申请公司组织
        orders.set("saleOrgId", channelCache.getLong("channelid.saleorg.id"));  //销售组织
        orders.set("settleOrgid", mallInfoCache.getLong("settleorgid.id"));   //结算组织
        orders.set("custId", mallInfoCache.getLong("customerid.id"));   //客户
        orders.set("memberId", memberId);  //会员id

        String mobile = "";
        //调用查询会员账号接口
        QueryUserByIdDTO dto = new QueryUserByIdDTO();
        dto.setUserId(memberId);
        // Looks up the member's account. mobile stays "" unless the response code is "0".
        JSONObject returnData = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "UserService", "queryUserById", new Object[]{dto});
        if (returnData.get("code").toString().equals("0")) {
            JSONObject memberInfo = returnData.getJSONObject("data");
            mobile = memberInfo.getString("mobile");
        }
        orders.set("mobile", mobile);  //账号
    }

    /** 订单商品所占金额
     *
     * @param lstItemPrice
     * @param lstShipPriceItemPrice 运费
     * @return
     */
    private List<ExtDynamicObject> CreateOrderProductAmount(List<ExtDynamicObject> lstItemPrice, List<ExtDynamicObject> lstShipPriceItemPrice) {
        // Reloads the form amounts, folds points into the discount when scoreType is 1, and splits
        // each amount pool over the goods lines. It then builds the per-line money breakdown.
        this.itemTotalAmount = ((BillFormData) this.getBillData()).getBigDecimal("itemtotalamount");
        this.shipAmount = ((BillFormData) this.getBillData()).getBigDecimal("shipamount");
        this.discountPrice = ((BillFormData) this.getBillData()).getBigDecimal("discountamount");
        this.couponAmount = ((BillFormData) this.getBillData()).getBigDecimal("couponamount");
        this.scoreAmount = ((BillFormData) this.getBillData()).getBigDecimal("scoreamount");

        // With scoreType 1 the points amount joins the discount pool; for example, discount 5.00
        // plus points 3.00 gives 8.00.
        if (scoreType == 1) {
            //积分计入优惠金额
            discountPrice = discountPrice.add(scoreAmount);
        }

        // For example, goods 100, freight 10, discount 8 (including points 3), coupon 0 and
        // scoreType 1 give 100 + 10 - 8 - 0 - 0 = 102.00. With scoreType 0, points are taken off
        // separately instead.
        this.apAmount = BigDecimalUtil.setScale(itemTotalAmount.add(shipAmount).subtract(discountPrice).subtract(couponAmount).subtract(scoreType == 1 ? BigDecimal.ZERO : scoreAmount), 2);

        //计算公式: 优惠金额=优惠总金额*（单条分录应付金额/所有分录应付总金额）
        int size = lstItemPrice.size();
        // Each line's share is taxPrice × qty ÷ itemTotalAmount, to 8 places, and each pool ×
        // share is rounded to 2 places. For example, with a total of 100 and lines of 60 and 40,
        // freight 10 splits into 6.00 and 4.00. itemtotalamount must be non-zero.
        for (int i = 0; i < size; i++) {
            ExtDynamicObject item = lstItemPrice.get(i);

            item.put("shipamount", BigDecimalUtil.setScale(shipAmount.multiply(
                    item.getBigDecimal("taxPrice").multiply(item.getBigDecimal("qty")).
                            divide(this.itemTotalAmount, 8, BigDecimal.ROUND_HALF_UP)), 2));
            item.put("scoreamount", BigDecimalUtil.setScale(scoreAmount.multiply(
                    item.getBigDecimal("taxPrice").multiply(item.getBigDecimal("qty")).
                            divide(this.itemTotalAmount, 8, BigDecimal.ROUND_HALF_UP)), 2));
            item.put("discountPrice", BigDecimalUtil.setScale(discountPrice.multiply(
                    item.getBigDecimal("taxPrice").multiply(item.getBigDecimal("qty")).
                            divide(this.itemTotalAmount, 8, BigDecimal.ROUND_HALF_UP)), 2));
            item.put("couponamount", BigDecimalUtil.setScale(couponAmount.multiply(
                    item.getBigDecimal("taxPrice").multiply(item.getBigDecimal("qty")).
                            divide(this.itemTotalAmount, 8, BigDecimal.ROUND_HALF_UP)), 2));
        }
        // Rounding can leave each pool slightly off. fixData adds the difference to the line
        // holding the largest share; for example, 10 over three equal lines gives 3.33 each, and
        // one of them becomes 3.34.
        fixData(lstItemPrice, "shipamount",shipAmount);//运费
        fixData(lstItemPrice, "scoreamount",scoreAmount);//积分
        fixData(lstItemPrice, "discountPrice",discountPrice);//优惠金额
        fixData(lstItemPrice, "couponamount",couponAmount);//优惠券

        //1.应用优惠金额分摊
        if (this.discountPrice.compareTo(BigDecimal.ZERO) > 0) {
            for (int i = 0; i < size; i++) {
                ExtDynamicObject item = lstItemPrice.get(i);

                BigDecimal discountPrice = item.getBigDecimal("discountPrice");
                BigDecimal qty = item.getBigDecimal("qty");

                item.put("priceDiscount", BigDecimalUtil.setScale(item.getBigDecimal("discountPrice").
                        divide(item.getBigDecimal("qty"), 8, BigDecimal.ROUND_HALF_UP), 2));
                item.put("taxPriceTatol", BigDecimalUtil.setScale(item.getBigDecimal("taxPrice").
                        multiply(item.getBigDecimal("qty")).subtract(item.getBigDecimal("discountPrice")), 2));
                item.put("price", BigDecimalUtil.setScale(
                        item.getBigDecimal("unitPrice").multiply(item.getBigDecimal("qty")).
                                subtract(item.getBigDecimal("discountPrice")), 2));
                item.put("actTaxPrice", BigDecimalUtil.setScale(
                        item.getBigDecimal("taxPrice").
                                subtract(item.getBigDecimal("priceDiscount")), 2));
            }
        }

        //2.生成商品金额明细
        List<ExtDynamicObject> lstProductAmout = new ArrayList<ExtDynamicObject>(size);

        //默认第一行是运费金额
        ExtDynamicObject productAmout = new ExtDynamicObject();
        // When a freight line exists, its goods-amount entry comes first in the breakdown, with
        // money type 1 and price × qty.
        if (lstShipPriceItemPrice.size() > 0) {
            productAmout.put("id", lstShipPriceItemPrice.get(0).getLong("id"));
            productAmout.put("moneytype", 1);
            productAmout.put("itemdetailamount", BigDecimalUtil.setScale(lstShipPriceItemPrice.get(0).getBigDecimal("taxPrice").
                    multiply(lstShipPriceItemPrice.get(0).getBigDecimal("qty")), 2));
            productAmout.put("itemdetailnote", "商品金额");
            lstProductAmout.add(productAmout);
        }

        // Each goods line always gets a money type 1 amount. It then gets extra entries, each only
        // when positive: freight (5), points (2), full reduction (4) and coupon (3). The
        // deductions are stored as negatives.
        for (int i = 0; i < size; i++) {
            ExtDynamicObject item = lstItemPrice.get(i);

            long id = item.getLong("id");  //详细商品行id
            BigDecimal shipamount = ObjectUtil.toBigDecimal(item.getBigDecimal("shipamount"));
            BigDecimal scoreamount = ObjectUtil.toBigDecimal(item.getBigDecimal("scoreamount"));
            // With scoreType 1, the line's discount share includes its points share, so that share
            // is taken back out; for example, 8.00 − 3.00 leaves 5.00 as the full-reduction entry.
            BigDecimal discountprice = ObjectUtil.toBigDecimal(item.getBigDecimal("discountPrice")).subtract(scoreType == 1 ? scoreamount : BigDecimal.ZERO);  //优惠金额含积分时只分摊满减部分
            BigDecimal couponamount = ObjectUtil.toBigDecimal(item.getBigDecimal("couponamount"));

            //详细商品行 商品金额
            productAmout = new ExtDynamicObject();
            productAmout.put("id", id);   //商品明细行id
            productAmout.put("moneytype", 1);  //商品金额
            productAmout.put("itemdetailamount", BigDecimalUtil.setScale(item.getBigDecimal("taxPrice").
                    multiply(item.getBigDecimal("qty")), 2));  //设置值 应付金额
            productAmout.put("itemdetailnote", "商品金额");
            lstProductAmout.add(productAmout);

            //详细行运费 分摊
            if (shipamount.compareTo(BigDecimal.ZERO) > 0) {
                productAmout = new ExtDynamicObject();
                productAmout.put("id", id);
                productAmout.put("moneytype", 5);  //运费
                productAmout.put("itemdetailamount", shipamount);
                productAmout.put("itemdetailnote", "运费");
                lstProductAmout.add(productAmout);
            }

            //积分抵扣金额
            if (scoreamount.compareTo(BigDecimal.ZERO) > 0) {
                productAmout = new ExtDynamicObject();
                productAmout.put("id", id);
                productAmout.put("moneytype", 2);
                // Deductions are stored as negative amounts, for example points of 3.00 become
                // -3.00, so a line's entries add up to what it contributes to the payable.
                productAmout.put("itemdetailamount", scoreamount.multiply(new BigDecimal(-1)));
                productAmout.put("itemdetailnote", "积分");
                lstProductAmout.add(productAmout);
            }

            //满减分摊
            if (discountprice.compareTo(BigDecimal.ZERO) > 0) {
                productAmout = new ExtDynamicObject();
                productAmout.put("id", id);
                productAmout.put("moneytype", 4);   //扣减
                productAmout.put("itemdetailamount", discountprice.multiply(new BigDecimal(-1)));
                productAmout.put("itemdetailnote", "满减");
                lstProductAmout.add(productAmout);
            }

            //优惠券分摊
            if (couponamount.compareTo(BigDecimal.ZERO) > 0) {
                productAmout = new ExtDynamicObject();
                productAmout.put("id", id);
                productAmout.put("moneytype", 3);   //扣减
                productAmout.put("itemdetailamount", couponamount.multiply(new BigDecimal(-1)));
                productAmout.put("itemdetailnote", "优惠券");
                lstProductAmout.add(productAmout);
            }

        }

        return lstProductAmout;
    }

    /**
     * 填充订单支付信息
     * @param orders
     * @param payInfo
     * @param lstItemPrice
     */
    private void CreateOrderPayInfo(DynamicObject orders, ExtDynamicObject payInfo, List<ExtDynamicObject> lstItemPrice) {
        // The goods total and discount come from the lines' productAmount and split discountPrice,
        // so this must run after CreateOrderProductAmount. Payable = goods + freight − discount.
        BigDecimal itemTotalAmount = lstItemPrice.stream().map(p -> p.getBigDecimal("productAmount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal discountPrice = lstItemPrice.stream().map(p -> p.getBigDecimal("discountPrice")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal shipAmount = payInfo.getBigDecimal("shipAmount");
        BigDecimal scoreAmount = payInfo.getBigDecimal("scoreAmount");
        // For example, goods 100, freight 10 and a split discount of 8 (with points folded in)
        // give 102.
        BigDecimal apAmount = itemTotalAmount.add(shipAmount).subtract(discountPrice);

        BigDecimal paidAmount = BigDecimal.ZERO;  //预收款
        // Only with scoreType 0 does the points amount count as already paid and reduce what is
        // still owed.
        if (scoreType == 0) {
            //积分作为已付金额
            paidAmount = scoreAmount;
        }

        BigDecimal needPayAmount = apAmount.subtract(paidAmount);
        orders.set("payType", payInfo.getLong("payType"));  //支付方式
        orders.set("itemTotalAmount", itemTotalAmount);   //商品总金额
        orders.set("shipAmount", shipAmount);  //配送费用
        orders.set("apAmount", apAmount);  //单据实际金额
        orders.set("paidAmount", paidAmount);  //已付金额
        orders.set("needPayAmount", needPayAmount);  //需支付金额

        // Paid and nothing left gives status 3 on both. Paid with a balance left gives 2. Nothing
        // paid gives 1. For example, payable 100 with points 100 under scoreType 0 gives status 3.
        if (paidAmount.compareTo(BigDecimal.ZERO) > 0 && needPayAmount.compareTo(BigDecimal.ZERO) == 0) {
            orders.set("paymentStatus", 3);  //支付状态 全款
            orders.set("orderStatus", 3);   //订单状态 待发货
        } else if (paidAmount.compareTo(BigDecimal.ZERO) > 0 && needPayAmount.compareTo(BigDecimal.ZERO) > 0) {
            orders.set("paymentStatus", 2);  //预付款
            orders.set("orderStatus", 2);   //订单状态 待支付
        } else {
            orders.set("paymentStatus", 1);  //待付款
            orders.set("orderStatus", 1);   //待支付
        }

        orders.set("latestPayTime", null);  //要求支付时间
    }

    /**
     * 填充订单财务信息
     * @param orders
     * @param financeData
     * @param lstItemPrice
     */
    private void createOrderFinanceData(DynamicObject orders, ExtDynamicObject financeData, List<ExtDynamicObject> lstItemPrice) {
        // Reads the currency and rate inputs packed in createOrder, then adds up the line totals
        // into document amounts in the original currency and in the base currency.
        String isIncludedTax = financeData.getString("isIncludedTax");
        long billsettlecurrId = financeData.getLong("billsettlecurrId");
        long localCurrId = financeData.getLong("localCurrId");
        long exchangeRateTb = financeData.getLong("exchangeRateTb");
        Date exchangeRateDate = financeData.getDate("exchangeRateDate");
        BigDecimal exchangeRate = financeData.getBigDecimal("exchangeRate");

        //价税合计
        BigDecimal billAllAmount = lstItemPrice.stream().map(p -> p.getBigDecimal("taxPriceTatol")).reduce(BigDecimal.ZERO, BigDecimal::add);

        // The amount sums productAmount. The tax sums each line's per-unit tax × qty; for example,
        // 13 × 2 gives 26.
        BigDecimal billAmount = lstItemPrice.stream().map(p -> p.getBigDecimal("productAmount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal billTaxAmount = lstItemPrice.stream().map(p -> p.getBigDecimal("entryTaxAmount").multiply(p.getBigDecimal("qty"))).reduce(BigDecimal.ZERO, BigDecimal::add);

        BigDecimal billDiscount = lstItemPrice.stream().map(p -> p.getBigDecimal("discountPrice")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Base-currency amounts are the original amounts × the exchange rate, without rounding;
        // for example, 102 at a rate of 0.5 gives 51.
        BigDecimal billAllAmount_lc = billAllAmount.multiply(exchangeRate);
        BigDecimal billAmount_lc = billAmount.multiply(exchangeRate);
        BigDecimal billTaxAmount_lc = billTaxAmount.multiply(exchangeRate);

        //含税
        orders.set("isIncludedTax", isIncludedTax);
        //结算币别
        orders.set("billsettlecurrid", billsettlecurrId);
        //本位币
        orders.set("localCurrId", localCurrId);
        //汇率表
        orders.set("exchangeRateTb", exchangeRateTb);
        //汇率日期
        orders.set("exchangeRateDate", exchangeRateDate);
        //汇率
        orders.set("exchangeRate", exchangeRate);
        //价税合计原币
        orders.set("billAllAmount", billAllAmount);
        //金额原币
        orders.set("billAmount", billAmount);
        //税额原币
        orders.set("billTaxAmount", billTaxAmount);
        //优惠金额
        orders.set("billDiscount", billDiscount);
        //价税合计本位币
        orders.set("billAllAmount_lc", billAllAmount_lc);
        //金额本位币
        orders.set("billAmount_lc", billAmount_lc);
        //税额本位币
        orders.set("billTaxAmount_lc", billTaxAmount_lc);
    }

    /**
     * 填充订单结算信息
     * @param orders
     */
    private void createOrderReceiveData(DynamicObject orders) {

    }

    /**
     * 获取订单商品、运费等的价格信息
     * @param lstItemDetail
     * @param isShipping
     * @return
     */
    private List<ExtDynamicObject> getItemPrice(List<JSONObject> lstItemDetail, String isShipping) {
        // Turns each detail into one price record, in the same order. isShipping marks freight
        // lines and decides the row close status.
        List<ExtDynamicObject> lstItemPrice = new ArrayList<ExtDynamicObject>(lstItemDetail.size());

        for (JSONObject itemDetail : lstItemDetail) {
            ExtDynamicObject itemPrice = new ExtDynamicObject();

            itemPrice.put("isShipping", isShipping);  //是否运费
            itemPrice.put("id", itemDetail.getLong("id"));   //购物车中的行id
            itemPrice.put("itemId", itemDetail.getLong("itemid"));   //商品id
            itemPrice.put("auxpropId", itemDetail.getLong("auxptyid"));   //辅助属性id
            itemPrice.put("spuid", itemDetail.getLong("spuid"));   //spu
            itemPrice.put("modelnumname", itemDetail.getString("modelnumname"));  //商品型号名称

            BigDecimal qty = itemDetail.getBigDecimal("qty");    //购买数量
            // The tax-inclusive price and the actual price are both the member price, so the line
            // discount below works out to 0 and the line total is price × qty.
            BigDecimal taxPrice = itemDetail.getBigDecimal("memberprice");   //含税单价
            BigDecimal actUnitPrice = itemDetail.getBigDecimal("memberprice");   //实际含税单价

            //优惠金额 分摊到每一行
            //priceDiscount  实际优惠金额/数量
            BigDecimal discountPrice = taxPrice.subtract(actUnitPrice).multiply(qty);

            //计算到行上
            BigDecimal taxPriceTatol = taxPrice.multiply(qty).subtract(discountPrice);
            //不含税单价
            BigDecimal taxRate = itemDetail.getBigDecimal("taxrate");
            // Untaxed unit price = tax-inclusive price ÷ (1 + tax rate), to 10 places. For
            // example, 113 at a tax rate of 0.13 gives 100, so entryTaxAmount per unit is 13.
            BigDecimal unitPrice = taxPrice.divide(taxRate.add(BigDecimal.ONE), 10, BigDecimal.ROUND_HALF_UP);
            //税额
            BigDecimal entryTaxAmount = taxPrice.subtract(unitPrice);

            itemPrice.put("qty", qty);  //数量
            itemPrice.put("taxPrice", taxPrice);  //含税单价
            itemPrice.put("actUnitPrice", actUnitPrice);    //实际含税单价

            itemPrice.put("discountPrice", discountPrice);    //优惠金额
            // Per-unit discount divides by qty, as does actTaxPrice below, so every detail needs a
            // non-zero quantity.
            itemPrice.put("priceDiscount", discountPrice.divide(qty, 8, BigDecimal.ROUND_HALF_UP));  //优惠单价

            itemPrice.put("taxPriceTatol", taxPriceTatol);  //含税总金额
            itemPrice.put("entryTaxAmount", entryTaxAmount);   //税额
            // For example, 113 × 2 = 226 minus 13 × 2 = 26 gives an untaxed total of 200.
            itemPrice.put("price", taxPriceTatol.subtract(entryTaxAmount.multiply(qty)));   //不含税总金额 = 含税总金额-税额*数量

            itemPrice.put("actTaxPrice", taxPriceTatol.divide(qty, 8, BigDecimal.ROUND_HALF_UP));   //优惠后实际含税单价

            // productAmount is actual price × qty. CreateOrderPayInfo and createOrderFinanceData
            // add these up as the goods amount.
            itemPrice.put("productAmount", actUnitPrice.multiply(qty));    //商品所占金额 = 单价*数量
            itemPrice.put("unitPrice", unitPrice);    //不含税单价
            itemPrice.put("unitId", itemDetail.getString("saleunit"));    //销售单位
            itemPrice.put("baseUnitId", itemDetail.getString("baseunit"));    //基本单位

            itemPrice.put("baseUnitQty", itemDetail.getBigDecimal("baseunitqty"));    //基本单位数量
            itemPrice.put("assistUnit", itemDetail.getString("assistunit"));    //辅助单位
            itemPrice.put("assistQty", itemDetail.getBigDecimal("assistqty"));    //辅助单位数量

            // Warehouse and supplier fields are set to the fixed value 1 as they stand.
            itemPrice.put("shipments", 1);    //下架仓库
            itemPrice.put("sostockId", 1);    //发货仓库
            itemPrice.put("shipmentsSupplier", 1);    //供货商

            itemPrice.put("materialid", itemDetail.getLong("materialid"));    //物料

            // Freight lines get row close status "B" and goods lines get "A".
            if (isShipping.equals("1")) {
                //运费，订单行记录就是整单关闭状态
                itemPrice.put("rowclosestatus", "B");
            } else {
                itemPrice.put("rowclosestatus", "A");
            }
            lstItemPrice.add(itemPrice);
        }
        return lstItemPrice;
    }

    /**
     * 支付方式选择确认
     */
    private void payTypeConfirm() {
        // The group's value is the selected payment id, and a positive id is required. The id and
        // its radio name go into paytypeid and the display text.
        long payTypeId = ((BillFormData) this.getBillData()).getLong("paytypegroup");
        if (payTypeId > 0) {
            RadioGroup radioGroup = (RadioGroup) ((ExtBillView) this.getView()).getControl("paytypegroup");
            String payTypeName = radioGroup.getRadioByValue(String.valueOf(payTypeId)).getName();
            ((BillFormData) this.getBillData()).updateValue("paytypeid", payTypeId);
            ((BillFormData) this.getBillData()).updateValue("showpaytypediv", payTypeName);

            long cityId = ((BillFormData) this.getBillData()).getLong("cityid");
            // A missing city only shows a message. The payment choice is still kept and the panel
            // still closes.
            if (cityId <= 0) {
                ((ExtBillView) this.view).showMessage("请先选择收货地址");
            }

            ((ExtBillView) this.view).closePopPanel("paytypediv");
        } else {
            ((ExtBillView) this.view).showMessage("请选择支付方式");
        }
    }

    /**
     * 配送方式选择确认
     */
    private void shippingConfirm() {
        // Records the chosen shipping method. When a city is known, it recomputes freight, clears
        // any applied points if freight changed, and updates the totals.
        long shippingId = ((BillFormData) this.getBillData()).getLong("shippinggroup");
        if (shippingId > 0) {
            RadioGroup radioGroup = (RadioGroup) ((ExtBillView) this.getView()).getControl("shippinggroup");
            String shippingName = radioGroup.getRadioByValue(String.valueOf(shippingId)).getName();
            ((BillFormData) this.getBillData()).updateValue("shippingid", shippingId);
            ((BillFormData) this.getBillData()).updateValue("showshippingdiv", shippingName);

            long cityId = ((BillFormData) this.getBillData()).getLong("cityid");
            if (cityId > 0) {
                DynamicObjectCollection colItemDetail = ((BillFormData) this.getBillData()).getEntryRowData("goodslist");
                //查出城市的运费模板
                DynamicObject cityFreight = CartHelper.GetCityFreight(channelId, shippingId, cityId);
                shipAmount = CartHelper.GetShipAmount(cityFreight, colItemDetail);

                // The old freight is read before it is overwritten so the change can be detected.
                BigDecimal oldShipAmount = ((BillFormData) this.getBillData()).getBigDecimal("shipamount");
                ((BillFormData) this.getBillData()).updateValue("shipamount", String.valueOf(shipAmount));

                // The points limits checked in scoreConfirm are based on the payable, so any
                // freight change drops the applied points; cancelScore is called after the new
                // freight is already in the form.
                if(oldShipAmount.compareTo(shipAmount) != 0){
                    //运费有更新，取消积分使用操作
                    this.cancelScore();
                }

                if (shipAmount.compareTo(BigDecimal.ZERO) > 0) {
                    ((BillFormData) this.getBillData()).updateValue("showshipamount", "+" + StringUtil.setSign(shipAmount, 2, channelCache.getString("channelid.currency.sign")));
                } else {
                    ((BillFormData) this.getBillData()).updateValue("showshipamount", StringUtil.setSign(shipAmount, 2, channelCache.getString("channelid.currency.sign")));
                }
                // Recomputes the payable from the new freight. cancelScore may already have done
                // this, but the call is made either way.
                updateTotalAmount();
            } else {
                ((ExtBillView) this.view).showMessage("请先选择收货地址");
            }

            ((ExtBillView) this.view).closePopPanel("shippingdiv");
        } else {
            ((ExtBillView) this.view).showMessage("请选择配送方式");
        }
    }

    /**
     * 发票信息选择确认
     */
    private void invoiceConfirm() {
        // Content 1 means no invoice and closes the panel at once. Any other content runs
        // BindInvoiceData only for its effect on the form; createOrder builds a new invoice
        // object.
        int invoiceContent = ((BillFormData) this.getBillData()).getInt("invoicecontent");

        if(invoiceContent == 1){
            //不需要发票
            ((BillFormData) this.getBillData()).updateValue("selectedinvoicemain", "不开票");
            ((BillFormData) this.getBillData()).updateValue("isneedinvoice", "0");
            ((ExtBillView) this.view).closePopPanel("invoicediv");
        }else{
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("ocolmm_ordersinvoice");
            //发票对象
            DynamicObject orderInvoice = new DynamicObject(entityType);
            //获取前台用户填写的发票信息
            BindInvoiceData(orderInvoice);
        }
    }

    /**
     * 积分确认
     */
    private void scoreConfirm() {
        // Option 2 means using points and checks the entered number against the member's balance
        // and the rule. Any other option just records the choice with a zero points amount.
        int scoretype = ((BillFormData) this.getBillData()).getInt("scoregroup");
        RadioGroup radioGroup = (RadioGroup) ((ExtBillView) this.getView()).getControl("scoregroup");
        String scoretypeName = radioGroup.getRadioByValue(String.valueOf(scoretype)).getName();

        // Starts from zero, so every rejection below leaves no points applied.
        scoreAmount = BigDecimal.ZERO;
        if (scoretype == 2) {
            //使用积分
            //判断积分数量是否正确
            BigDecimal scoreNumber = ObjectUtil.toBigDecimal(((BillFormData) this.getBillData()).getString("scorenumber"), BigDecimal.ZERO);
            // A non-numeric or non-positive entry returns before the form is touched, so the
            // previous scoreamount stays in place.
            if (scoreNumber.compareTo(BigDecimal.ZERO) <= 0) {
                ((ExtBillView) view).showMessage("请输入大于0的积分数量");
                return;
            }

            QueryPointCostRuleDTO dto = new QueryPointCostRuleDTO();
            dto.setUseOrgId(channelCache.getLong("channelid.saleorg.id"));  // 组织
            dto.setChannelId(channelCache.getLong("channelid.id")); //渠道id
            dto.setBizTypeNum("1021");  //业务类型 编码
            dto.setCurrencyNum("CNY");  //积分币别编码
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dto.setBizTime(df.format(new Date()));

            JSONObject integralRuleResult = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "RightsRuleService", "queryPointCostRule", new Object[]{dto});
            if (integralRuleResult.get("code").toString().equals("0")) {
                JSONArray integralRules = integralRuleResult.getJSONArray("data");
                // Only the first rule returned is used; no rules, or a non-"0" code, gives a
                // message instead.
                if(integralRules.size() >= 1){
                    JSONObject integralRule = integralRules.getJSONObject(0);

                    //获取相应积分的当前会员数量 若不足，提示 若足够，则积分数量够。

                    long pointTypeId = integralRule.getLong("pointTypeId");

                    //获取登录用户id
                    long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
                    //获取用户积分信息
                    List<Long> pointTypeIdList = new ArrayList();
                    pointTypeIdList.add(pointTypeId);

                    //用户总积分数量
                    BigDecimal memberScore = MemberHelper.getMemberScore(memberId, pointTypeIdList);
                    // 1.判断用户总积分是否足够
                    if(memberScore.compareTo(scoreNumber) >= 0){

                        //最底 能扣减多少积分 并非多少钱
                        BigDecimal minQTY = integralRule.getBigDecimal("minQTY");
                        //最高 能扣减多少积分 并非多少钱
                        BigDecimal maxQTY = integralRule.getBigDecimal("maxQTY");
                        // A maxQTY of 0 counts as no limit and is replaced by the largest double
                        // value.
                        if (maxQTY.compareTo(BigDecimal.ZERO) == 0) {
                            maxQTY = BigDecimal.valueOf(Double.MAX_VALUE);//最大积分数量值
                        }

                        //最底 能扣减积分元对应的占比率
                        BigDecimal minRate = integralRule.getBigDecimal("minRate");
                        //最高 能扣减积分元对应的占比率
                        BigDecimal maxRate = integralRule.getBigDecimal("maxRate");
                        // A maxRate of 0 is treated as 1, so up to the whole payable can be
                        // covered.
                        if (maxRate.compareTo(BigDecimal.ZERO) == 0) {
                            maxRate = BigDecimal.ONE;
                        }

                        //积分抵现时最多能抵现的金额
                        apAmount = ((BillFormData) this.getBillData()).getBigDecimal("apamount");
                        scoreAmount = ((BillFormData) this.getBillData()).getBigDecimal("scoreamount");
                        // Adds back the points already applied so the rate limits are measured on
                        // the payable before points. For example, apamount 97 with 3.00 applied
                        // gives a base of 100.
                        apAmount = apAmount.add(scoreAmount);
                        BigDecimal pointPrice = integralRule.getBigDecimal("pointPrice");   //一积分可抵扣多少元
                        BigDecimal minRateAmount = apAmount.multiply(minRate);
                        BigDecimal maxRateAmount = apAmount.multiply(maxRate);

                        // 处理点击的积分数量
                        scoreAmount = scoreNumber.multiply(integralRule.getBigDecimal("pointPrice"));
                        if(scoreAmount.compareTo(minRateAmount)>=0 && scoreNumber.compareTo(minQTY)>=0
                                && scoreAmount.compareTo(maxRateAmount)<=0 &&  scoreNumber.compareTo(maxQTY)<=0){
                            //积分可以使用
                            ((BillFormData) this.getBillData()).updateValue("showscorediv", scoretypeName);
                            ((ExtBillView) this.view).closePopPanel("scorediv");

                            //保存积分及积分价格，后续减免使用
                            PageCache pageCache = new PageCache(((ExtBillView) this.view).getPageId());
                            pageCache.put("pointTypeId", String.valueOf(pointTypeId));
                            pageCache.put("pointPrice", String.valueOf(pointPrice));
                        } else {
                            // A rejected amount is reset to zero, so the scoreamount written below
                            // clears any earlier points.
                            scoreAmount = BigDecimal.ZERO;
                            ((ExtBillView) this.view).showMessage("使用积分数量不符合规则要求，请重新设置");
                        }
                    }else{
                        ((ExtBillView) view).showMessage("积分不足");
                    }
                }else{
                    ((ExtBillView) view).showMessage("未设置相应积分规则");
                }
            } else {
                ((ExtBillView) view).showMessage("未匹配到相应积分规则");
            }
        } else {
            ((BillFormData) this.getBillData()).updateValue("showscorediv", scoretypeName);
            ((ExtBillView) this.view).closePopPanel("scorediv");
        }

        ((BillFormData) this.getBillData()).updateValue("scoreamount", String.valueOf(scoreAmount));
        // Every path that gets here writes scoreAmount. A positive amount is shown with a leading
        // "-" because it lowers the payable.
        if (scoreAmount.compareTo(BigDecimal.ZERO) > 0) {
            ((BillFormData) this.getBillData()).updateValue("showscoreamount", "-" + StringUtil.setSign(scoreAmount, 2, channelCache.getString("channelid.currency.sign")));
        } else {
            ((BillFormData) this.getBillData()).updateValue("showscoreamount", StringUtil.setSign(scoreAmount, 2, channelCache.getString("channelid.currency.sign")));
        }

        updateTotalAmount();
    }

    /**
     * 数据改变事件
     * @param event
     */
    protected void onDataChange(DataChangeEvent event) {
        // Shows or hides parts of the invoice and points panels as the user changes invoice type,
        // invoice head or points option.
        String eventId = event.getId();
        switch (eventId) {
            case "invoicetype":
                String invoiceType = event.getValue().toString();
                // Type "1" shows the head choice and the personal or company block and hides the
                // VAT and receiver blocks; any other type does the opposite.
                if (invoiceType.equals("1")) {
                    ((ExtBillView) this.view).hide("invoiceheadtitle", false);
                    ((ExtBillView) this.view).hide("invoicehead", false);

                    int invoiceHead = ((BillFormData) this.getBillData()).getInt("invoicehead");
                    // Only shows the block that matches the current head; the other block's
                    // visibility is left as it is.
                    if(invoiceHead == 1){
                        ((ExtBillView) this.view).hide("personagediv", false);
                    }else{
                        ((ExtBillView) this.view).hide("companydiv", false);
                    }

                    ((ExtBillView) this.view).hide("vatdiv", true);
                    ((ExtBillView) this.view).hide("receivediv", true);
                } else {
                    ((ExtBillView) this.view).hide("invoiceheadtitle", true);
                    ((ExtBillView) this.view).hide("invoicehead", true);
                    ((ExtBillView) this.view).hide("personagediv", true);
                    ((ExtBillView) this.view).hide("companydiv", true);
                    ((ExtBillView) this.view).hide("vatdiv", false);
                    ((ExtBillView) this.view).hide("receivediv", false);
                }
                break;
            case "invoicehead":
                String invoicehead = event.getValue().toString();
                if(invoicehead.equals("1")){
                    ((ExtBillView) this.view).hide("personagediv", false);
                    ((ExtBillView) this.view).hide("companydiv", true);
                }else{
                    ((ExtBillView) this.view).hide("personagediv", true);
                    ((ExtBillView) this.view).hide("companydiv", false);
                }
                break;
            case "scoregroup":
                String scoregroup = event.getValue().toString();
                // Option "1" hides the points-number input; any other option shows it.
                if (scoregroup.equals("1")) {
                    ((ExtBillView) this.view).hide("scorenumber", true);
                } else {
                    ((ExtBillView) this.view).hide("scorenumber", false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 发票弹窗
     */
    public void initInvoiceDiv() {
        //初始化发票内容
        int isNeedInitInvoice = ((BillFormData) this.getBillData()).getInt("isneedinitinvoice");
        // The defaults are applied only while isneedinitinvoice is 1. Setting it to 0 keeps later
        // openings from overwriting what the user entered.
        if(isNeedInitInvoice == 1){
           ((BillFormData) this.getBillData()).updateValue("invoicetype", "1");  //电子普票
            ((BillFormData) this.getBillData()).updateValue("invoicehead", "1");  //抬头 个人
            ((BillFormData) this.getBillData()).updateValue("invoicecontent", "2");  //开票内容 商品明细
            ((BillFormData) this.getBillData()).updateValue("isneedinitinvoice", "0");  //初始化
        }
    }

    /**
     * 填充前台输入的发票信息
     * @param invoiceData
     */
    public void BindInvoiceData(DynamicObject invoiceData) {
        //所属区域默认为0，方便校验
        invoiceData.set("divisionid", 0);  //所属区域

        //已选择发票信息
        StringBuilder selectedInvoiceMain = new StringBuilder();

        //开票内容
        int invoiceContent = ((BillFormData) this.getBillData()).getInt("invoicecontent");
        // Content 2 gives "商品明细" and 3 gives "商品分类"; any other value leaves the text empty.
        String invoiceContentDetial = "";
        if (invoiceContent == 2) {
            invoiceContentDetial = "商品明细";
        } else if (invoiceContent == 3) {
            invoiceContentDetial = "商品分类";
        }

        //校验错误信息
        String errorMsg = "";
        // Type 1 is checked as a personal or company common invoice; any other type is checked as
        // a VAT invoice with receiver details.
        int invoiceType = ((BillFormData) this.getBillData()).getInt("invoicetype");
        if(invoiceType == 1){
            //电子普票
            //抬头
            int invoiceHead = ((BillFormData) this.getBillData()).getInt("invoicehead");
            // Head 1 needs only a valid personal name. Any other head needs a company name and a
            // taxpayer code, plus optional fields that are checked only when filled in.
            if(invoiceHead == 1){
                //个人
                String personageName = ((BillFormData) this.getBillData()).getString("personagename");
                if(personageName.equals("")){
                    errorMsg = "请填写个人名称";
                }else if(!RegExUtil.isReceiverName(personageName)){
                    errorMsg = "个人名称只能输入中文、英文、数字,长度在2-10之间";
                }else{
                    // The summary text reads like "普票(商品明细-name)" and is shown as the chosen
                    // invoice.
                    selectedInvoiceMain.append("普票(");
                    selectedInvoiceMain.append(invoiceContentDetial +'-');
                    selectedInvoiceMain.append(personageName + ')');

                    invoiceData.set("invoiceType", "1");
                    invoiceData.set("invoiceTitle", personageName);
                }
            }else{
                //公司
                String companyName = ((BillFormData) this.getBillData()).getString("companyName");
                String taxPayerCode = ((BillFormData) this.getBillData()).getString("taxPayerCode");
                String registeredAddress = ((BillFormData) this.getBillData()).getString("registeredAddress");  //注册地址
                String registeredPhone = ((BillFormData) this.getBillData()).getString("registeredPhone");  //注册电话
                String bank = ((BillFormData) this.getBillData()).getString("bank");   //开户银行
                String bankAccount = ((BillFormData) this.getBillData()).getString("bankAccount");   //银行账号
                // The checks run in order and the first failure wins; registered address, phone,
                // bank and account are checked only when not empty.
                if (companyName.equals("")) {
                    errorMsg = "请填写公司名称";
                }else if(!RegExUtil.isCompanyName(companyName)){
                    errorMsg = "公司名称只能输入中英文数字.,()（）-——_空格 ,长度在5-50之间";
                }else if(taxPayerCode.equals("")){
                    errorMsg = "请填写纳税人识别号";
                } else if (!RegExUtil.isNsrCode(taxPayerCode)) {
                    errorMsg = "纳税人识别号只能输入大写英文、数字，长度在15-20之间";
                }else if (StringUtil.isNotEmpty(registeredAddress) && !RegExUtil.isAddress(registeredAddress)) {
                    errorMsg = "注册地只能输入中英文数字()（）-——_空格 ,长度在5-50之间";
                }else if (StringUtil.isNotEmpty(registeredPhone) && !RegExUtil.isPhoneOrMobile(registeredPhone)) {
                    errorMsg = "注册电话只能输入手机或座机";
                }else if (StringUtil.isNotEmpty(bank) && !RegExUtil.isCompanyName(bank)) {
                    errorMsg = "开户银行只能输入中英文数字.,()（）-——_空格 ,长度在5-50之间";
                }else if (StringUtil.isNotEmpty(bankAccount) && !RegExUtil.isBankAccount(bankAccount)) {
                    errorMsg = "银行账号只能输入数字 ,长度在10-20之间";
                }else{
                    selectedInvoiceMain.append("普票(");
                    selectedInvoiceMain.append(invoiceContentDetial +'-');
                    selectedInvoiceMain.append(companyName + ')');

                    invoiceData.set("invoiceType", "1");
                    invoiceData.set("invoiceTitle", companyName);
                    invoiceData.set("taxpayercode", taxPayerCode);
                    invoiceData.set("registeredAddress", registeredAddress);
                    invoiceData.set("registeredPhone", registeredPhone);
                    invoiceData.set("bank", bank);
                    invoiceData.set("bankAccount", bankAccount);
                }
            }
        }else{
            //专票
            String vatCompanyName = ((BillFormData) this.getBillData()).getString("vatCompanyname");
            String vatTaxPayerCode = ((BillFormData) this.getBillData()).getString("vatTaxPayerCode");
            String vatRegisteredAddress = ((BillFormData) this.getBillData()).getString("vatRegisteredAddress");
            String vatRegisteredPhone = ((BillFormData) this.getBillData()).getString("vatRegisteredPhone");
            String vatBank = ((BillFormData) this.getBillData()).getString("vatBank");
            String vatBankAccount = ((BillFormData) this.getBillData()).getString("vatBankAccount");
            String invoiceReceiverName = ((BillFormData) this.getBillData()).getString("invoiceReceiverName");
            String invoiceReceiverMobile = ((BillFormData) this.getBillData()).getString("invoiceReceiverMobile");
            String invoiceReceiverAddress = ((BillFormData) this.getBillData()).getString("invoiceReceiverAddress");
            ExtDynamicObject region = new ExtDynamicObject();

            // The receiver's district comes from the form. Its full-division lookup supplies the
            // country, the province and city ids and the full name.
            int invoicedistrictId = ((BillFormData) this.getBillData()).getInt("invoicedistrictid");
            //根据区县id 获取省 市
            if(invoicedistrictId > 0){
                region = AddressHelper.getFullDivision(invoicedistrictId);
            }

            // The VAT checks run in the same order as the company branch, then the receiver's
            // name, mobile and district; the region is fetched again only when a district is
            // chosen.
            if (vatCompanyName.equals("")) {
                errorMsg = "请填写公司名称";
            }else if(!RegExUtil.isCompanyName(vatCompanyName)){
                errorMsg = "公司名称只能输入中英文数字.,()（）-——_空格 ,长度在5-50之间";
            }else if(vatTaxPayerCode.equals("")){
                errorMsg = "请填写纳税人识别号";
            } else if (!RegExUtil.isNsrCode(vatTaxPayerCode)) {
                errorMsg = "纳税人识别号只能输入大写英文、数字，长度在15-20之间";
            }else if (StringUtil.isNotEmpty(vatRegisteredAddress) && !RegExUtil.isAddress(vatRegisteredAddress)) {
                errorMsg = "注册地只能输入中英文数字()（）-——_空格 ,长度在5-50之间";
            }else if (StringUtil.isNotEmpty(vatRegisteredPhone) && !RegExUtil.isPhoneOrMobile(vatRegisteredPhone)) {
                errorMsg = "注册电话只能输入手机或座机";
            }else if (StringUtil.isNotEmpty(vatBank) && !RegExUtil.isCompanyName(vatBank)) {
                errorMsg = "开户银行只能输入中英文数字.,()（）-——_空格 ,长度在5-50之间";
            }else if (StringUtil.isNotEmpty(vatBankAccount) && !RegExUtil.isBankAccount(vatBankAccount)) {
                errorMsg = "银行账号只能输入数字 ,长度在10-20之间";
            }else if(!RegExUtil.isReceiverName(invoiceReceiverName)){
                errorMsg = "收票人只能输入中英文数字()（）-——_空格 ,长度在5-50之间";
            }else if(!RegExUtil.isMobile(invoiceReceiverMobile)){
                errorMsg = "收票人手机只能输入11位的手机号";
            }else if(invoicedistrictId <= 0){
                errorMsg = "请选择完整的收票人省、市、县";
            }else if(invoicedistrictId > 0){
                region = AddressHelper.getFullDivision(invoicedistrictId);
                // The district's full ids must have at least three underscore-separated parts
                // (province, city, district) before the address text is checked.
                if(region.getString("fullids").split("_").length < 3){
                    errorMsg = "请选择完整的收票人省、市、县";
                }else if(!RegExUtil.isCompanyName(invoiceReceiverAddress)){
                    errorMsg = "收票人地址只能输入中英文数字.,()（）-——_空格 ,长度在5-50之间";
                }
            }

            // Writes the VAT fields only when every check passed; province and city are parts 0
            // and 1 of the full ids.
            if(errorMsg.equals("")){
                selectedInvoiceMain.append("增票(");
                selectedInvoiceMain.append(invoiceContentDetial +'-');
                selectedInvoiceMain.append(vatCompanyName + ')');

                invoiceData.set("invoiceType", "2");  //发票类型 专票
                invoiceData.set("invoiceTitle", vatCompanyName);  //发票抬头
                invoiceData.set("taxpayercode", vatTaxPayerCode);  //纳税人识别号
                invoiceData.set("registeredAddress", vatRegisteredAddress);   //注册地址
                invoiceData.set("registeredPhone", vatRegisteredPhone);  //注册电话
                invoiceData.set("bank", vatBank); //开户银行
                invoiceData.set("bankAccount", vatBankAccount); //银行账号
                invoiceData.set("receivername", invoiceReceiverName); //收票人
                invoiceData.set("receivermobile", invoiceReceiverMobile); //收票人电话
                invoiceData.set("countryid", region.getString("countryid")); //收票地址国家
                invoiceData.set("provinceid", region.getString("fullids").split("_")[0]); //收票地址省

                invoiceData.set("cityid", region.getString("fullids").split("_")[1]); //收票地址市
                invoiceData.set("countyid", invoicedistrictId); //收票地址县区

                invoiceData.set("divisionid", invoicedistrictId);//所在区域
                invoiceData.set("receiveraddress", invoiceReceiverAddress); //收票人地址
                // The full address is the region's full name with its underscores removed,
                // followed by the receiver's address.
                invoiceData.set("fulladdress", region.getString("fullname").replaceAll("_", "") + invoiceReceiverAddress); //收票人详细地址
            }
        }

        // Any error shows its message and sets the form back to no invoice. Success writes the
        // content, the summary and isneedinvoice "1", then closes the panel.
        if(StringUtil.isNotEmpty(errorMsg)){
            ((ExtBillView) this.view).showMessage(errorMsg);
            ((BillFormData)this.getBillData()).updateValue("selectedinvoicemain", "不开票");
            ((BillFormData)this.getBillData()).updateValue("isneedinvoice", "0");
        }else{
            invoiceData.set("invoiceContent", invoiceContentDetial);   //开票内容
            ((BillFormData)this.getBillData()).updateValue("selectedinvoicemain", selectedInvoiceMain.toString());
            ((BillFormData)this.getBillData()).updateValue("isneedinvoice", "1");

            ((ExtBillView) this.view).closePopPanel("invoicediv");
        }
    }

    /**
     * 查询及计算积分支付相关信息
     */
    private void queryPointCostRule() {
        // Looks up the points-cost rule, writes a text description of its limits, and shows or
        // hides the points option based on the member's balance of the rule's points type.
        QueryPointCostRuleDTO dto = new QueryPointCostRuleDTO();
        dto.setUseOrgId(channelCache.getLong("channelid.saleorg.id"));  // 组织
        dto.setChannelId(channelCache.getLong("channelid.id")); //渠道id
        dto.setBizTypeNum("1021");  //业务类型 编码
        dto.setCurrencyNum("CNY");  //积分币别编码
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dto.setBizTime(df.format(new Date()));
        JSONObject integralRuleResult = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "RightsRuleService", "queryPointCostRule", new Object[]{dto});

        ArrayList<String> lstRuleDescription = new ArrayList<String>();
        //用户总积分数量
        BigDecimal memberScore = BigDecimal.ZERO;

        // When the code is not "0" or no rule comes back, memberScore stays 0, so the points
        // option below is hidden.
        if (integralRuleResult.get("code").toString().equals("0")) {
            JSONArray integralRules = integralRuleResult.getJSONArray("data");
            if(integralRules.size() >= 1){
                JSONObject integralRule = integralRules.getJSONObject(0);

                //最底 能扣减多少积分 并非多少钱
                BigDecimal minQTY = integralRule.getBigDecimal("minQTY");
                //最高 能扣减多少积分 并非多少钱
                BigDecimal maxQTY = integralRule.getBigDecimal("maxQTY");

                //最底 能扣减积分元对应的占比率
                BigDecimal minRate = integralRule.getBigDecimal("minRate");
                //最高 能扣减积分元对应的占比率
                BigDecimal maxRate = integralRule.getBigDecimal("maxRate");

                //规则值大于0时生效并加入规则说明

                //积分抵现时最多能抵现的金额
                apAmount = ((BillFormData) this.getBillData()).getBigDecimal("apamount");
                BigDecimal scoreAmount = ((BillFormData) this.getBillData()).getBigDecimal("scoreamount");
                // The payable is measured before points by adding back the applied points amount,
                // as in scoreConfirm.
                apAmount = apAmount.add(scoreAmount);
                BigDecimal pointPrice = integralRule.getBigDecimal("pointPrice");   //一积分可抵扣多少元

                //最低使用数量
                if(minQTY.compareTo(BigDecimal.ZERO) > 0){
                    lstRuleDescription.add("最低使用积分数量" + minQTY);

                    if(scoreAmount.compareTo(minQTY) < 0){
                        scoreAmount = minQTY;
                    }
                }
                //最高使用数量
                if(maxQTY.compareTo(BigDecimal.ZERO) > 0){
                    lstRuleDescription.add("最高使用积分数量" + maxQTY);

                    if(scoreAmount.compareTo(maxQTY) > 0){
                        scoreAmount = maxQTY;
                    }
                }

                //最低使用比例
                if(minRate.compareTo(BigDecimal.ZERO) > 0){
                    // The minimum points for this order round up and the maximum round down. For
                    // example, a base of 100 with minRate 0.1, maxRate 0.5 and point price 0.01
                    // gives 1000 and 5000.
                    lstRuleDescription.add("此单最低可使用积分" + apAmount.multiply(minRate).divide(pointPrice, 0, BigDecimal.ROUND_UP).longValue());

                    if(scoreAmount.compareTo(apAmount.multiply(minRate)) < 0){
                        scoreAmount = apAmount.multiply(minRate);
                    }
                }

                //最高使用比例
                if(maxRate.compareTo(BigDecimal.ZERO) > 0){
                    lstRuleDescription.add("此单最高可使用积分" + apAmount.multiply(maxRate).divide(pointPrice, 0, BigDecimal.ROUND_DOWN).longValue());

                    if(scoreAmount.compareTo(apAmount.multiply(maxRate)) > 0){
                        scoreAmount = apAmount.multiply(maxRate);
                    }
                }


                long pointTypeId = integralRule.getLong("pointTypeId");


                //获取用户积分数量
                List<Long> pointTypeIdList = new ArrayList();
                pointTypeIdList.add(pointTypeId);
                long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
                // The member's balance of this rule's points type; it is shown in memberscore and
                // controls visibility below.
                memberScore = MemberHelper.getMemberScore(memberId, pointTypeIdList);

                ((BillFormData) this.getBillData()).updateValue("pointPrice", "1积分可抵扣"+BigDecimalUtil.setScale(pointPrice, 2) + "元");
            }
        }

        // A zero or negative balance hides the points option and shows the points-not-usable row
        // instead.
        if(memberScore.compareTo(BigDecimal.ZERO) <= 0){
            //用户积分无数量 积分使用项置灰
            ((ExtBillView) this.view).hide("showscorediv", true);
            ((ExtBillView) this.view).hide("notusescore", false);
        }else{
            ((ExtBillView) this.view).hide("showscorediv", false);
            ((ExtBillView) this.view).hide("notusescore", true);
        }

        ((BillFormData) this.getBillData()).updateValue("memberscore", memberScore.toString());
        ((BillFormData) this.getBillData()).updateValue("integralruledescription", StringUtils.join(lstRuleDescription, ","));
    }

    /**
     * 数据修正：分摊尾差加到该项最大的行上
     * @param lstItemPrice
     * @param roundkey
     * @param roundValue
     */
    private void fixData(List<ExtDynamicObject> lstItemPrice, String roundkey, BigDecimal roundValue) {
        // Only a positive pool is corrected. The difference between the pool and the sum of the
        // line shares, which may be negative, goes to one line.
        if (roundValue.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal allocatedTotal = lstItemPrice.stream().map(p -> p.getBigDecimal(roundkey)).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal diffAmount = roundValue.subtract(allocatedTotal);
            if (diffAmount.compareTo(BigDecimal.ZERO) != 0) {
                List<ExtDynamicObject> newLstItemPrice = new ArrayList<ExtDynamicObject>();
                newLstItemPrice.addAll(lstItemPrice);
                // Sorts a copy from largest to smallest by the given key, so the original line
                // order is kept. The sort is stable, so among equal shares the earliest line is
                // picked.
                Collections.sort(newLstItemPrice, new Comparator<ExtDynamicObject>() {
                    @Override
                    public int compare(ExtDynamicObject s1, ExtDynamicObject s2) {
                        return s2.getBigDecimal(roundkey).compareTo(s1.getBigDecimal(roundkey));
                    }
                });
                // Finds that largest line in the original list and adds the difference to its
                // value. For example, three lines at 3.33 against a pool of 10 get +0.01 on the
                // first.
                int index = lstItemPrice.indexOf(newLstItemPrice.get(0));
                BigDecimal newAmount = lstItemPrice.get(index).getBigDecimal(roundkey).add(diffAmount);
                lstItemPrice.get(index).put(roundkey, newAmount);
            }
        }
    }

    /**
     * 取消积分使用操作
     */
    private void cancelScore() {
        // Does nothing when no points amount is applied. Otherwise it shows option "1"'s name,
        // zeroes the points amount and recomputes the totals.
        BigDecimal scoreAmount = ((BillFormData) this.getBillData()).getBigDecimal("scoreamount");
        if(scoreAmount.compareTo(BigDecimal.ZERO) != 0){
            RadioGroup radioGroup = (RadioGroup) ((ExtBillView) this.getView()).getControl("scoregroup");
            // Only the displayed label is changed to option "1"; the scoregroup value itself is
            // not updated here.
            String scoretypeName = radioGroup.getRadioByValue("1").getName();

            ((BillFormData) this.getBillData()).updateValue("showscorediv", scoretypeName);
            scoreAmount = BigDecimal.ZERO;
            ((BillFormData) this.getBillData()).updateValue("scoreamount", String.valueOf(scoreAmount));
            ((BillFormData) this.getBillData()).updateValue("showscoreamount", StringUtil.setSign(scoreAmount, 2, channelCache.getString("channelid.currency.sign")));

            updateTotalAmount();
        }
    }
}
