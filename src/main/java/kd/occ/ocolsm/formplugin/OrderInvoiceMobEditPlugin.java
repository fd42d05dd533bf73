/*
 * Backs a mobile form where a member views and edits the invoice record of one order. After the
 * data loads, the record is read by the id passed in the form's custom parameters, its values are
 * copied into display fields whose names end in an underscore, and sections and buttons are shown
 * or hidden by invoice status and issue type. When the invoice popup opens, those display values
 * are copied once into the editable popup fields. Confirming the popup validates the input into a
 * new ocolmm_ordersinvoice object. It then either updates the existing record or, after the adjust
 * button set a flag, creates a new reissue record and opens it in a new window.
 */
package kd.occ.ocolsm.formplugin;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.core.form.control.Control;
import kd.occ.ocepfp.core.form.control.controls.RadioGroup;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.ConfirmPopDataEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.LoadPopPanelDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocolsm.business.cart.CartHelper;
import kd.occ.ocolsm.business.config.ConfigHelper;
import kd.occ.ocolsm.business.member.AddressHelper;
import kd.occ.ocolsm.business.member.MemberHelper;
import kd.occ.ocolsm.common.util.DateUtil;
import kd.occ.ocolsm.common.util.OrderUtil;
import kd.occ.ocolsm.common.util.RegExUtil;
import kd.occ.ocolsm.common.util.StringUtil;

/**
 * @desc 订单发票修改界面
 */
public class OrderInvoiceMobEditPlugin extends ExtBillViewPlugin {
	/**
	 * Channel configuration read once when the plugin is built. It supplies the currency sign used
	 * to show the amount, and the sale org and channel ids written on new reissue records.
	 */
	private DynamicObject channelCache;

	public OrderInvoiceMobEditPlugin() {
		channelCache = ConfigHelper.getChannelCache();
	}

	/**
	 * The only id handled here sets isaddchangeinvoice to "1", so the next popup confirmation
	 * creates a new reissue record instead of updating this one. Nothing in this class sets the
	 * flag back.
	 */
	@Override
	protected void onClick(ClickEvent event) {
		String eventId = event.getId();
		switch (eventId) {
		case "addchangeinvoice":
			((BillFormData) getBillData()).updateValue("isaddchangeinvoice", "1");
			break;
		default:
			break;
		}

		// Called after the local handling so the base plugin still processes every click.
		super.onClick(event);
	}

	@Override
	public void afterDataLoad(LoadDataEvent event) {
		// Record id passed by whoever opened the form, for example the new-window call in
		// invoiceConfirm. It is stored in ordersinvoiceid for invoiceConfirm to read later.
		long id = ((ExtBillView) view).getExtCtx().getForm().getCustomParam().getLong("id");
		((BillFormData) getBillData()).updateValue("ordersinvoiceid", id);
		((BillFormData) getBillData()).updateValue("isneedinitinvoice", 1);

		long orderId = 0;
		String errorMsg = "";
		// An id of zero or less skips the lookup and leaves errorMsg empty, so the empty-state
		// panel is not shown in that case.
		if (id > 0) {
			long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
			// Passes the member id together with the record id. The order id is kept in the form
			// data because initInvoiceData reads it back from there.
			DynamicObject orderInvoice = MemberHelper.getOrderInvoice(id, memberId);
			if (orderInvoice != null) {
				orderId = orderInvoice.getLong("orderid");
				((BillFormData) getBillData()).updateValue("orderid", orderId);
				initInvoiceData(orderInvoice);
			}
			else
				errorMsg = "订单开票数据不存在";
		}

		// Only a missing record reaches this branch: it hides the content panel and shows the
		// empty-state panel.
		if (errorMsg.length() > 0) {
			((ExtBillView) view).hide("isnotempty", true);
			((ExtBillView) view).hide("isempty", false);
		}

	}

	/**
	 * Fills the read-only display fields from one invoice record and sets which buttons and
	 * sections are visible. It must run after orderid has been written to the form data, because
	 * the reissue lookup below reads it from there.
	 */
	public void initInvoiceData(DynamicObject orderInvoice) {
		// Only cancelstatus "B" shows the voided label; any other value hides that label.
		if (orderInvoice.getString("cancelstatus").equals("B"))
			((BillFormData) getBillData()).updateValue("cancelstatus_", "已作废");
		else
			((ExtBillView) view).hide("cancelstatus_", true);

		((BillFormData) getBillData()).updateValue("openinvoicetype_", orderInvoice.getLong("openinvoicetype") == 1 ? "新开" : "换开");
		((BillFormData) getBillData()).updateValue("invoicestatus_", orderInvoice.getLong("invoicestatus") == 1 ? "已开票" : orderInvoice.getLong("invoicestatus") == 2 ? "未开票" : "已作废");
		((BillFormData) getBillData()).updateValue("invoicetype_", orderInvoice.getLong("invoicetype") == 1 ? "增值税普通发票":"增值税专用发票");

		((BillFormData) getBillData()).updateValue("taxpayercode_", orderInvoice.getString("taxpayercode"));
		((BillFormData) getBillData()).updateValue("invoicecontent_", orderInvoice.getString("invoicecontent"));
		((BillFormData) getBillData()).updateValue("invoiceamount_", StringUtil.setSign(orderInvoice.getBigDecimal("invoiceamount"), 2, channelCache.getString("channelid.currency.sign")));
		((BillFormData) getBillData()).updateValue("invoicetitle_", orderInvoice.getString("invoicetitle"));
		((BillFormData) getBillData()).updateValue("registeredaddress_", orderInvoice.getString("registeredaddress"));
		((BillFormData) getBillData()).updateValue("registeredphone_", orderInvoice.getString("registeredphone"));
		((BillFormData) getBillData()).updateValue("bank_", orderInvoice.getString("bank"));
		((BillFormData) getBillData()).updateValue("bankaccount_", orderInvoice.getString("bankaccount"));
		((BillFormData) getBillData()).updateValue("invoiceno_", orderInvoice.getString("invoiceno"));
		((BillFormData) getBillData()).updateValue("invoicecode_", orderInvoice.getString("invoicecode"));
		((BillFormData) getBillData()).updateValue("invoicetitle_", orderInvoice.getString("invoicetitle"));

		((BillFormData) getBillData()).updateValue("invoicereceivername_", orderInvoice.getString("receivername"));
		((BillFormData) getBillData()).updateValue("invoicereceivermobile_", orderInvoice.getString("receivermobile"));
		((BillFormData) getBillData()).updateValue("invoicedistrictid_", orderInvoice.getString("countyid"));
		((BillFormData) getBillData()).updateValue("invoicereceiveraddress_", orderInvoice.getString("receiveraddress"));

		((BillFormData) getBillData()).updateValue("orderstatus", OrderUtil.getOrderStatusInfo(1, orderInvoice.getLong("orderstatus")));
		((BillFormData) getBillData()).updateValue("orderbillno", orderInvoice.getString("orderbillno"));
		((BillFormData) getBillData()).updateValue("ordercreatetime", DateUtil.toFormatString(orderInvoice.getDate("ordercreatetime")));

		((ExtBillView) view).hide("invoicedatadiv", false);

		// Button rules. For an invoiced record, the edit button is hidden. A new-issue record then
		// checks for an open reissue, and a reissue record shows a reissued label. For a record
		// that is not invoiced, only a new-issue record shows the edit button and hides the adjust
		// button. Any other status leaves the buttons as they are.
		long invoiceStatus = orderInvoice.getLong("invoicestatus");
		if (invoiceStatus == 1) {
			((ExtBillView) view).hide("editinvoice", true);
			if (orderInvoice.getLong("openinvoicetype") == 1) {
				long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
				long orderId = ((BillFormData) getBillData()).getLong("orderid");
				// One-element list holding the order id, so every invoice record of the order can
				// be fetched.
				ArrayList<Long> ids = new ArrayList<Long>() {
					{
						add(orderId);
					}
				};
				DynamicObjectCollection orderInvoices = MemberHelper.getOrderInvoices(ids, memberId);
				List<ExtDynamicObject> lstOrderInvoice = new ArrayList<>();
				for (DynamicObject data : orderInvoices) {
					// Counts reissue records (openinvoicetype 2) whose cancelstatus is "A". Only
					// the size of the list is used afterwards.
					if (data.getString("cancelstatus").equals("A") && data.getLong("openinvoicetype") == 2) {
						ExtDynamicObject changeInvoice = new ExtDynamicObject();
						changeInvoice.put("id", data.getString("id"));
						changeInvoice.put("invoiceStatus", data.getString("invoiceStatus"));
						lstOrderInvoice.add(changeInvoice);
					}
				}

				// With no such reissue, the adjust button appears only when the order was created
				// after the moment one calendar year before now. For example, an order created
				// eleven months ago shows it and one created thirteen months ago does not.
				if(lstOrderInvoice.size()==0){
					//订单发票数据没有换开发票，如果订单创建时间在1年内，则显示调整发票按钮
					Calendar ca = Calendar.getInstance();
					ca.setTime(new Date());
					ca.add(Calendar.YEAR, -1);
					Date lastYear = ca.getTime();
					if(lastYear.before(orderInvoice.getDate("ordercreatetime")))
						((ExtBillView) view).hide("addchangeinvoice", false);
				}
				else{
					((BillFormData) getBillData()).updateValue("openinvoicestatus", "换开中");
					((ExtBillView) view).hide("openinvoicestatus", false);
				}
			} else if(orderInvoice.getLong("openinvoicetype")==2){
				((BillFormData) getBillData()).updateValue("openinvoicestatus", "已换开");
				((ExtBillView) view).hide("openinvoicestatus", false);
			}
		} else if (invoiceStatus == 2) {
			if(orderInvoice.getLong("openinvoicetype")==1){
				((ExtBillView) view).hide("editinvoice", false);
				((ExtBillView) view).hide("addchangeinvoice", true);
			}
		}

		// Section visibility by type. For an ordinary invoice the receiver section is hidden and
		// the registration section shows only when a taxpayer code exists, meaning a company
		// header. For a special invoice both sections show.
		String invoiceType=orderInvoice.getString("invoicetype");
		// Reads the display field written earlier in this method, so this must stay after those
		// updateValue calls.
		String taxpayerCode = ((BillFormData) getBillData()).getString("taxpayercode_");
		if(invoiceType.equals("1")){
			if (taxpayerCode.equals("")) {
				((ExtBillView) view).hide("registereddiv_", true);
				((ExtBillView) view).hide("receivediv_", true);
			} else {
				((ExtBillView) view).hide("registereddiv_", false);
				((ExtBillView) view).hide("receivediv_", true);
			}
		}
		else{
			((ExtBillView) view).hide("registereddiv_", false);
			((ExtBillView) view).hide("receivediv_", false);
		}

	}

	/**
	 * 界面弹出框加载数据事件
	 */
	public void onLoadPopPanelData(LoadPopPanelDataEvent event) {
		// Only the invoicediv popup is prefilled; opening any other popup does nothing here.
		String eventId = event.getId();
		switch (eventId) {
		case "invoicediv":
			initInvoiceDiv();
			break;
		default:
			break;
		}
	}

	public void onConfirmPopData(ConfirmPopDataEvent event) {
		String eventId = event.getId();
		// Default confirm handling is suppressed for every popup. For invoicediv,
		// isBindInvoiceData closes the popup itself, and only when validation passes, so a failed
		// confirm keeps the user's input on screen.
		event.setPreventDefault(true);
		switch (eventId) {
		case "invoicediv":
			invoiceConfirm();
			break;
		default:
			break;
		}
	}

	/**
	 * 提交订单开票信息
	 */
	private void invoiceConfirm() {
		((BillFormData) getBillData()).getInt("invoicecontent");
		// The id saved by afterDataLoad.
		long id = ((BillFormData) getBillData()).getLong("ordersinvoiceid");
		long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("ocolmm_ordersinvoice");
		// Starts from a blank object of the invoice entity. isBindInvoiceData fills the invoice
		// fields, and the branches below add id or the fields a new record needs.
		DynamicObject orderInvoice = new DynamicObject(entityType);

		//验证并绑定发票信息
		if (!isBindInvoiceData(orderInvoice))
			return;

		// Re-reads the record so the order id and invoice status come from stored data rather than
		// from the form.
		DynamicObject currentInvoice = MemberHelper.getOrderInvoice(id, memberId);
		if (currentInvoice == null) {
			((ExtBillView) view).showMessage("订单开票数据不存在");
			return;
		}
		long orderId = currentInvoice.getLong("orderid");

		QFilter filter = new QFilter("id", "=", orderId);
		//查询开票对应的订单信息
		DynamicObject order = QueryServiceHelper.queryOne("ocolmm_orders", "createtime,orderstatus,apAmount", filter.toArray());
		if (order == null) {
			((ExtBillView) view).showMessage("订单不存在");
			return;
		}
		// Status 8 is rejected with the order-cancelled message in both the edit and the reissue
		// paths.
		if (order.getLong("orderstatus") == 8) {
			((ExtBillView) view).showMessage("订单已取消，不能再提交开票数据");
			return;
		}

		int isAddChangeInvoice = ((BillFormData) getBillData()).getInt("isaddchangeinvoice");
		//编辑订单发票信息，需要重新更新订单发票信息
		if (isAddChangeInvoice == 0) {
			// Setting the id makes the update below write over the existing record. The invoiced
			// check returns before the update, so an invoiced record is not changed on this path.
			orderInvoice.set("id", id);
			orderInvoice.set("modifytime", new Date());
			if(currentInvoice.getLong("invoicestatus") ==1){
				((ExtBillView) view).showMessage("订单已开票不可以再编辑");
				return;
			}

			// After saving, the view is refreshed so it shows the stored values.
			SaveServiceHelper.update(orderInvoice);
			((ExtBillView) view).refresh();

		} else {
			// Repeats the reissue lookup from initInvoiceData at submit time, so a second reissue
			// is refused even when the adjust button is still on screen.
			ArrayList<Long> ids = new ArrayList<Long>() {
				{
					add(orderId);
				}
			};
			//调整发票信息，增加一条订单发票，用订单id来查询
			DynamicObjectCollection orderInvoices = MemberHelper.getOrderInvoices(ids, memberId);
			List<ExtDynamicObject> lstOrderInvoice = new ArrayList<>();
			for (DynamicObject data : orderInvoices) {
				if (data.getString("cancelstatus").equals("A")&&data.getLong("openinvoicetype") ==2) {
					ExtDynamicObject changeInvoice = new ExtDynamicObject();
					changeInvoice.put("id", data.getString("id"));
					changeInvoice.put("invoiceStatus", data.getString("invoiceStatus"));
					lstOrderInvoice.add(changeInvoice);
				}
			}
			//判断是否存在换开发票信息，如果存在不需要再新增一条换开发票的信息
			if(lstOrderInvoice.size()>0){
				((ExtBillView) view).showMessage("已提交了换开发票的请求，不要重复提交");
				return;
			}
			else{
				// Fields of the new reissue record: it is not invoiced (status 2), has
				// cancelstatus "A" and openinvoicetype 2, and takes its amount from the order's
				// apAmount, not from the original invoice.
				orderInvoice.set("org", channelCache.getLong("channelid.saleorg.id"));
				orderInvoice.set("channelId", channelCache.getLong("channelid.id"));
				orderInvoice.set("orderId", orderId);
				orderInvoice.set("memberId", memberId);
				orderInvoice.set("invoiceAmount", order.getBigDecimal("apAmount"));
				orderInvoice.set("billStatus", "B");
				orderInvoice.set("invoiceStatus",2);
				orderInvoice.set("cancelstatus", "A");
				orderInvoice.set("openinvoicetype", 2);

				// The bill number is the current time to the second as 14 digits, for example
				// yyyyMMddHHmmss gives 20 followed by twelve more digits, then a 2-digit serial
				// within that second.
				String billNo = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
				// Appends the serial that CartHelper.billNoSerial returns for this timestamp
				// prefix on the invoice entity.
				billNo += CartHelper.billNoSerial("ocolmm_ordersinvoice", billNo);
				orderInvoice.set("billno", billNo);

				// On success, the first saved primary key is taken as the new record's id. It is
				// passed as the "id" custom parameter that afterDataLoad reads when the same edit
				// view opens in a new window.
				OperationResult invoiceResult = CartHelper.CreateOrderInvoice(orderInvoice);
				if (invoiceResult.isSuccess()) {
					id=(long)invoiceResult.getSuccessPkIds().get(0);
					OpenParam openParam = new OpenParam();
					openParam.setTarget(OpenParam.OpenTarget.NewWindow);
					openParam.setShowTitle(Boolean.TRUE);
					openParam.addCustomParam("id", String.valueOf(id));
					openParam.setViewId("ocolsm_orderinvoiceedit");
					((ExtBillView) getView()).showView(openParam);
				} else {
					((ExtBillView) view).showMessage(invoiceResult.getMessage());
				}
			}
		}
	}

	/**
	 * Keeps the popup sections in step with the two radio groups. Invoice type "1" shows the
	 * header choice and the personal or company section, and hides the special-invoice sections.
	 * Any other type hides the header choice and both header sections, and shows the
	 * special-invoice and receiver sections.
	 */
	protected void onDataChange(DataChangeEvent event) {
		String eventId = event.getId();
		switch (eventId) {
		case "invoicetype":
			String invoiceType = event.getValue().toString();
			if (invoiceType.equals("1")) {
				((ExtBillView) view).hide("invoiceheadtitle", false);
				((ExtBillView) view).hide("invoicehead", false);
				// A header value of 0 (nothing chosen) defaults to "1", the personal header, both
				// in the data and in the section shown.
				int invoiceHead = ((BillFormData) getBillData()).getInt("invoicehead");
				if (invoiceHead == 0){
					((BillFormData) getBillData()).updateValue("invoicehead", "1");
					invoiceHead = 1;
				}
				if (invoiceHead == 1) {
					((ExtBillView) view).hide("personagediv", false);
				} else {
					((ExtBillView) view).hide("companydiv", false);
				}
				((ExtBillView) view).hide("vatdiv", true);
				((ExtBillView) view).hide("receivediv", true);
			} else {
				((ExtBillView) view).hide("invoiceheadtitle", true);
				((ExtBillView) view).hide("invoicehead", true);
				((ExtBillView) view).hide("personagediv", true);
				((ExtBillView) view).hide("companydiv", true);
				((ExtBillView) view).hide("vatdiv", false);
				((ExtBillView) view).hide("receivediv", false);
			}
			break;
		case "invoicehead":
			// Header "1" shows the personal section and any other value shows the company section,
			// always hiding the other one.
			String invoicehead = event.getValue().toString();
			if (invoicehead.equals("1")) {
				((ExtBillView) view).hide("personagediv", false);
				((ExtBillView) view).hide("companydiv", true);
			} else {
				((ExtBillView) view).hide("personagediv", true);
				((ExtBillView) view).hide("companydiv", false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化发票数据
	 */
	public void initInvoiceDiv() {
		// Runs only while isneedinitinvoice is 1. afterDataLoad sets it to 1 and the end of this
		// method sets it to "0", so the copy happens once per load and later openings keep the
		// user's edits.
		int isNeedInitInvoice = ((BillFormData) getBillData()).getInt("isneedinitinvoice");
		if (isNeedInitInvoice == 1) {
			String invoiceType = ((BillFormData) getBillData()).getString("invoicetype_");
			String invoicetitle = ((BillFormData) getBillData()).getString("invoicetitle_");
			String taxpayerCode = ((BillFormData) getBillData()).getString("taxpayercode_");
			String registeredAddress = ((BillFormData) getBillData()).getString("registeredaddress_");
			String registeredPhone = ((BillFormData) getBillData()).getString("registeredphone_");
			String bank = ((BillFormData) getBillData()).getString("bank_");
			String bankAccount = ((BillFormData) getBillData()).getString("bankaccount_");

			((BillFormData) getBillData()).updateValue("invoicetype", invoiceType.equals("增值税普通发票") ? "1" : "2");
			if (invoiceType.equals("增值税普通发票")) {
				((ExtBillView) view).hide("invoiceheadtitle", false);
				((ExtBillView) view).hide("invoicehead", false);
				// An empty taxpayer code is taken to mean a personal header, and the title becomes
				// the personal name. Otherwise it is a company header, and the title and all
				// registration fields are copied.
				if (taxpayerCode.equals("")) {
					((BillFormData) getBillData()).updateValue("invoicehead", "1");
					((BillFormData) getBillData()).updateValue("personagename", invoicetitle);
					((ExtBillView) view).hide("personagediv", false);
				} else {
					((BillFormData) getBillData()).updateValue("invoicehead", "2");
					((BillFormData) getBillData()).updateValue("companyname", invoicetitle);
					((BillFormData) getBillData()).updateValue("taxpayercode", taxpayerCode);
					((BillFormData) getBillData()).updateValue("registeredaddress", registeredAddress);
					((BillFormData) getBillData()).updateValue("registeredphone", registeredPhone);
					((BillFormData) getBillData()).updateValue("bank", bank);
					((BillFormData) getBillData()).updateValue("bankaccount", bankAccount);

					((ExtBillView) view).hide("companydiv", false);
				}
			} else {
				((BillFormData) getBillData()).updateValue("vatcompanyname", invoicetitle);
				((BillFormData) getBillData()).updateValue("vattaxpayercode", taxpayerCode);
				((BillFormData) getBillData()).updateValue("vatregisteredaddress", registeredAddress);
				((BillFormData) getBillData()).updateValue("vatregisteredphone", registeredPhone);
				((BillFormData) getBillData()).updateValue("vatbank", bank);
				((BillFormData) getBillData()).updateValue("vatbankaccount", bankAccount);

				// The receiver values come from the display fields that initInvoiceData filled.
				// The district is read as an int for the district picker.
				String invoiceReceiverName = ((BillFormData) getBillData()).getString("invoiceReceiverName_");
				String invoiceReceiverMobile = ((BillFormData) getBillData()).getString("invoiceReceiverMobile_");
				String invoiceReceiverAddress = ((BillFormData) getBillData()).getString("invoiceReceiverAddress_");
				int invoicedistrictId = ((BillFormData) getBillData()).getInt("invoicedistrictid_");

				((BillFormData) getBillData()).updateValue("invoicereceivername", invoiceReceiverName);
				((BillFormData) getBillData()).updateValue("invoicereceivermobile", invoiceReceiverMobile);
				((BillFormData) getBillData()).updateValue("invoicedistrictid", invoicedistrictId);
				((BillFormData) getBillData()).updateValue("invoicereceiveraddress", invoiceReceiverAddress);

				((ExtBillView) view).hide("vatdiv", false);
				((ExtBillView) view).hide("receivediv", false);
			}

			// invoicecontent_ holds the stored content text. The radio child whose name equals
			// that text supplies the value to select. For example, stored text matching a child's
			// name selects that child's value, and no match selects "0".
			String invoicecontent = ((BillFormData) getBillData()).getString("invoicecontent_");
			RadioGroup gp = (RadioGroup) ((ExtBillView) view).getControl("invoicecontent");
			List<Control> lstRadio = gp.getChilds();
			String contentId = "0";
			for (Control item : lstRadio) {
				if (item.getName().equals(invoicecontent)) {
					contentId = item.getValue().toString();
					break;
				}
			}

			((BillFormData) getBillData()).updateValue("invoicecontent", contentId);
			((BillFormData) getBillData()).updateValue("isneedinitinvoice", "0");
		}
	}

	/**
	 * 根据用户输入的数据，存入到订单开票对象中，校验通过时返回true
	 */
	public boolean isBindInvoiceData(DynamicObject invoiceData) {
		// Every optional field is first set to a single space or 0, so fields the chosen branch
		// does not fill still carry a value. For example, a personal header leaves taxpayercode as
		// " " and all region ids as 0.
		invoiceData.set("taxpayercode", " ");
		invoiceData.set("registeredAddress", " ");
		invoiceData.set("registeredPhone", " ");
		invoiceData.set("bank", " ");
		invoiceData.set("bankAccount", " ");
		invoiceData.set("receivername", " ");
		invoiceData.set("receivermobile", " ");

		invoiceData.set("countryid", 0);
		invoiceData.set("provinceid", 0);
		invoiceData.set("cityid", 0);
		invoiceData.set("countyid", 0);
		invoiceData.set("receiveraddress", " ");
		invoiceData.set("fulladdress", " ");

		invoiceData.set("divisionid", 0);

		// Radio value 2 maps to the product-detail text, 3 to the product-category text, and any
		// other value to an empty string. The result is written only after validation passes.
		int invoiceContent = ((BillFormData) getBillData()).getInt("invoicecontent");
		String invoiceContentDetail = "";
		if (invoiceContent == 2) {
			invoiceContentDetail = "商品明细";
		} else if (invoiceContent == 3) {
			invoiceContentDetail = "商品分类";
		}

		// Each branch is an if-else chain, so only the first failing check's message is kept and
		// shown.
		String errorMsg = "";
		int invoiceType = ((BillFormData) getBillData()).getInt("invoicetype");
		if (invoiceType == 1) {
			int invoiceHead = ((BillFormData) getBillData()).getInt("invoicehead");
			if (invoiceHead == 1) {
				String personageName = ((BillFormData) getBillData()).getString("personagename");
				// A personal header needs a non-empty name that passes isReceiverName.
				if (personageName.equals(""))
					errorMsg = "请填写个人名称";
				else if (!RegExUtil.isReceiverName(personageName))
					errorMsg = "个人名称只能输入中文、英文、数字,长度在2-10之间";
				else {
					invoiceData.set("invoiceType", "1");
					invoiceData.set("invoiceTitle", personageName);
				}

			} else {
				String companyName = ((BillFormData) getBillData()).getString("companyName");
				String taxPayerCode = ((BillFormData) getBillData()).getString("taxPayerCode");
				String registeredAddress = ((BillFormData) getBillData()).getString("registeredAddress");
				String registeredPhone = ((BillFormData) getBillData()).getString("registeredPhone");
				String bank = ((BillFormData) getBillData()).getString("bank");
				String bankAccount = ((BillFormData) getBillData()).getString("bankAccount");

				// The company name and taxpayer code are required. Address, phone, bank and
				// account are checked only when StringUtil.isNotEmpty reports them filled.
				if (companyName.equals(""))
					errorMsg = "请填写公司名称";
				else if (!RegExUtil.isCompanyName(companyName))
					errorMsg = "公司名称只能输入中英文数字.,()（）-——_空格 ,长度在5-50之间";
				else if (taxPayerCode.equals(""))
					errorMsg = "请填写纳税人识别号";
				else if (!RegExUtil.isNsrCode(taxPayerCode))
					errorMsg = "纳税人识别号只能输入大写英文、数字，长度在15-20之间";
				else if (StringUtil.isNotEmpty(registeredAddress) && !RegExUtil.isAddress(registeredAddress))
					errorMsg = "注册地只能输入中英文数字()（）-——_空格 ,长度在5-50之间";
				else if (StringUtil.isNotEmpty(registeredPhone) && !RegExUtil.isPhoneOrMobile(registeredPhone))
					errorMsg = "注册电话只能输入手机或座机";
				else if (StringUtil.isNotEmpty(bank) && !RegExUtil.isCompanyName(bank))
					errorMsg = "开户银行只能输入中英文数字.,()（）-——_空格 ,长度在5-50之间";
				else if (StringUtil.isNotEmpty(bankAccount) && !RegExUtil.isBankAccount(bankAccount))
					errorMsg = "银行账号只能输入数字 ,长度在10-20之间";
				else {
					invoiceData.set("invoiceType", "1");
					invoiceData.set("invoiceTitle", companyName);
					invoiceData.set("taxpayercode", taxPayerCode);
					invoiceData.set("registeredAddress", registeredAddress);
					invoiceData.set("registeredPhone", registeredPhone);
					invoiceData.set("bank", bank);
					invoiceData.set("bankAccount", bankAccount);
				}
			}
		} else {
			String vatCompanyName = ((BillFormData) getBillData()).getString("vatCompanyname");
			String vatTaxPayerCode = ((BillFormData) getBillData()).getString("vatTaxPayerCode");
			String vatRegisteredAddress = ((BillFormData) getBillData()).getString("vatRegisteredAddress");
			String vatRegisteredPhone = ((BillFormData) getBillData()).getString("vatRegisteredPhone");
			String vatBank = ((BillFormData) getBillData()).getString("vatBank");
			String vatBankAccount = ((BillFormData) getBillData()).getString("vatBankAccount");

			String invoiceReceiverName = ((BillFormData) getBillData()).getString("invoiceReceiverName");
			String invoiceReceiverMobile = ((BillFormData) getBillData()).getString("invoiceReceiverMobile");
			String invoiceReceiverAddress = ((BillFormData) getBillData()).getString("invoiceReceiverAddress");

			// The region is looked up only for a district id above 0. Otherwise it stays an empty
			// object, and the district check further down stops the chain before region fields are
			// read.
			ExtDynamicObject region = new ExtDynamicObject();
			int invoicedistrictId = ((BillFormData) getBillData()).getInt("invoicedistrictid");
			if (invoicedistrictId > 0)
				region = AddressHelper.getFullDivision(invoicedistrictId);

			if (vatCompanyName.equals(""))
				errorMsg = "请填写公司名称";
			else if (!RegExUtil.isCompanyName(vatCompanyName))
				errorMsg = "公司名称只能输入中英文数字.,()（）-——_空格 ,长度在5-50之间";
			else if (vatTaxPayerCode.equals(""))
				errorMsg = "请填写纳税人识别号";
			else if (!RegExUtil.isNsrCode(vatTaxPayerCode))
				errorMsg = "纳税人识别号只能输入大写英文、数字，长度在15-20之间";
			else if (StringUtil.isNotEmpty(vatRegisteredAddress) && !RegExUtil.isAddress(vatRegisteredAddress))
				errorMsg = "注册地只能输入中英文数字()（）-——_空格 ,长度在5-50之间";
			else if (StringUtil.isNotEmpty(vatRegisteredPhone) && !RegExUtil.isPhoneOrMobile(vatRegisteredPhone))
				errorMsg = "注册电话只能输入手机或座机";
			else if (StringUtil.isNotEmpty(vatBank) && !RegExUtil.isCompanyName(vatBank))
				errorMsg = "开户银行只能输入中英文数字.,()（）-——_空格 ,长度在5-50之间";
			else if (StringUtil.isNotEmpty(vatBankAccount) && !RegExUtil.isBankAccount(vatBankAccount))
				errorMsg = "银行账号只能输入数字 ,长度在10-20之间";

			else if (!RegExUtil.isReceiverName(invoiceReceiverName))
				errorMsg = "收票人只能输入中英文数字()（）-——_空格 ,长度在5-50之间";
			else if (!RegExUtil.isMobile(invoiceReceiverMobile))
				errorMsg = "收票人手机只能输入11位的手机号";
			else if (invoicedistrictId <= 0)
				errorMsg = "请选择完整的收票人省、市、县";
			else if (region.getString("fullids").split("_").length < 3) {
				errorMsg = "请选择完整的收票人省、市、县";
			} else if (!RegExUtil.isCompanyName(invoiceReceiverAddress))
				errorMsg = "收票人地址只能输入中英文数字.,()（）-——_空格 ,长度在5-50之间";

			// Unlike the ordinary branch, values are written after the chain, guarded by an empty
			// message.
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

				// The county id and division id are both the chosen district id. The country id
				// comes from the region itself.
				invoiceData.set("countryid", region.getString("countryid"));
				invoiceData.set("provinceid", region.getString("fullids").split("_")[0]);
				invoiceData.set("cityid", region.getString("fullids").split("_")[1]);
				invoiceData.set("countyid", invoicedistrictId);

				invoiceData.set("divisionid", invoicedistrictId);
				invoiceData.set("receiveraddress", invoiceReceiverAddress);
				// Full address is the region's full name with underscores removed, followed by the
				// street text; "P_C_D" and "X" give "PCDX".
				invoiceData.set("fulladdress",
						region.getString("fullname").replaceAll("_", "") + invoiceReceiverAddress);
			}
		}

		// On any error the message is shown, false is returned, and the popup stays open with
		// invoiceContent still unset.
		if (StringUtil.isNotEmpty(errorMsg)) {
			((ExtBillView) view).showMessage(errorMsg);
			return false;
		}
		// Only a successful validation sets the content text and closes the popup.
		invoiceData.set("invoiceContent", invoiceContentDetail);
		((ExtBillView) view).closePopPanel("invoicediv");
		return true;
	}

}
