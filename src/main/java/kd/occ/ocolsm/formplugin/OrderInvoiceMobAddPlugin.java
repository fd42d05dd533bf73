/*
 * Collects invoice details for an order on a mobile bill form and submits them as an invoice
 * application. On load it reads the order id from the form's custom parameters, toggles the
 * "isempty"/"isnotempty" panels, and sets the default invoice type, header and content through
 * initInvoiceDiv. When the invoice type or header changes, the matching input sections are shown
 * or hidden. A click on "addinvoice" runs invoiceConfirm. It first fills a fresh invoice object
 * through isBindInvoiceData, and only then checks the order and its existing invoices before it
 * creates the record and opens its edit view.
 */
package kd.occ.ocolsm.formplugin;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocolsm.business.cart.CartHelper;
import kd.occ.ocolsm.business.config.ConfigHelper;
import kd.occ.ocolsm.business.member.AddressHelper;
import kd.occ.ocolsm.business.member.MemberHelper;
import kd.occ.ocolsm.common.util.ObjectUtil;
import kd.occ.ocolsm.common.util.RegExUtil;
import kd.occ.ocolsm.common.util.StringUtil;

public class OrderInvoiceMobAddPlugin extends ExtBillViewPlugin {
	/**
	 * Read once when the plugin instance is built; invoiceConfirm takes the new invoice's sales
	 * org id and channel id from it.
	 */
	private DynamicObject channelCache = ConfigHelper.getChannelCache();

	@Override
	public void afterDataLoad(LoadDataEvent event) {
		// The 0L default is treated below as "no order": such a form hides the "isnotempty"
		// section and shows "isempty" instead of storing the id.
		long orderId = ObjectUtil
				.toLong(((ExtBillView) this.view).getExtCtx().getForm().getCustomParam().getString("orderid"), 0L);
		// The stored "orderid" bill field is what invoiceConfirm later reads back to look up the
		// order.
		if (orderId == 0L) {
			((ExtBillView) this.view).hide("isnotempty", true);
			((ExtBillView) this.view).hide("isempty", false);
		} else {
			((BillFormData) this.getBillData()).updateValue("orderid", orderId);
		}

		// Runs in both branches, so the form always starts as an electronic, personal invoice with
		// product-detail content.
		initInvoiceDiv();
	}

	@Override
	protected void onClick(ClickEvent event) {
		String eventId = event.getId();
		// Only "addinvoice" has its own handling; every click still reaches super.onClick after
		// the switch, so base handling runs after any message or view that invoiceConfirm shows.
		switch (eventId) {
		case "addinvoice": {
			this.invoiceConfirm();
			break;
		}
		default: {
			break;
		}
		}
		super.onClick(event);
	}

	/**
	 * 提交发票申请
	 */
	private void invoiceConfirm() {
		// The member id is used both to find the order's existing invoices and as the owner stored
		// on the new invoice.
		long memberId = ((ExtBillView) this.view).getExtCtx().getMemberId();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("ocolmm_ordersinvoice");
		// The empty entity is built from the ocolmm_ordersinvoice metadata and filled by
		// isBindInvoiceData before any order lookup, so form validation errors appear even when
		// the order does not exist.
		DynamicObject orderInvoice = new DynamicObject(entityType);
		if (this.isBindInvoiceData(orderInvoice)) {
			// 绑定发票数据正常
			long orderId = ((BillFormData) this.getBillData()).getLong("orderid");
			// Only orderstatus and apAmount are used below; apAmount becomes the invoice amount.
			QFilter filter = new QFilter("id", "=", orderId);
			DynamicObject order = QueryServiceHelper.queryOne("ocolmm_orders", "createtime,orderstatus,apAmount",
					filter.toArray());
			// A null result also covers a form that opened without an order id, because the stored
			// id is then 0.
			if (order == null) {
				((ExtBillView) this.view).showMessage("订单不存在");
			} else {
				// 订单状态 8 为已取消
				if (order.getLong("orderstatus") == 8L) {
					((ExtBillView) this.view).showMessage("订单已取消，不能再提交开票数据");
				} else {
					// 取订单关联的发票
					ArrayList<Long> ids = new ArrayList<Long>() {
						{
							// An anonymous ArrayList subclass whose instance initializer wraps
							// orderId in a single-element list for getOrderInvoices.
							this.add(orderId);
						}
					};
					DynamicObjectCollection orderInvoices = MemberHelper.getOrderInvoices(ids, memberId);
					List<ExtDynamicObject> lstOrderInvoice = new ArrayList<>();

					// 作废类型是A的发票为有效发票
					for (DynamicObject data : orderInvoices) {
						// Any existing invoice with cancelstatus "A" blocks a new submission. For
						// example, one such invoice gives a list size of 1 and the
						// repeat-submission message is shown.
						if (data.getString("cancelstatus").equals("A")) {
							ExtDynamicObject validInvoice = new ExtDynamicObject();
							validInvoice.put("id", data.getString("id"));
							validInvoice.put("invoiceStatus", data.getString("invoiceStatus"));
							lstOrderInvoice.add(validInvoice);
						}
					}
					if (lstOrderInvoice.size() > 0) {
						((ExtBillView) this.view).showMessage("订单已提交开票数据，不要重复提交");
					} else {
						// The keys "channelid.saleorg.id" and "channelid.id" read nested values
						// from the cached channel object.
						orderInvoice.set("org", this.channelCache.getLong("channelid.saleorg.id"));
						orderInvoice.set("channelId", this.channelCache.getLong("channelid.id"));
						orderInvoice.set("orderId", orderId);
						orderInvoice.set("memberId", memberId);
						orderInvoice.set("invoiceAmount", order.getBigDecimal("apAmount"));
						// The new invoice is itself stored with cancelstatus "A", so it matches
						// the check above and a second submission for the same order is refused.
						orderInvoice.set("billStatus", "B");
						orderInvoice.set("invoiceStatus", 2);// 开票申请状态
						orderInvoice.set("cancelstatus", "A");
						orderInvoice.set("openinvoicetype", 1);// 线上开票

						// 开票申请单号
						String billNo = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
						billNo += CartHelper.billNoSerial("ocolmm_ordersinvoice", billNo);// 同一秒内的序号
						orderInvoice.set("billno", billNo);
						orderInvoice.set("createtime", new Date());// 创建时间

						// On success the first saved primary key is cast to long and passed as the
						// string parameter "id" to the ocolsm_orderinvoiceedit view in a new
						// window; on failure the result's message is shown.
						OperationResult invoiceResult = CartHelper.CreateOrderInvoice(orderInvoice);
						if (invoiceResult.isSuccess()) {
							// 开发票详情页
							long id = (long) invoiceResult.getSuccessPkIds().get(0);

							OpenParam openParam = new OpenParam();
							openParam.setTarget(OpenParam.OpenTarget.NewWindow);
							openParam.setShowTitle(Boolean.TRUE);
							openParam.addCustomParam("id", String.valueOf(id));
							openParam.setViewId("ocolsm_orderinvoiceedit");

							((ExtBillView) this.getView()).showView(openParam);

						} else {
							((ExtBillView) this.view).showMessage(invoiceResult.getMessage());
						}
					}
				}
			}

		}
	}

	protected void onDataChange(DataChangeEvent event) {
		String eventId = event.getId();
		// Values are compared as strings after toString(). Type "1" shows the header controls plus
		// the personal or company section chosen by the current header, and hides the VAT and
		// receiver sections. Any other type hides the header controls and both header sections,
		// and shows the VAT and receiver sections.
		switch (eventId) {
		case "invoicetype": {// 发票类型改变
			String invoiceType = event.getValue().toString();
			if (invoiceType.equals("1")) {// 电子发票
				((ExtBillView) this.view).hide("invoiceheadtitle", false);
				((ExtBillView) this.view).hide("invoicehead", false);
				// The current header is read as an int, so the stored value "1" selects the
				// personal section.
				int invoiceHead = ((BillFormData) this.getBillData()).getInt("invoicehead");
				if (invoiceHead == 1) {// 个人
					((ExtBillView) this.view).hide("personagediv", false);
				} else {// 企业
					((ExtBillView) this.view).hide("companydiv", false);
				}
				((ExtBillView) this.view).hide("vatdiv", true);
				((ExtBillView) this.view).hide("receivediv", true);

			} else {// 增值税发票
				((ExtBillView) this.view).hide("invoiceheadtitle", true);
				((ExtBillView) this.view).hide("invoicehead", true);
				((ExtBillView) this.view).hide("personagediv", true);
				((ExtBillView) this.view).hide("companydiv", true);
				((ExtBillView) this.view).hide("vatdiv", false);
				((ExtBillView) this.view).hide("receivediv", false);
			}
			break;
		}
		case "invoicehead": {// 发票抬头改变
			// Header "1" shows the personal section and any other value shows the company section;
			// one of the two is always hidden.
			String invoicehead = event.getValue().toString();
			if (invoicehead.equals("1")) {// 个人
				((ExtBillView) this.view).hide("personagediv", false);
				((ExtBillView) this.view).hide("companydiv", true);
			} else {// 企业
				((ExtBillView) this.view).hide("personagediv", true);
				((ExtBillView) this.view).hide("companydiv", false);
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * The defaults are stored as strings ("1", "1", "2"), while isBindInvoiceData reads them with
	 * getInt and compares them with 1, 1 and 2.
	 */
	public void initInvoiceDiv() {
		((BillFormData) this.getBillData()).updateValue("invoicetype", "1");// 默认电子票
		((BillFormData) this.getBillData()).updateValue("invoicehead", "1");// 个人发票
		((ExtBillView) this.view).hide("invoiceheadtitle", false);
		((ExtBillView) this.view).hide("invoicehead", false);
		((ExtBillView) this.view).hide("personagediv", false);
		((BillFormData) this.getBillData()).updateValue("invoicecontent", "2");// 商品明细

	}

	/**
	 * Validates the form fields for the chosen invoice type and header and copies them into
	 * invoiceData. It shows only the first failing rule and returns false, or on success sets the
	 * content, closes "invoicediv" and returns true.
	 */
	public boolean isBindInvoiceData(DynamicObject invoiceData) {
		// Placeholders give every text field a single space and every region id 0, so fields the
		// chosen branch does not overwrite still hold a value; the personal branch overwrites none
		// of them.
		invoiceData.set("taxpayercode", " ");// 纳税人识别号
		invoiceData.set("registeredAddress", " ");// 注册地址
		invoiceData.set("registeredPhone", " ");// 固定联系电话
		invoiceData.set("bank", " ");// 开户行
		invoiceData.set("bankAccount", " ");// 开户行账号
		invoiceData.set("receivername", " ");// 收票人姓名
		invoiceData.set("receivermobile", " ");// 收票人手机号码
		invoiceData.set("countryid", 0);// 国家
		invoiceData.set("provinceid", 0);// 省
		invoiceData.set("cityid", 0);// 市
		invoiceData.set("countyid", 0);// 县
		invoiceData.set("receiveraddress", " ");// 收票人详情地址
		invoiceData.set("fulladdress", " ");// 收票人全地址
		invoiceData.set("divisionid", 0);// 三级地址编码

		// 发票内容
		int invoiceContent = ((BillFormData) this.getBillData()).getInt("invoicecontent");
		// Content 2 maps to product detail and 3 to product category; any other value leaves the
		// text empty. It is written only after validation passes.
		String invoiceContentDetail = "";
		if (invoiceContent == 2) {
			invoiceContentDetail = "商品明细";
		} else if (invoiceContent == 3) {
			invoiceContentDetail = "商品分类";
		}

		// Stays empty while the input is valid; each else-if chain records only the first failing
		// check.
		String errorMsg = "";
		// 发票类型
		int invoiceType = ((BillFormData) this.getBillData()).getInt("invoicetype");
		if (invoiceType == 1) {// 电子发票
			// 电子发票内容 发票类型,发票抬头 发票内容,纳税人识别号,公司注册地址,公司注册电话,开户银行,开户银行账号
			// 发票抬头
			int invoiceHead = ((BillFormData) this.getBillData()).getInt("invoicehead");
			if (invoiceHead == 1) {// 个人发票
				// 发票抬头 个人
				String personageName = ((BillFormData) this.getBillData()).getString("personagename");
				// Emptiness is tested before the pattern, so a blank name gets the "please fill
				// in" message rather than the format message.
				if (personageName.equals("")) {
					errorMsg = "请填写个人名称";
				} else if (!RegExUtil.isReceiverName(personageName)) {
					errorMsg = "个人名称只能输入中文、英文、数字,长度在2-10之间";
				} else {
					invoiceData.set("invoiceType", "1");
					invoiceData.set("invoiceTitle", personageName);
				}
			} else {
				// 发票抬头 公司
				String companyName = ((BillFormData) this.getBillData()).getString("companyName");
				String taxPayerCode = ((BillFormData) this.getBillData()).getString("taxPayerCode");
				String registeredAddress = ((BillFormData) this.getBillData()).getString("registeredAddress");
				String registeredPhone = ((BillFormData) this.getBillData()).getString("registeredPhone");
				String bank = ((BillFormData) this.getBillData()).getString("bank");
				String bankAccount = ((BillFormData) this.getBillData()).getString("bankAccount");
				if (companyName.equals("")) {
					errorMsg = "请填写公司名称";
				} else if (!RegExUtil.isCompanyName(companyName)) {
					errorMsg = "公司名称只能输入中英文数字.,()（）-——_空格 ,长度在5-50之间";
				} else if (taxPayerCode.equals("")) {
					errorMsg = "请填写纳税人识别号";
				} else if (!RegExUtil.isNsrCode(taxPayerCode)) {
					errorMsg = "纳税人识别号只能输入大写英文、数字，长度在15-20之间";
				} else if (StringUtil.isNotEmpty(registeredAddress) && !RegExUtil.isAddress(registeredAddress)) {
					errorMsg = "注册地只能输入中英文数字()（）-——_空格 ,长度在5-50之间";
				} else if (StringUtil.isNotEmpty(registeredPhone) && !RegExUtil.isPhoneOrMobile(registeredPhone)) {
					errorMsg = "注册电话只能输入手机或座机";
				} else if (StringUtil.isNotEmpty(bank) && !RegExUtil.isCompanyName(bank)) {
					errorMsg = "开户银行只能输入中英文数字.,()（）-——_空格 ,长度在5-50之间";
				} else if (StringUtil.isNotEmpty(bankAccount) && !RegExUtil.isBankAccount(bankAccount)) {
					errorMsg = "银行账号只能输入数字 ,长度在10-20之间";
				} else {
					invoiceData.set("invoiceType", "1");
					invoiceData.set("invoiceTitle", companyName);
					invoiceData.set("taxpayercode", taxPayerCode);
					invoiceData.set("registeredAddress", registeredAddress);
					invoiceData.set("registeredPhone", registeredPhone);
					invoiceData.set("bank", bank);
					invoiceData.set("bankAccount", bankAccount);
				}
			}
		} else {// 增值税发票
			// 公司名称,纳税人识别号, 公司注册地址,公司注册电话,开户银行,开户银行账号,发票内容,收票人姓名,收票人手机号码
			String vatCompanyName = ((BillFormData) this.getBillData()).getString("vatCompanyname");
			String vatTaxPayerCode = ((BillFormData) this.getBillData()).getString("vatTaxPayerCode");
			String vatRegisteredAddress = ((BillFormData) this.getBillData()).getString("vatRegisteredAddress");
			String vatRegisteredPhone = ((BillFormData) this.getBillData()).getString("vatRegisteredPhone");
			String vatBank = ((BillFormData) this.getBillData()).getString("vatBank");
			String vatBankAccount = ((BillFormData) this.getBillData()).getString("vatBankAccount");
			String invoiceReceiverName = ((BillFormData) this.getBillData()).getString("invoiceReceiverName");
			String invoiceReceiverMobile = ((BillFormData) this.getBillData()).getString("invoiceReceiverMobile");
			String invoiceReceiverAddress = ((BillFormData) this.getBillData()).getString("invoiceReceiverAddress");
			// The region stays empty unless the district id is positive. The "<= 0" check comes
			// before fullids is split, so the empty region is never read.
			ExtDynamicObject region = new ExtDynamicObject();
			int invoicedistrictId = ((BillFormData) this.getBillData()).getInt("invoicedistrictid");
			if (invoicedistrictId > 0) {
				region = AddressHelper.getFullDivision(invoicedistrictId);
			}

			if (vatCompanyName.equals("")) {
				errorMsg = "请填写公司名称";
			} else if (!RegExUtil.isCompanyName(vatCompanyName)) {
				errorMsg = "公司名称只能输入中英文数字.,()（）-——_空格 ,长度在5-50之间";
			} else if (vatTaxPayerCode.equals("")) {
				errorMsg = "请填写纳税人识别号";
			} else if (!RegExUtil.isNsrCode(vatTaxPayerCode)) {
				errorMsg = "纳税人识别号只能输入大写英文、数字，长度在15-20之间";
			} else if (StringUtil.isNotEmpty(vatRegisteredAddress) && !RegExUtil.isAddress(vatRegisteredAddress)) {
				errorMsg = "注册地只能输入中英文数字()（）-——_空格 ,长度在5-50之间";
			} else if (StringUtil.isNotEmpty(vatRegisteredPhone) && !RegExUtil.isPhoneOrMobile(vatRegisteredPhone)) {
				errorMsg = "注册电话只能输入手机或座机";
			} else if (StringUtil.isNotEmpty(vatBank) && !RegExUtil.isCompanyName(vatBank)) {
				errorMsg = "开户银行只能输入中英文数字.,()（）-——_空格 ,长度在5-50之间";
			} else if (StringUtil.isNotEmpty(vatBankAccount) && !RegExUtil.isBankAccount(vatBankAccount)) {
				errorMsg = "银行账号只能输入数字 ,长度在10-20之间";
			} else if (!RegExUtil.isReceiverName(invoiceReceiverName)) {
				errorMsg = "收票人只能输入中英文数字()（）-——_空格 ,长度在5-50之间";
			} else if (!RegExUtil.isMobile(invoiceReceiverMobile)) {
				errorMsg = "收票人手机只能输入11位的手机号";
			} else if (invoicedistrictId <= 0) {
				errorMsg = "请选择完整的收票人省、市、县";
			} else if (region.getString("fullids").split("_").length < 3) {
				errorMsg = "请选择完整的收票人省、市、县";
			} else if (!RegExUtil.isCompanyName(invoiceReceiverAddress)) {
				errorMsg = "收票人地址只能输入中英文数字.,()（）-——_空格 ,长度在5-50之间";
			}
			// This write runs in its own if after the chain, only when no rule failed, and marks
			// the invoice as type "2".
			if (errorMsg.equals("")) {
				invoiceData.set("invoiceType", "2");
				invoiceData.set("invoiceTitle", vatCompanyName);
				invoiceData.set("taxpayercode", vatTaxPayerCode);
				invoiceData.set("registeredAddress", vatRegisteredAddress);
				invoiceData.set("registeredPhone", vatRegisteredPhone);
				invoiceData.set("bank", vatBank);
				invoiceData.set("bankAccount", vatBankAccount);
				invoiceData.set("receivername", invoiceReceiverName);
				invoiceData.set("receivermobile", invoiceReceiverMobile);
				invoiceData.set("countryid", region.getString("countryid"));
				invoiceData.set("provinceid", region.getString("fullids").split("_")[0]);
				invoiceData.set("cityid", region.getString("fullids").split("_")[1]);
				invoiceData.set("countyid", invoicedistrictId);
				invoiceData.set("divisionid", invoicedistrictId);// 三级地址编码
				invoiceData.set("receiveraddress", invoiceReceiverAddress);
				// The full address joins the region's full name with its underscores removed and
				// the detail address. For example, "P_C_D" plus "Road 1" gives "PCDRoad 1".
				invoiceData.set("fulladdress",
						region.getString("fullname").replaceAll("_", "") + invoiceReceiverAddress);
			}
		}

		// On failure invoiceData keeps its placeholders and any fields already set, and the caller
		// stops because false is returned.
		if (StringUtil.isNotEmpty(errorMsg)) {
			((ExtBillView) this.view).showMessage(errorMsg);
			return false;
		} else {
			// 发票内容
			invoiceData.set("invoiceContent", invoiceContentDetail);
			((ExtBillView) this.view).closePopPanel("invoicediv");
		}
		return true;
	}
}
