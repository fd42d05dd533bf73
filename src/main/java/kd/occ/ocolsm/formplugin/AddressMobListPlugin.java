/*
 * Drives the mobile list of a member's addresses, and its behaviour depends on a scene passed in
 * by the opener. initView hides the row select box in scene 0. afterDataLoad copies the scene, the
 * preselected address id and, in scene 2, the after-sales fields into the bill data, then fills
 * the grid from AddressHelper. Clicks open the add/edit form, delete an address or mark one as
 * default, and after a delete or a default change the list is reopened. Selecting a row forwards
 * that address to checkout, after-sales, product detail or the edit form according to the stored
 * scene, and createBuyNowParam carries any purchase item, property and quantity along.
 */
package kd.occ.ocolsm.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.RowSelectionStatus;
import kd.occ.ocepfp.core.form.control.controls.DataGrid;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.InitViewEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SelectAllEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocolsm.business.member.AddressHelper;
import kd.occ.ocolsm.common.util.ObjectUtil;
import kd.occ.ocolsm.common.util.StringUtil;

public class AddressMobListPlugin extends ExtBillViewPlugin {
	/**
	 * Address id given by the opener; it is read on load and passed to bindAddressList.
	 */
	private long selectedAddressId = 0L;
	/**
	 * Key of the address grid, used both to look up the control and to read and add entry rows.
	 */
	private final static String itementrys = "addresslist";
	@Override	
	public boolean initView(InitViewEvent initViewEvent) {
		DataGrid dataGrid = (DataGrid) ((ExtBillView) getView()).getControl(itementrys);
		long scene = initViewEvent.getCustomParam().getLong("scene");
		// Scene 0 is plain address management, so rows get no select box there.
		if (scene == 0L) {
			dataGrid.setSelectBox("false");
		}
		return true;
	}

	public void afterDataLoad(LoadDataEvent e) {
		long scene = view.getExtCtx().getForm().getCustomParam().getLong("scene");
		selectedAddressId = view.getExtCtx().getForm().getCustomParam().getLong("addressid");
		getBillData().updateValue("scene", scene);
		// These values are kept in the bill data because RowSelected reads them back from there
		// when a row is chosen after loading.
		if (scene == 2L) { // 申请售后，则需要传递售后主信息
			long orderno = view.getExtCtx().getForm().getCustomParam().getLong("orderno");
			getBillData().updateValue("orderno", orderno);
			long opid = view.getExtCtx().getForm().getCustomParam().getLong("opid");
			getBillData().updateValue("opid", opid);
			long aftertype = view.getExtCtx().getForm().getCustomParam().getLong("aftertype");
			getBillData().updateValue("aftertype", aftertype);
			long returnreason = view.getExtCtx().getForm().getCustomParam().getLong("returnreason");
			getBillData().updateValue("returnreason", returnreason);
			String returncomment = view.getExtCtx().getForm().getCustomParam().getString("returncomment");
			getBillData().updateValue("returncomment", returncomment);
			String qtys = view.getExtCtx().getForm().getCustomParam().getString("qtys");
			getBillData().updateValue("qtys", qtys);
		}

		long memberId = view.getExtCtx().getMemberId();
		bindAddressList(memberId, selectedAddressId);
	}

	@Override
	protected void onClick(ClickEvent event) {
		String eventId = event.getId();
		switch (eventId) {
		case "edit":
			// The row's primary key arrives as a string and is parsed to a long; a non-numeric key
			// would throw here.
			long addressId = Long.parseLong((String) event.getCurrentRow().getPkValue());
			long	scene = getBillData().getLong("scene");
			OpenParam openParam = new OpenParam();
			openParam.setTarget(OpenParam.OpenTarget.NewWindow);
			openParam.setShowTitle(Boolean.TRUE);
			openParam.addCustomParam("id", String.valueOf(addressId));
			openParam.addCustomParam("scene", String.valueOf(scene));
			// The scene and any purchase context go to the edit form, which uses the scene to
			// decide where to go after saving.
			createBuyNowParam(openParam); // 立即购买
			openParam.setViewId("ocolsm_addressadd");

			((ExtBillView) getView()).showView(openParam);

			break;

		case "add":
			// 切换到新增界面
			long memberId = view.getExtCtx().getMemberId();
			JSONObject addresses = AddressHelper.getAddresses(memberId);
			if (addresses.get("code").toString().equals("0")) {
				// 解析json串
				JSONArray items = addresses.getJSONArray("data");
				// Unlike the edit form, this cap applies with no exception, since this branch only
				// adds; a failed list call skips the check.
				if (items != null && items.size() >= 20) {
					view.showMessage("已有20条地址据，不能再新加");
					return;
				}
			}
			scene = getBillData().getLong("scene");
			openParam = new OpenParam();
			openParam.setTarget(OpenParam.OpenTarget.NewWindow);
			openParam.setShowTitle(Boolean.TRUE);
			openParam.addCustomParam("scene", String.valueOf(scene));
			createBuyNowParam(openParam); // 立即购买
			openParam.setViewId("ocolsm_addressadd");
			((ExtBillView) getView()).showView(openParam);
			break;
		case "delete":
			// 单条删除
			addressId = Long.parseLong((String) event.getCurrentRow().getPkValue());
			delete(addressId);
			break;
		case "setdefault":
			// Only the id, the default flag and the address type are sent, so updateAddress
			// receives a partial address.
			DynamicObject row = getBillData().getEntryRowData(itementrys, event.getCurrentRow());
			ExtDynamicObject address = new ExtDynamicObject();
			address.put("addressid", row.getLong("addressid"));
			address.put("isdefaultaddr", Boolean.TRUE);
			address.put("addrtypeid", row.getLong("addresstypeid"));
			setDefault(address);
			break;
		case "rowclick"://行单击
			// A plain row click goes through the same forwarding as a row selection.
			DynamicObject currentRow = getBillData().getEntryRowData(itementrys, event.getCurrentRow());
			RowSelected(currentRow);
			break;
		default:
			break;

		}
		super.onClick(event);
	}
	/** 行选择事件 */
	@Override
	protected void onRowSelected(SelectAllEvent event) {
		DynamicObject currentRow = getBillData().getEntryRowData(itementrys, event.getCurrentRow());
		RowSelected(currentRow);
		super.onRowSelected(event);
	}

	/**
	 * Forwards the chosen row. Scene 1 opens checkout, scene 2 opens after-sales with the stored
	 * fields and scene 3 the product detail. Any other scene opens the edit form for that row.
	 */
	private void RowSelected(DynamicObject currentRow) {
		long id = currentRow.getLong("id");
		String linkman = currentRow.getString("linkman");
		String linkphone = currentRow.getString("linkphone");
		String address = currentRow.getString("address");
		String streetdetail = currentRow.getString("streetdetail");
		String streetdetailids = currentRow.getString("streetdetailids");
		String countryid = currentRow.getString("countryid");

		// 切换到详细界面
		OpenParam openParam = new OpenParam();
		openParam.setTarget(OpenParam.OpenTarget.NewWindow);
		openParam.setShowTitle(Boolean.TRUE);
		long scene = getBillData().getLong("scene");
		if (scene == 1L) {
			createBuyNowParam(openParam); // 立即购买

			openParam.setViewId("ocolsm_checkout");
		} else if (scene == 2L) {
			long orderno = getBillData().getLong("orderno");
			long opid = getBillData().getLong("opid");
			long aftertype = getBillData().getLong("aftertype");
			long returnreason = getBillData().getLong("returnreason");
			String returncomment = getBillData().getString("returncomment");
			String qtys = getBillData().getString("qtys");

			openParam.setViewId("ocolsm_applyforaftersales");
			openParam.addCustomParam("orderno", String.valueOf(orderno));
			openParam.addCustomParam("opid", String.valueOf(opid));
			openParam.addCustomParam("aftertype", String.valueOf(aftertype));
			openParam.addCustomParam("returnreason", String.valueOf(returnreason));
			openParam.addCustomParam("returncomment", returncomment);
			openParam.addCustomParam("qtys", qtys);

		} else if (scene == 3L) {
			openParam.setViewId("ocolsm_productmobdetail");
			openParam.addCustomParam("itemid", view.getExtCtx().getForm().getCustomParam().getString("itemid"));
			openParam.addCustomParam("spuid", view.getExtCtx().getForm().getCustomParam().getString("spuid"));
		} else { // 切换地址新增/编辑界面
			long addressId = currentRow.getLong("id");
			// This branch starts a fresh OpenParam and repeats the target and title settings
			// before filling the edit-form parameters.
			openParam = new OpenParam();
			openParam.setTarget(OpenParam.OpenTarget.NewWindow);
			openParam.setShowTitle(Boolean.TRUE);
			openParam.addCustomParam("id", String.valueOf(addressId));
			openParam.addCustomParam("scene", String.valueOf(scene));
			createBuyNowParam(openParam); // 立即购买
			openParam.setViewId("ocolsm_addressadd");
		}
		// These address fields are added for whichever target was chosen above, so every target
		// receives the selected row's data.
		openParam.addCustomParam("addressid", String.valueOf(id));
		openParam.addCustomParam("linkman", linkman);
		openParam.addCustomParam("linkphone", linkphone);
		openParam.addCustomParam("address", address);
		openParam.addCustomParam("streetdetail", streetdetail);
		openParam.addCustomParam("streetdetailids", streetdetailids);
		openParam.addCustomParam("countryid", countryid);
		((ExtBillView) getView()).showView(openParam);
	}

	private void bindAddressList(long memberId, long selectedAddressId) {
		JSONObject addresses = AddressHelper.getAddresses(memberId);
		if (addresses.get("code").toString().equals("0")) {
			// 解析json串
			JSONArray items = addresses.getJSONArray("data");
			List<RowSelectionStatus> lstRowSelectionStatus = new ArrayList();
			if (items != null && items.size() > 0) {
				int size = items.size();
				// Districts are deduplicated so that each is resolved once; for example, five
				// addresses spread over two districts cost two getFullDivision calls.
				HashSet<Long> setDistrictId = new HashSet<Long>();
				for (int i = 0; i < size; i++) {
					JSONObject item = items.getJSONObject(i);
					setDistrictId.add(item.getLong("districtId"));
				}

				List<ExtDynamicObject> lstFullDivision = new ArrayList<>();
				for (long id : setDistrictId) {
					lstFullDivision.add(AddressHelper.getFullDivision(id));
				}
				// Entries are keyed by each division's own id. The row loop below matches that key
				// against the item's districtId and takes the first entry.
				Map<Long, List<ExtDynamicObject>> mapFullDivision = lstFullDivision.stream()
						.collect(Collectors.groupingBy(r -> r.getLong("id"), Collectors.toList()));

				for (int i = 0; i < size; i++) {
					JSONObject item = items.getJSONObject(i);
					DynamicObject dataObject = getBillData().createNewEntryDynamicObject(itementrys);
					dataObject.set("linkman", item.getString("contact"));
					// The grid shows a partly hidden phone number, while linkphone keeps the full
					// number for forwarding.
					dataObject.set("mobile", StringUtil.mobileNumberPartHide(item.getString("phone")));
					// 判断是否是默认
					if (item.getBoolean("defaultAddress")) {
						// Only default rows get the label, and the label is made visible for row
						// i, which follows the order in which rows are appended.
						dataObject.set("isdefault", "默认");
						((ExtBillView) view).hide("isdefault", false, i);
					}

					dataObject.set("id", item.getLong("id"));
					// The same value goes into id and addressid: RowSelected reads id, and the
					// default action reads addressid.
					dataObject.set("addressid", item.getLong("id"));
					dataObject.set("addresstypeid", item.getLong("addressTypeId"));
					dataObject.set("districtid", item.getLong("districtId"));
					dataObject.set("linkphone",  item.getString("phone"));
					dataObject.set("address",  item.getString("detailedAddress"));
	
					ExtDynamicObject region = mapFullDivision.get(item.getLong("districtId")).get(0);
					// As in the edit form, underscores are removed from the region name before the
					// detailed address is appended, and fullids is kept for forwarding.
					dataObject.set("streetdetail", region.getString("fullname").replaceAll("_","") + item.getString("detailedAddress"));
					dataObject.set("streetdetailids", region.getString("fullids"));
					dataObject.set("countryid",region.getString("countryid"));
					getBillData().addEntryRow(itementrys, dataObject);
				 
				} // for循环
				if (lstRowSelectionStatus.size() > 0)
					((ExtBillView) view).setRowSelection(itementrys, lstRowSelectionStatus);
			} else {
				((ExtBillView) view).hide(itementrys, true);
				((ExtBillView) view).hide("isempty", false);
			}
		} else {
			// A failed call shows the service message and adds no rows.
			String message = addresses.get("message").toString();// 提示信息
			view.showMessage(message);
		}
	}

	private void setDefault(ExtDynamicObject address) {

		long memberId = view.getExtCtx().getMemberId();
		JSONObject jsonResult = AddressHelper.updateAddress(memberId, address);
		if (jsonResult.get("code").toString().equals("0")) {
			OpenParam openParam = new OpenParam();
			openParam.setTarget(OpenParam.OpenTarget.NewWindow);
			openParam.setShowTitle(Boolean.TRUE);
			long scene = getBillData().getLong("scene");
			// The scene and purchase context are passed only for scenes above 0; in scene 0 the
			// list reopens with no custom parameters.
			if (scene > 0) {
				openParam.addCustomParam("scene", getBillData().getString("scene"));
				createBuyNowParam(openParam); // 立即购买
			}
			// 跳到地址管理段
			openParam.setViewId("ocolsm_addresslist");
			((ExtBillView) getView()).showView(openParam);
		} else {
			String message = jsonResult.get("message").toString();// 提示信息
			view.showMessage(message);
		}
	}

	/** 删除地址 */
	private void delete(long addressId) {
		long memberId = view.getExtCtx().getMemberId();
		JSONObject jsonResult = AddressHelper.deleteAddress(memberId, addressId);
		if (jsonResult.get("code").toString().equals("0")) {
			OpenParam openParam = new OpenParam();
			openParam.setTarget(OpenParam.OpenTarget.NewWindow);
			openParam.setShowTitle(Boolean.TRUE);
			// Uses the same reopening rule as setDefault, so a scene above 0 keeps its scene and
			// purchase context.
			long scene = getBillData().getLong("scene");
			if (scene > 0) {
				openParam.addCustomParam("scene", getBillData().getString("scene"));
				createBuyNowParam(openParam); // 立即购买
			}
			// 跳到地址管理段
			openParam.setViewId("ocolsm_addresslist");
			((ExtBillView) getView()).showView(openParam);
		} else {
			view.showMessage(jsonResult.get("message").toString());
		}
	}
	/** 立即购买传参 */
	public void createBuyNowParam(OpenParam openParam) {
		// Same rule as in the edit form: the three values are added only when the item id text is
		// not empty.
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
