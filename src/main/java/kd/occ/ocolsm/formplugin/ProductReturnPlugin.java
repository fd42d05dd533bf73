/*
 * Drives a goods-return form for one after-sales bill. initView fills the logistics radio group
 * with an "Other" choice (value 0) and one choice per logistics company. afterDataLoad copies the
 * opener's parameters into the bill, defaults the carrier to "Other" and loads the goods rows of
 * the member's after-sales bill. The bill fields aftersalesid, itemreturntype and
 * logisticscompanyid are set during loading and read back by itemReturn when confirm is clicked,
 * which submits the return and then reopens the calling page or shows the error.
 */
package kd.occ.ocolsm.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.control.controls.Radio;
import kd.occ.ocepfp.core.form.control.controls.RadioGroup;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.ConfirmPopDataEvent;
import kd.occ.ocepfp.core.form.event.InitViewEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocolsm.business.member.OrderHelper;

public class ProductReturnPlugin extends ExtBillViewPlugin {
	/**
	 * Entry key of the goods rows; getAfterSales builds row objects for it and afterDataLoad adds
	 * them.
	 */
	private static final String itementrys = "goodslist";
	@Override
	public boolean  initView(InitViewEvent initViewEvent){
		//物流公司单选框组
		RadioGroup pg = (RadioGroup) ((ExtBillView)view).getControl("logisticscompanyidgroup");
		//Radio作为Group中的一个子控件
		Radio r = new Radio();
		// Value "0" is the "Other" choice; logisticCompConfirm turns it into company id 0, which
		// itemReturn rejects when the remark is empty.
		r.setId("0");
		r.setName("其它");
		r.setValue("0");
		pg.addChild(r);
		
		DynamicObjectCollection logisticComp = OrderHelper.getLogisticComp();
    	for (DynamicObject item : logisticComp) {
    		r = new Radio();
    		// The company id serves as both id and value, so logisticCompConfirm can look the
    		// radio up again by the selected id.
    		r.setId(item.getString("id"));
    		r.setName(item.getString("name"));
    		r.setValue(item.getString("id"));
    		pg.addChild(r);
    	}		
		return false;
	}
	//数据加载后，绑定默认数据并加载售后商品
	@Override
	public void afterDataLoad(LoadDataEvent e) {
		// The bill number passed by the opening page; getAfterSales uses it as the billno filter.
		String afterSalesNo = ((ExtBillView)view).getExtCtx().getForm().getCustomParam().getString("aftersalesno");
		((BillFormData) getBillData()).updateValue("aftersalesno", afterSalesNo);
		
		String previousPage = ((ExtBillView)view).getExtCtx().getForm().getCustomParam().getString("previouspage");
		((BillFormData) getBillData()).updateValue("previouspage", previousPage);
		//默认“其他”
		((BillFormData) getBillData()).updateValue("logisticscompanyidgroup", "0");
		// Runs after the group is set to "0", so the stored id becomes 0 and the shown name
		// becomes "其它" before the user opens the popup.
		logisticCompConfirm();
		DynamicObjectCollection pageData = getAfterSales(afterSalesNo);
		for (DynamicObject orderProduct : pageData) {
			((BillFormData) getBillData()).addEntryRow(itementrys, orderProduct);
		}
	}
	
	public void onConfirmPopData(ConfirmPopDataEvent event) {
		String eventId = event.getId();
		// Default handling is suppressed for every popup, including ids not matched below.
		event.setPreventDefault(true);
		switch (eventId) {
		case "logisticscompanyiddiv":
			// Copies the chosen radio into the id and name fields before the panel closes.
			logisticCompConfirm();
			((ExtBillView)view).closePopPanel("logisticscompanyiddiv");
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onClick(ClickEvent event) {
		String eventId = event.getId();
		switch (eventId) {
		case "confirm":
			 itemReturn();
			break;
		default:
			break;
		}
		super.onClick(event);
	}
	
	//将所选物流公司写入物流公司id及显示名称
	private void logisticCompConfirm() {
		// The radio value string is read as a long (e.g. "0" gives 0) and turned back into a
		// string to find the matching radio.
		long logisticsCompanyId =((BillFormData) getBillData()).getLong("logisticscompanyidgroup");
		RadioGroup radioGroup = (RadioGroup)((ExtBillView)getView()).getControl("logisticscompanyidgroup");
		String logisticsCompanyName = radioGroup.getRadioByValue(String.valueOf(logisticsCompanyId)).getName();
		((BillFormData) getBillData()).updateValue("logisticscompanyid", logisticsCompanyId);
		((BillFormData) getBillData()).updateValue("showretlogisticscompanyiddiv", logisticsCompanyName);
	}
	
	protected void itemReturn() {
		String errorMsg ="";
		long memberId =((ExtBillView)view).getExtCtx().getMemberId();
		long afterSalesId = ((BillFormData) getBillData()).getLong("aftersalesid");
		long logisticsCompanyId = ((BillFormData) getBillData()).getLong("logisticscompanyid");
		String retLogisticsNo = ((BillFormData) getBillData()).getString("retlogisticsno");
		String returnRemark = ((BillFormData) getBillData()).getString("returnremark");
		int itemReturnType = ((BillFormData) getBillData()).getInt("itemreturntype");
		// Type 2 is the type for which getAfterSales shows the logistics panels; choosing "Other"
		// with an empty remark stops submission before OrderHelper is called.
		if (itemReturnType == 2 && logisticsCompanyId ==0 && returnRemark.equals("")) {
			errorMsg ="物流公司选择了其他时，请在备注中填写物流公司名称";
		}else {
			// An empty result counts as success at the check below; any other text is shown as the
			// message.
			errorMsg = OrderHelper.itemReturn(memberId, afterSalesId, itemReturnType, logisticsCompanyId, retLogisticsNo, returnRemark);
		}
		if (errorMsg.equals("")) {
			String previousPage = ((BillFormData) getBillData()).getString("previouspage");
			OpenParam openParam = new OpenParam();
			openParam.setTarget(OpenParam.OpenTarget.NewWindow);
			openParam.setShowTitle(Boolean.TRUE);
			openParam.setViewId(previousPage);
			// The detail page reopens with the after-sales id and the list page with ServersStatus
			// 1; any other page gets no extra parameters.
			if (previousPage.equals("ocolsm_aftersalesdetail")) {
				openParam.addCustomParam("aftersalesid", afterSalesId);
			}
			if (previousPage.equals("ocolsm_aftersaleslist")) {
				openParam.addCustomParam("ServersStatus", 1);
			}
			((ExtBillView)getView()).showView(openParam);
		}else {
			((ExtBillView)view).showMessage(errorMsg);
		}
	}
	
	private DynamicObjectCollection getAfterSales(String afterSalesNo) {
		long memberId =((ExtBillView)view).getExtCtx().getMemberId();
		// Matching both the owning member and the bill number keeps the query to the current
		// member's own after-sales bills.
		QFilter afterSalesfilter = new QFilter("ocolmm_aftersales.orderid.memberid","=",memberId);
		afterSalesfilter.and(new QFilter("billno","=",afterSalesNo));
		// Entry fields are selected, so one row comes back per entry line and the header fields
		// repeat on each row.
		DynamicObjectCollection afterSales = QueryServiceHelper.query("ocolmm_aftersales",
				"id aftersalesid,billno aftersalesno,billstatus,itemreturntype,ocolmm_asentry.srcbillentryid opid,ocolmm_asentry.qty qty,ocolmm_asentry.itemid.name itemname,ocolmm_asentry.itemid.thumbnail itemimg", 
				afterSalesfilter.toArray());
		DynamicObjectCollection pageData = new DynamicObjectCollection();
		for (DynamicObject aftersalesitem :afterSales) {
			DynamicObject itemData = ((BillFormData) getBillData()).createNewEntryDynamicObject(itementrys);
			itemData.set("itemname", aftersalesitem.getString("itemname"));
			// The thumbnail path is prefixed with the file server URL to form the image address.
			itemData.set("itemimg", PictureUtil.getFileServerUrl()+(String)aftersalesitem.get("itemimg"));
			itemData.set("itemqty", aftersalesitem.getInt("qty"));
			pageData.add(itemData);
			
			((BillFormData) getBillData()).updateValue("aftersalesid", aftersalesitem.getLong("aftersalesid"));
			((BillFormData) getBillData()).updateValue("aftersalesno", aftersalesitem.getString("aftersalesno"));
			int itemreturntype = aftersalesitem.getInt("itemreturntype");
			((BillFormData) getBillData()).updateValue("itemreturntype", itemreturntype);
			// Only type 2 shows the tracking-number and carrier panels; other types leave them as
			// they were.
			if (itemreturntype ==2) {
				((ExtBillView)view).hide("retlogisticsnopanel", false);
				((ExtBillView)view).hide("logisticscompanyidpanel", false);
			}
		}
		// With no matching bill the collection is empty, so no rows are added and aftersalesid is
		// never set.
		return  pageData;
	}
}
