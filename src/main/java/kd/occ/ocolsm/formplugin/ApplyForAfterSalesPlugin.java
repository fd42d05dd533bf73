/*
 * Backs the after-sales application form for one member's order. On load it reads the launch
 * parameters: order number, order line, after-sales type, reason, return method, comment, address
 * and per-line quantities. It sets the three radio groups and their shown labels, binds a
 * receiving address and fills the goods grid with the order lines that can still be claimed. Users
 * can edit quantities, delete rows, or open the address list, which receives the current form
 * state as custom parameters under the same keys this form reads on load. Confirm builds the
 * after-sales header, prorated line entries, an optional refund entry and one operation-log entry,
 * and hands them to OrderHelper.CreateAfterSales.
 */
package kd.occ.ocolsm.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserByIdDTO;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.SimpleMap;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.control.controls.RadioGroup;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.ConfirmPopDataEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocolsm.business.config.ConfigHelper;
import kd.occ.ocolsm.business.member.AddressHelper;
import kd.occ.ocolsm.business.member.OrderHelper;
import kd.occ.ocolsm.common.util.RegExUtil;
import kd.occ.ocolsm.common.util.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 订单售后申请
 *
 */
public class ApplyForAfterSalesPlugin extends ExtBillViewPlugin {
	/**
	 * Read once per plugin instance; applyForAfterSales takes the sales org and channel id for the
	 * header from it.
	 */
	private DynamicObject channelCache = ConfigHelper.getChannelCache();
	/**
	 * Entry key of the goods grid; every entry row read, add or delete in this class goes through
	 * it.
	 */
	private static final String itementrys = "goodslist";
	/**
	 * The address fields below are overwritten from form data by BindReceiveAddress just before
	 * they are copied into the header, so their initial values are not used for submission.
	 */
	private long addressId = 0L;
	private String linkman="";
	private String linkphone="";
	private Long countryId = 0L;
	private Long provinceId = 0L;
	private Long cityId = 0L;
	private Long districtId = 0L;
	private String address = "";
	private String streetdetail = "";
	/**
	 * Order matters here: each radio group must hold a value before its matching confirm method
	 * runs, because that method reads the group value to set the stored field and label. The
	 * address is bound before the grid rows are built, and addressid is read back only at the end.
	 */
	@Override
	public void afterDataLoad(LoadDataEvent event) {
		// Used only to look up the member's default address when no address was passed in.
		long memberId = ((ExtBillView) view).getExtCtx().getMemberId();

		// Stored in form data so the click and submit handlers read it from there instead of from
		// the launch parameters.
		long orderno = ((ExtBillView) view).getExtCtx().getForm().getCustomParam().getLong("orderno");
		((BillFormData) getBillData()).updateValue("orderno", orderno);

		// A single order line id; when it is above 0, getOrderProduct limits the grid to that
		// line, and 0 means every line of the order.
		long initialopid =  ((ExtBillView) view).getExtCtx().getForm().getCustomParam().getLong("opid");
		((BillFormData) getBillData()).updateValue("initialopid", initialopid);
		// Values above 1 are kept as given; 1 or less, for example 0, falls back to group value
		// "1".
		long aftertype = ((ExtBillView) view).getExtCtx().getForm().getCustomParam().getLong("aftertype");
		if(aftertype >1)
			((BillFormData) getBillData()).updateValue("aftertypegroup", String.valueOf(aftertype));
		else{
			aftertype = 1L;
			((BillFormData) getBillData()).updateValue("aftertypegroup", "1");
		}
		// Needs aftertypegroup set just above and a radio for that value in the group control.
		afterTypeConfirm();

		// Any value above 0 is kept; otherwise the reason group falls back to "6".
		long returnreason =  ((ExtBillView) view).getExtCtx().getForm().getCustomParam().getLong("returnreason");
		if(returnreason > 0L)
			((BillFormData) getBillData()).updateValue("returnreasongroup", String.valueOf(returnreason));
		else{
			aftertype = 6L;
			((BillFormData) getBillData()).updateValue("returnreasongroup", "6");
		}
		returnReasonConfirm();

		// Any value above 0 is kept; otherwise the return-method group falls back to 2.
		long itemReturnType =  ((ExtBillView) view).getExtCtx().getForm().getCustomParam().getLong("itemreturntype");
		if(itemReturnType > 0L)
			((BillFormData) getBillData()).updateValue("itemreturntypegroup", String.valueOf(itemReturnType));
		else{
			itemReturnType = 2L;
			((BillFormData) getBillData()).updateValue("itemreturntypegroup", itemReturnType);
		}
		itemReturnTypeConfirm();
		// The config flag only shows or hides the panel; itemreturntype has already been set from
		// the group either way.
		boolean afterSalesDoorTake =  ConfigHelper.getAfterSalesDoorTake();
		if(afterSalesDoorTake){
			((ExtBillView) view).hide("itemreturntypepanel", false);
		}else {
			((ExtBillView) view).hide("itemreturntypepanel", true);
		}
		// Passed back by the address picker so a typed comment survives the round trip.
		String returncomment =  ((ExtBillView) view).getExtCtx().getForm().getCustomParam().getString("returncomment");
		((BillFormData) getBillData()).updateValue("returncomment", returncomment);

		// Must run before the addressid read further down, which depends on what it writes.
		bindAddress(memberId);
		// Comma-separated "opid:qty" pairs written by the selectaddress click; getOrderProduct
		// treats an empty value as "show all eligible lines".
		String qtys =  ((ExtBillView) view).getExtCtx().getForm().getCustomParam().getString("qtys");
		// Rows are appended in the order the query returns them.
		DynamicObjectCollection pageData = getOrderProduct(orderno, initialopid, qtys);
		for (DynamicObject orderProduct : pageData) {
			((BillFormData) getBillData()).addEntryRow(itementrys, orderProduct);
		}
		// Refreshes the field from what bindAddress wrote; selectaddress gets a single space only
		// when an address id is bound.
		addressId = ((BillFormData) getBillData()).getLong("addressid");
		if(addressId > 0L)
			((BillFormData) getBillData()).updateValue("selectaddress", " ");
	}

	/**
	 * Keeps a typed quantity within 1 and the row's claimable quantity. Example with itemqty 3:
	 * entering 5 sets qty to 3, entering 0 or -2 sets it to 1, entering 2 leaves it. The value
	 * goes through new BigDecimal(String), so non-numeric text throws NumberFormatException.
	 */
	protected void onDataChange(DataChangeEvent event) {
		String eventId = event.getId();
		switch (eventId) {
			case "qty":
				// 售后数量限制在 1 到可申请数量之间
				DynamicObject currentRow = ((BillFormData) getBillData()).getEntryRowData(itementrys, event.getRow());
				BigDecimal itemqty = currentRow.getBigDecimal("itemqty");
				BigDecimal qty = new BigDecimal(String.valueOf(event.getValue()));
				// Both checks run independently; when both fire the later write of 1 is the one
				// that stays.
				if(itemqty.compareTo(qty)<= 0)
					((BillFormData) getBillData()).updateValue("qty", event.getRow(), itemqty) ;
				if(qty.compareTo(BigDecimal.ZERO)<= 0)
					((BillFormData) getBillData()).updateValue("qty", event.getRow(), 1) ;
				break;
		}
	}

	/**
	 * Default handling is always prevented; for the three known panels the chosen radio is copied
	 * to the stored field and label before the panel closes, and other ids get nothing else.
	 */
	public void onConfirmPopData(ConfirmPopDataEvent event) {
		String eventId = event.getId();
		event.setPreventDefault(true);
		switch (eventId) {
			case "aftertypediv":
				afterTypeConfirm();
				((ExtBillView) view).closePopPanel("aftertypediv");
				break;
			case "returnreasondiv":
				returnReasonConfirm();
				((ExtBillView) view).closePopPanel("returnreasondiv");
				break;
			case "itemreturntypediv":
				itemReturnTypeConfirm();
				((ExtBillView) view).closePopPanel("itemreturntypediv");
				break;
		}
	}

	

	/**
	 * super.onClick runs after the case handling for every click id, including ones not handled
	 * here.
	 */
	@Override
	public void onClick(ClickEvent event) {
		String eventId = event.getId();
		switch (eventId) {
			// Refuses to delete the last remaining row; otherwise the row's position is found with
			// indexOf on the entry collection and that index is deleted.
			case "delitem":
				DynamicObject currentRow = ((BillFormData) getBillData()).getEntryRowData(itementrys, event.getCurrentRow());
				DynamicObjectCollection goodsListData = ((BillFormData) getBillData()).getEntryRowData(itementrys);
				if(goodsListData.getRowCount()>1) {
					int rowIndex = goodsListData.indexOf(currentRow);
					((BillFormData) getBillData()).delEntryRow(itementrys, rowIndex);
				}else{
					((ExtBillView) view).showMessage("售后申请至少需要一个商品");

				}
				break;
			// Serialises the current form state into custom parameters under the keys
			// afterDataLoad and bindAddress read, so a reopened form can rebuild itself.
			case "selectaddress":
				addressId = ((BillFormData) getBillData()).getLong("addressid") ;
				long orderno = ((BillFormData) getBillData()).getLong("orderno");
				long initialopid = ((BillFormData) getBillData()).getLong("initialopid");
				int aftertype = ((BillFormData) getBillData()).getInt("aftertype");
				int returnreason = ((BillFormData) getBillData()).getInt("returnreason");
				DynamicObjectCollection goodsList = ((BillFormData) getBillData()).getEntryRowData(itementrys);
				String qtys = "";
				// Example: rows with opid 101 qty 2 and opid 102 qty 1 give "101:2,102:1"; the
				// first pair gets no leading comma.
				for (DynamicObject goods : goodsList) {
					// 订单行ID:售后数量，选地址返回时只带回未删除的商品行
					qtys += (qtys.equals("") ? "" : ",") + goods.getLong("opid") + ":" + goods.getBigDecimal("qty").toString();
				}

				OpenParam openParam = new OpenParam();
				openParam.setTarget(OpenParam.OpenTarget.NewWindow);
				openParam.setShowTitle(Boolean.TRUE);
				openParam.setViewId("ocolsm_addresslist");
				openParam.addCustomParam("scene", "2");
				openParam.addCustomParam("addressid", String.valueOf(addressId));
				openParam.addCustomParam("orderno", String.valueOf(orderno));
				// Sent under "opid", the key afterDataLoad reads back into initialopid.
				openParam.addCustomParam("opid", String.valueOf(initialopid));
				openParam.addCustomParam("aftertype", String.valueOf(aftertype));
				openParam.addCustomParam("returnreason", String.valueOf(returnreason));
				openParam.addCustomParam("returncomment", ((BillFormData) getBillData()).getString("returncomment"));
				openParam.addCustomParam("qtys", qtys);
				((ExtBillView) getView()).showView(openParam);
				break;
			// All validation and creation happen in applyForAfterSales; this click does nothing
			// else.
			case "confirm":
				applyForAfterSales();
				break;
		}
		super.onClick(event);
	}

	/**
	 * Copies the chosen after-sales type from its radio group into aftertype and shows the radio's
	 * name in showaftertypediv. Called on load and when the pop panel is confirmed; the group
	 * value must match an existing radio.
	 */
	private void afterTypeConfirm(){

		int afterType = ((BillFormData) getBillData()).getInt("aftertypegroup") ;
		RadioGroup radioGroup = (RadioGroup) ((ExtBillView) this.getView()).getControl("aftertypegroup");
		String afterTypeName = radioGroup.getRadioByValue(String.valueOf(afterType)).getName();
		((BillFormData) getBillData()).updateValue("aftertype", afterType);
		((BillFormData) getBillData()).updateValue("showaftertypediv", afterTypeName);

	}
	/**
	 * Same pattern as afterTypeConfirm, for the return reason group, field and label.
	 */
	private void returnReasonConfirm(){

		int returnReason = ((BillFormData) getBillData()).getInt("returnreasongroup") ;
		RadioGroup returnReasonGroup = (RadioGroup) ((ExtBillView) this.getView()).getControl("returnreasongroup");
		String returnReasonName = returnReasonGroup.getRadioByValue(String.valueOf(returnReason)).getName();
		((BillFormData) getBillData()).updateValue("returnreason", returnReason);
		((BillFormData) getBillData()).updateValue("showreturnreasondiv", returnReasonName);

	}

	/**
	 * Same pattern as afterTypeConfirm, for the return-method group, field and label.
	 */
	private void itemReturnTypeConfirm(){

		int itemReturnType = ((BillFormData) getBillData()).getInt("itemreturntypegroup") ;
		RadioGroup itemReturnTypeGroup = (RadioGroup) ((ExtBillView) this.getView()).getControl("itemreturntypegroup");
		String itemReturnTypeName = itemReturnTypeGroup.getRadioByValue(String.valueOf(itemReturnType)).getName();
		((BillFormData) getBillData()).updateValue("itemreturntype", itemReturnType);
		((BillFormData) getBillData()).updateValue("showitemreturntypediv", itemReturnTypeName);

	}

	/**
	 * Builds and submits the after-sales bill. An invalid address or any row whose qty exceeds its
	 * itemqty shows a message and returns at once. Other problems, such as no rows or a failed
	 * member lookup, are kept in errorMsg. CreateAfterSales is called only while errorMsg is still
	 * empty, and the final message is shown in every path that reaches the end.
	 */
	protected void applyForAfterSales() {
		String errorMsg ="";
		long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
		int aftertype = ((BillFormData) getBillData()).getInt("aftertype");
		int itemreturntype = ((BillFormData) getBillData()).getInt("itemreturntype");
		int returnreason = ((BillFormData) getBillData()).getInt("returnreason");
		String comment = ((BillFormData) getBillData()).getString("returncomment");
		long orderno = ((BillFormData) getBillData()).getLong("orderno");
		// A fresh header object built from the ocolmm_aftersales metadata; entries, refund and log
		// are passed separately to OrderHelper.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("ocolmm_aftersales");
		DynamicObject afterSales = new DynamicObject(entityType);

		afterSales.set("billstatus" ,"B");
		afterSales.set("creator" ,memberId);
		afterSales.set("org" , channelCache.getLong("channelid.saleorg.id"));
		afterSales.set("channelId",channelCache.getLong("channelid.id"));
		afterSales.set("returnreason" ,returnreason);
		long orderid = ((BillFormData) getBillData()).getLong("orderid");
		afterSales.set("orderid" ,orderid);
		// Maps the form's after-sales type to billtype: 1 gives 3, 2 gives 4 and also sets
		// returntype 1, 3 gives 5; any other value leaves billtype unset.
		if(aftertype == 1){
			afterSales.set("billtype", 3) ;
		}
		else if(aftertype == 2){
			afterSales.set("billtype", 4);
			afterSales.set("returntype" ,1);
		}
		else if(aftertype == 3){
			afterSales.set("billtype", 5);

		}
		afterSales.set("itemreturntype", itemreturntype);

		afterSales.set("orperatetype", 1);
		afterSales.set("closestatus", "A");


		afterSales.set("comment", comment);
		afterSales.set("createtime", new Date());
		afterSales.set("cancelstatus", "A");
		afterSales.set("supplierareaid", 0);

		// Besides validating, this writes the receiver fields onto the header when the address
		// passes.
		errorMsg = BindReceiveAddress(afterSales);
		if(StringUtil.isNotEmpty(errorMsg)){

			((ExtBillView)view).showMessage(errorMsg);
			return;
		}
		List<ExtDynamicObject> listOrderProduct = new ArrayList<ExtDynamicObject>();
		DynamicObjectCollection goodsListData = ((BillFormData) getBillData()).getEntryRowData(itementrys);
		BigDecimal refundmoney = BigDecimal.ZERO;
		// A row count of 0 only sets the message, so creation is skipped later.
		if(goodsListData.getRowCount()>0) {
			for (DynamicObject goods : goodsListData) {
				BigDecimal qty = goods.getBigDecimal("qty");
				BigDecimal itemqty = goods.getBigDecimal("itemqty");
				// Re-checks the bound that onDataChange enforces, so rows never edited through
				// that event are still checked.
				if(qty.compareTo(itemqty)>0) {
					String itemname = goods.getString("itemname");
					((ExtBillView) view).showMessage(itemname + "的售后数量不能超出购买数量");
					return;
				}
				BigDecimal taxprice = goods.getBigDecimal("taxprice");
				BigDecimal realprice = goods.getBigDecimal("realprice");
				// 金额与数量按售后数量占购买数量的比例折算
				BigDecimal discountamount = goods.getBigDecimal("discountprice").multiply(qty).divide(itemqty,10,BigDecimal.ROUND_HALF_UP);
				BigDecimal amountandtax = goods.getBigDecimal("taxpricetatol").multiply(qty).divide(itemqty,10,BigDecimal.ROUND_HALF_UP);
				BigDecimal taxamount = goods.getBigDecimal("tax").multiply(qty).divide(itemqty,10,BigDecimal.ROUND_HALF_UP);
				// The net amount is derived, not prorated. Example: taxpricetatol 113 and tax 13
				// with itemqty 2 and qty 1 give 56.5 and 6.5, so amount 50.
				BigDecimal amount =amountandtax.subtract( taxamount);
				BigDecimal jbqty=  goods.getBigDecimal("jbqty").multiply(qty).divide(itemqty,10,BigDecimal.ROUND_HALF_UP);
				BigDecimal fzqty = goods.getBigDecimal("fzqty").multiply(qty).divide(itemqty,10,BigDecimal.ROUND_HALF_UP);
				ExtDynamicObject orderProduct = new ExtDynamicObject();
				orderProduct.put("itemid",goods.getLong("itemid"));
				orderProduct.put("assistunitid",goods.getLong("assistunitid"));
				orderProduct.put("baseunitid",goods.getLong("baseunitid"));
				orderProduct.put("unitid",goods.getLong("unitid"));
				orderProduct.put("materialid",goods.getLong("materialid"));
				orderProduct.put("skuid",goods.getLong("sku"));
				orderProduct.put("qty",qty);
				orderProduct.put("assistqty",fzqty);
				orderProduct.put("baseqty",jbqty);
				orderProduct.put("taxprice",taxprice);
				orderProduct.put("realprice",realprice);
				orderProduct.put("discountrate",goods.getBigDecimal("discountrate"));
				orderProduct.put("actualunitprice",goods.getBigDecimal("actualunitprice"));
				// Unlike the prorated values this product is not rounded, so its scale follows the
				// two inputs.
				orderProduct.put("itemamount",goods.getBigDecimal("realprice").multiply(goods.getBigDecimal("qty")));
				orderProduct.put("unitprice",goods.getBigDecimal("unitprice"));
				orderProduct.put("discountamount",discountamount);
				orderProduct.put("amountandtax",amountandtax);
				orderProduct.put("amount",amount);
				orderProduct.put("taxamount",taxamount);
				orderProduct.put("taxrate",goods.getBigDecimal("taxrate"));
				orderProduct.put("lcamount",goods.getBigDecimal("amount_lc"));
				orderProduct.put("lctaxamount",goods.getBigDecimal("taxamount_lc"));
				orderProduct.put("lcallamount",goods.getBigDecimal("allamount_lc"));
				orderProduct.put("detailstockorgid",goods.getLong("detailstockorg"));
				orderProduct.put("sostockid",goods.getLong("sostockid"));
				// Both the source and the main bill reference point at the same order and order
				// line.
				orderProduct.put("srcbillentity","ocolmm_orders");
				orderProduct.put("srcbillid",orderid);
				orderProduct.put("srcbillnumber",orderno);
				orderProduct.put("srcbillentryid",goods.getLong("opid"));
				orderProduct.put("srcbillentryseq",goods.getInt("seq"));
				orderProduct.put("mainbillentity","ocolmm_orders");
				orderProduct.put("mainbillid",orderid);
				orderProduct.put("mainbillnumber",orderno);
				orderProduct.put("mainbillentryid",goods.getLong("opid"));
				orderProduct.put("mainbillentryseq",goods.getInt("seq"));
				listOrderProduct.add(orderProduct);
				// The refund total is the sum of the prorated tax-inclusive amounts of all rows.
				refundmoney = refundmoney.add(amountandtax);
			}
		}else{
			errorMsg="售后申请需要至少一个商品";
		}


		List<ExtDynamicObject> listProductRefund = new ArrayList<ExtDynamicObject>();

		// Only after-sales type 1 gets a refund entry; refund and real refund both carry the full
		// total with zero adjustment. The currency comes from billsettlecurrid, which
		// getOrderProduct stored.
		if(aftertype == 1) {
			ExtDynamicObject productRefund = new ExtDynamicObject();

			productRefund.put("collectioncurrencyid", ((BillFormData) getBillData()).get("billsettlecurrid"));
			productRefund.put("refundamount", refundmoney);
			productRefund.put("adjustamount", BigDecimal.ZERO);
			productRefund.put("realrefundamount", refundmoney);
			productRefund.put("detailcomment", "");
			listProductRefund.add(productRefund);
		}

		// Looks up the member through the dispatched UserService; only a code of "0" counts as
		// success, and the name becomes the operator in the log entry.
		QueryUserByIdDTO dto = new QueryUserByIdDTO();
		dto.setUserId(memberId);
		JSONObject returnData = (JSONObject)DispatchServiceHelper.invokeBizService("occ", "ocdbd",
				"UserService", "queryUserById",
				new Object[]{dto});
		String myname = "";
		if(returnData.get("code").toString().equals("0"))
		{
			JSONObject memberInfo = returnData.getJSONObject("data");
			myname = memberInfo.getString("name");
		}else{
			errorMsg = "获取会员信息失败";
		}

		List<ExtDynamicObject> listAfterSalesOplog = new ArrayList<ExtDynamicObject>();

		// Exactly one log entry is sent, recording the submission with the member's name or an
		// empty name if the lookup failed.
		ExtDynamicObject afterSalesOplog = new ExtDynamicObject();
		afterSalesOplog.put("operatorrule", 2);
		afterSalesOplog.put("operator", myname);
		afterSalesOplog.put("opdesc", "提交申请");
		afterSalesOplog.put("opcomment", "");
		afterSalesOplog.put("flag", 2);
		afterSalesOplog.put("opcreatetime", new Date());
		listAfterSalesOplog.add(afterSalesOplog);
		// On success the message becomes the success text and the ocolsm_productchangorrefund view
		// opens with ServersStatus 0; on failure the operation's own message is shown instead.
		if(errorMsg.equals("")) {
			OperationResult result = OrderHelper.CreateAfterSales(afterSales, listOrderProduct, listProductRefund, listAfterSalesOplog);
			if (result.isSuccess()) {
				errorMsg = "申请成功";
				OpenParam openParam = new OpenParam();
				openParam.setTarget(OpenParam.OpenTarget.NewWindow);
				openParam.setShowTitle(Boolean.TRUE);
				openParam.setViewId("ocolsm_productchangorrefund");
				openParam.addCustomParam("ServersStatus", 0);
				((ExtBillView) getView()).showView(openParam);
			} else {
				errorMsg = result.getMessage();
			}
		}
		((ExtBillView)view).showMessage(errorMsg);
	}

	/**
	 * Reads the address fields from form data into the instance fields and checks them in a fixed
	 * order: an id of 0, then name, mobile number and street detail, each through RegExUtil. Only
	 * the first failure is reported. Returns an empty string when all pass and only then copies
	 * the address onto the header.
	 */
	private String BindReceiveAddress(DynamicObject afterSales){

		addressId = ((BillFormData) getBillData()).getLong("addressid") ;
		countryId = ((BillFormData) getBillData()).getLong("countryid");
		linkman = ((BillFormData) getBillData()).getString("linkman");
		linkphone = ((BillFormData) getBillData()).getString("linkphone");
		provinceId = ((BillFormData) getBillData()).getLong("provinceid");
		cityId = ((BillFormData) getBillData()).getLong("cityid");
		districtId = ((BillFormData) getBillData()).getLong("districtid");
		address = ((BillFormData) getBillData()).getString("address");
		streetdetail = ((BillFormData) getBillData()).getString("streetdetail");
		String errorMsg = "";

		if(addressId == 0L) {
			errorMsg = "请选择收货地址";
		}
		else if(!RegExUtil.isReceiverName(linkman)){
			errorMsg = "收货人姓名不正确";
		}
		else if(!RegExUtil.isMobile(linkphone)){
			errorMsg = "收货人手机号不正确";
		}
		else if(!RegExUtil.isAddress(streetdetail)){
			errorMsg = "收货地址不正确";
		}
		if(errorMsg.equals("")) {

			afterSales.set("customerreceivermember" ,linkman);
			afterSales.set("customerreceiverphone" , linkphone);
			afterSales.set("customercountriesid" ,countryId);
			afterSales.set("customerprovinecid" , provinceId);
			afterSales.set("customercityid" ,cityId);
			// The district id is written to both the county and the area field of the header.
			afterSales.set("customercountyid" ,districtId);//地区 不是 乡镇
			afterSales.set("customerareaid" ,districtId);
			afterSales.set("customeraddress" ,address);
			afterSales.set("customerreceiveraddress" ,streetdetail);
		}
		return errorMsg;
	}
	/**
	 * 绑定收货地址：优先使用页面传入的地址，否则取会员默认地址
	 */
	protected void bindAddress(long memberId) {

			// Launch parameters win: an addressid above 0 means the address list passed back a
			// chosen address, and its fields are copied as given.
			SimpleMap<String, Object> mapCustomParam = ((ExtBillView) view).getExtCtx().getForm().getCustomParam();
			addressId = mapCustomParam.getLong("addressid") ;
			if(addressId > 0L){
				String linkman = mapCustomParam.getString("linkman");
				String linkphone = mapCustomParam.getString("linkphone");
				String address = mapCustomParam.getString("address");
				String streetdetail = mapCustomParam.getString("streetdetail");
				String streetdetailids = mapCustomParam.getString("streetdetailids");
				String countryid = mapCustomParam.getString("countryid");
				((BillFormData) getBillData()).updateValue("addressid", addressId);
				((BillFormData) getBillData()).updateValue("linkman", linkman);
				((BillFormData) getBillData()).updateValue("linkphone", linkphone);
				((BillFormData) getBillData()).updateValue("mobile", StringUtil.mobileNumberPartHide(linkphone));
				((BillFormData) getBillData()).updateValue("address", address);
				((BillFormData) getBillData()).updateValue("streetdetail", streetdetail);
				((BillFormData) getBillData()).updateValue("streetdetailids", streetdetailids);

				((BillFormData) getBillData()).updateValue("provinceid", streetdetailids.split("_")[0]);
				((BillFormData) getBillData()).updateValue("cityid", streetdetailids.split("_")[1]);

				((BillFormData) getBillData()).updateValue("districtid", streetdetailids.split("_")[2]);

				((BillFormData) getBillData()).updateValue("countryid", countryid);

			}else {
				// Fallback to the member's default address: only the first returned item is used,
				// and only when its districtId is above 0 and resolves to a division with an id
				// above 0; otherwise nothing is bound. A non-"0" code shows the service message
				// instead.
				JSONObject addresses = AddressHelper.getDefaultAddress(memberId);
				if (addresses.get("code").toString().equals("0")) {
					JSONArray items = addresses.getJSONArray("data");
					if (items != null && items.size() > 0) {
						JSONObject item = items.getJSONObject(0);
						long districtId = item.getLong("districtId");
						if(districtId>0L) {
							ExtDynamicObject region = AddressHelper.getFullDivision(districtId);
							if(region.getLong("id")>0L) {
								((BillFormData) getBillData()).updateValue("addressid", item.getLong("id"));
								((BillFormData) getBillData()).updateValue("linkman", item.getString("contact"));
								((BillFormData) getBillData()).updateValue("linkphone", item.getString("phone"));

								((BillFormData) getBillData()).updateValue("districtid", item.getLong("districtId"));
								((BillFormData) getBillData()).updateValue("mobile", StringUtil.mobileNumberPartHide(item.getString("phone")));
								((BillFormData) getBillData()).updateValue("address", item.getString("detailedAddress"));
								((BillFormData) getBillData()).updateValue("streetdetail", region.getString("fullname").replaceAll("_", "") + item.getString("detailedAddress"));
								// Only the first two ids are taken from fullids here; the district
								// comes straight from the address item.
								String fullids = region.getString("fullids");
								((BillFormData) getBillData()).updateValue("streetdetailids", region.getString("fullids"));

								((BillFormData) getBillData()).updateValue("provinceid", fullids.split("_")[0]);
								((BillFormData) getBillData()).updateValue("cityid", fullids.split("_")[1]);

								((BillFormData) getBillData()).updateValue("countryid", region.getString("countryid"));
							}
						}
					}
				} else {
					((ExtBillView) view).showMessage(addresses.get("message").toString());
				}
			}

	}
	
	
	/**
	 * 查询订单中未发货且仍有可申请售后数量的商品行
	 */
	private DynamicObjectCollection getOrderProduct(long orderno, long opid, String qtys) {
		// Restricts the query to the current member's orders with this bill number, so another
		// member's order number returns no rows.
		long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
		QFilter orderfilter = new QFilter("memberid", "=", memberId);
		orderfilter.and(new QFilter("billno", "=", String.valueOf(orderno)));
		if(opid > 0L)
			orderfilter.and(new QFilter("ocolmm_ordersentry.id", "=", opid));

		// Returns one row per order entry, with aliases renaming entry fields to the names the
		// goods grid uses, for example qty to itemqty and auxpropid to sku.
		DynamicObjectCollection orders = QueryServiceHelper.query("ocolmm_orders",
				"id orderid,billno orderno,billsettlecurrid," +
						"ocolmm_ordersentry.itemid itemid," +
						"ocolmm_ordersentry.assistunit assistunitid," +
						"ocolmm_ordersentry.baseunitid baseunitid," +
						"ocolmm_ordersentry.unitid unitid," +
						"ocolmm_ordersentry.material materialid," +
						"ocolmm_ordersentry.auxpropid sku," +
						"ocolmm_ordersentry.assistqty fzqty," +
						"ocolmm_ordersentry.baseunitqty jbqty," +
						"ocolmm_ordersentry.taxprice taxprice," +
						"ocolmm_ordersentry.actunitprice realprice," +
						"ocolmm_ordersentry.pricediscount discountrate," +
						"ocolmm_ordersentry.acttaxprice actualunitprice," +
						"ocolmm_ordersentry.productamount itemprice," +
						"ocolmm_ordersentry.price unitprice," +
						"ocolmm_ordersentry.discount discountprice," +
						"ocolmm_ordersentry.taxpricetatol taxpricetatol," +
						"ocolmm_ordersentry.amount price," +
						"ocolmm_ordersentry.entrytaxamount tax," +
						"ocolmm_ordersentry.taxrate taxrate," +
						"ocolmm_ordersentry.amount_lc amount_lc," +
						"ocolmm_ordersentry.taxamount_lc taxamount_lc," +
						"ocolmm_ordersentry.allamount_lc allamount_lc," +
						"ocolmm_ordersentry.detailstockorgid detailstockorg," +
						"ocolmm_ordersentry.sostockid sostockid," +
						"ocolmm_ordersentry.seq seq," +
						"ocolmm_ordersentry.isshipping isshipping," +
						"ocolmm_ordersentry.id opid," +
						"ocolmm_ordersentry.qty itemqty," +
						"ocolmm_ordersentry.itemid.number itemnumber," +
						"ocolmm_ordersentry.itemid.name itemname," +
						"ocolmm_ordersentry.modelnumname modelnumname," +
						"ocolmm_ordersentry.itemid.thumbnail itemimg",
				orderfilter.toArray());

		DynamicObjectCollection pageData =  new DynamicObjectCollection();
		for (DynamicObject order : orders) {
			// Wrapping qtys in commas lets the first and last pairs match too. Example:
			// "101:2,102:1" with opid 102 searches ",101:2,102:1," between ",102:" and "," and
			// gets "1"; the colon keeps opid 10 from matching "101:".
			String rowQty = StringUtils.substringBetween("," + qtys + ",", "," + order.getLong("opid") + ":", ",");
			// When qtys is given, lines missing from it, which were deleted before picking an
			// address, are left out; an empty qtys keeps every line.
			if (StringUtil.isNotEmpty(qtys) && rowQty == null)
				continue;
			// Earlier non-cancelled after-sales lines on this order line decide how much can still
			// be claimed.
			QFilter aftersalesfilter = new QFilter("orderid", "=", order.getLong("orderid"));
			aftersalesfilter.and(new QFilter("cancelstatus", "=", "A"));
			aftersalesfilter.and(new QFilter("ocolmm_asentry.srcbillentryid", "=",order.getLong("opid")));
			DynamicObjectCollection aftersales = QueryServiceHelper.query("ocolmm_aftersales",
					"billno,ocolmm_asentry.qty applyforitemqty", aftersalesfilter.toArray());
			order.getString("isshipping");
			// With no earlier claim the whole line is offered, but only if it has not shipped,
			// with amounts and itemqty as ordered.
			if (aftersales.isEmpty()) {
				if("false".equals(order.getString("isshipping"))) {
					DynamicObject itemData = ((BillFormData) getBillData()).createNewEntryDynamicObject(itementrys);
					itemData.set("itemid", order.getLong("itemid"));
					itemData.set("assistunitid", order.getLong("assistunitid"));
					itemData.set("baseunitid", order.getLong("baseunitid"));
					itemData.set("unitid", order.getLong("unitid"));
					itemData.set("materialid", order.getLong("materialid"));
					itemData.set("sku", order.getLong("sku"));
					itemData.set("fzqty", order.getBigDecimal("fzqty"));
					itemData.set("jbqty", order.getBigDecimal("jbqty"));
					itemData.set("taxprice", order.getBigDecimal("taxprice"));
					itemData.set("realprice", order.getBigDecimal("realprice"));
					itemData.set("discountrate", order.getBigDecimal("discountrate"));
					itemData.set("actualunitprice", order.getBigDecimal("actualunitprice"));
					itemData.set("itemprice", order.getBigDecimal("itemprice"));
					itemData.set("unitprice", order.getBigDecimal("unitprice"));
					itemData.set("discountprice", order.getBigDecimal("discountprice"));
					itemData.set("taxpricetatol", order.getBigDecimal("taxpricetatol"));
					itemData.set("price", order.getBigDecimal("price"));
					itemData.set("tax", order.getBigDecimal("tax"));
					itemData.set("taxrate", order.getBigDecimal("taxrate"));
					itemData.set("amount_lc", order.getBigDecimal("amount_lc"));
					itemData.set("taxamount_lc", order.getBigDecimal("taxamount_lc"));
					itemData.set("allamount_lc", order.getBigDecimal("allamount_lc"));
					itemData.set("detailstockorg", order.getLong("detailstockorg"));
					itemData.set("sostockid", order.getLong("sostockid"));
					itemData.set("seq", order.getLong("seq"));
					itemData.set("itemname", order.getString("itemname") + "  " + order.getString("modelnumname"));
					itemData.set("itemimg", PictureUtil.getFileServerUrl() + (String) order.get("itemimg"));
					itemData.set("itemqty", order.getInt("itemqty"));
					itemData.set("opid", order.get("opid"));
					// A passed-back quantity is set as the string taken from qtys; otherwise the
					// row starts at the full ordered quantity.
					if (StringUtil.isNotEmpty(qtys)) {
						itemData.set("qty", rowQty);
					} else {
						itemData.set("qty", order.getInt("itemqty"));
					}
					pageData.add(itemData);
				}
			} else {
				// Sums the quantities already claimed; example: 5 bought and claims of 2 leave 3,
				// and the line is skipped when the result is 0 or less or it has shipped.
				int applyforitemqty = 0;
				for (DynamicObject afterSalesItem : aftersales) {
					applyforitemqty += afterSalesItem.getInt("applyforitemqty");
				}

				int qty = order.getInt("itemqty") - applyforitemqty;
				if (qty > 0 && "false".equals(order.getString("isshipping"))) {
					DynamicObject itemData = ((BillFormData) getBillData()).createNewEntryDynamicObject(itementrys);
					itemData.set("itemid", order.getLong("itemid"));
					itemData.set("assistunitid", order.getLong("assistunitid"));
					itemData.set("baseunitid", order.getLong("baseunitid"));
					itemData.set("unitid", order.getLong("unitid"));
					itemData.set("materialid", order.getLong("materialid"));
					itemData.set("sku", order.getLong("sku"));
					// Quantities and amounts are scaled to the remaining share, here 3/5 of the
					// ordered values, and itemqty becomes the remaining quantity;
					// applyForAfterSales later prorates against these values.
					itemData.set("fzqty", order.getBigDecimal("fzqty").multiply(BigDecimal.valueOf(qty)).divide(order.getBigDecimal("itemqty"),10,BigDecimal.ROUND_HALF_UP));
					itemData.set("jbqty", order.getBigDecimal("jbqty").multiply(BigDecimal.valueOf(qty)).divide(order.getBigDecimal("itemqty"),10,BigDecimal.ROUND_HALF_UP));
					itemData.set("taxprice", order.getBigDecimal("taxprice"));
					itemData.set("realprice", order.getBigDecimal("realprice"));
					itemData.set("discountrate", order.getBigDecimal("discountrate"));
					itemData.set("actualunitprice", order.getBigDecimal("actualunitprice"));
					itemData.set("itemprice", order.getBigDecimal("itemprice"));
					itemData.set("unitprice", order.getBigDecimal("unitprice"));
					itemData.set("discountprice", order.getBigDecimal("discountprice").multiply(BigDecimal.valueOf(qty)).divide(order.getBigDecimal("itemqty"),10,BigDecimal.ROUND_HALF_UP));
					itemData.set("taxpricetatol", order.getBigDecimal("taxpricetatol").multiply(BigDecimal.valueOf(qty)).divide(order.getBigDecimal("itemqty"),10,BigDecimal.ROUND_HALF_UP));
					itemData.set("price", order.getBigDecimal("price"));
					itemData.set("tax", order.getBigDecimal("tax").multiply(BigDecimal.valueOf(qty)).divide(order.getBigDecimal("itemqty"),10,BigDecimal.ROUND_HALF_UP));
					itemData.set("taxrate", order.getBigDecimal("taxrate"));
					itemData.set("amount_lc", order.getBigDecimal("amount_lc"));
					itemData.set("taxamount_lc", order.getBigDecimal("taxamount_lc"));
					itemData.set("allamount_lc", order.getBigDecimal("allamount_lc"));
					itemData.set("detailstockorg", order.getLong("detailstockorg"));
					itemData.set("sostockid", order.getLong("sostockid"));
					itemData.set("seq", order.getLong("seq"));
					itemData.set("itemname", order.getString("itemname"));
					itemData.set("itemimg", PictureUtil.getFileServerUrl() + (String) order.get("itemimg"));
					itemData.set("itemqty", qty);
					itemData.set("opid", order.get("opid"));
					if (StringUtil.isNotEmpty(qtys))
						itemData.set("qty", rowQty);

					else
						itemData.set("qty", qty);
					pageData.add(itemData);
				}
			}
			((BillFormData) getBillData()).updateValue("orderid", order.getLong("orderid"));
			((BillFormData) getBillData()).updateValue("billsettlecurrid", order.getLong("billsettlecurrid"));
		}
		// May be empty when every line has shipped, is fully claimed, or is absent from qtys.
		return pageData;
	}
}
