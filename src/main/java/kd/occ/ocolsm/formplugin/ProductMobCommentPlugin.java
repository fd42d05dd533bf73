/*
 * Drives a mobile page where the signed-in member rates one purchased order line. On load it reads
 * the order entry id passed as "opid", looks that line up among the member's orders and copies its
 * order id, item, unit, quantity, price and amount onto the form. It then adds one "goodslist" row
 * for each enabled evaluation content of type 0, so that each can be scored. Pressing
 * "submitcomment" checks the overall star rating and every row score, builds an
 * ocolmm_item_evaluate header with one tag-score entry per row, and passes both to
 * ProductHelper.CreateItemEvaluate. On success it also opens the ocolsm_productchangorrefund view.
 */
package kd.occ.ocolsm.formplugin;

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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocolsm.business.product.ProductHelper;

public class ProductMobCommentPlugin extends ExtBillViewPlugin{
	
	/**
	 * Entry key for the rating rows, used on load; createItemEvaluate reads the same entry through
	 * the literal "goodslist".
	 */
	private static final String itementrys="goodslist";
	
	@Override
	public DynamicObject onDataLoad(LoadDataEvent event) {
        DynamicObject data = super.onDataLoad(event);
        long opid = event.getCustomParam().getLong("opid");
        ((BillFormData)this.getBillData()).updateValue("opid", opid);
        // This must run before submission, because createItemEvaluate stops while orderid is not
        // positive; if no order line matches, nothing is written to the form.
        getOrderProduct(opid);
        DynamicObjectCollection pageData=getEvaluateContent();
        for (DynamicObject orderProduct : pageData) {
        	((BillFormData)this.getBillData()).addEntryRow(itementrys, orderProduct);
		}
		return data;
		
	}
	@Override
	public void onClick(ClickEvent event) {
        String clickId = event.getId();
        switch (clickId) {
        case "submitcomment":
        	createItemEvaluate();
            break;
		}
        // The base handler runs for every click, including after a submission attempt.
        super.onClick(event);
	}
	protected void createItemEvaluate() {
		long orderId = ((BillFormData)this.getBillData()).getLong("orderid");
		// orderid is written only by getOrderProduct, so a non-positive value means the opened
		// order line was not found for this member.
		if (orderId <=0 ) {
			((ExtBillView)this.view).showMessage("请验证所评价商品是否正确");
			return;
		}
		int productStar = ((BillFormData)this.getBillData()).getInt("productStar");
		String productRemark = ((BillFormData)this.getBillData()).getString("productRemark");
		Boolean isAnonymous=((BillFormData)this.getBillData()).getBoolean("isAnonymous");
		// A zero star count means the overall rating was never set; this is checked before any row
		// score is read.
		if (productStar == 0) {
			((ExtBillView)this.view).showMessage("请对描述相符进行评分");
			return;
		}
		long itemId = ((BillFormData)this.getBillData()).getLong("itemid");
		long unit = ((BillFormData)this.getBillData()).getLong("unit");
		long assistattr = ((BillFormData)this.getBillData()).getLong("assistattr");
		BigDecimal qty = ((BillFormData)this.getBillData()).getBigDecimal("qty");
		BigDecimal price = ((BillFormData)this.getBillData()).getBigDecimal("price");
		BigDecimal amount = ((BillFormData)this.getBillData()).getBigDecimal("amount");
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("ocolmm_item_evaluate");
        DynamicObject itemEvaluate = new DynamicObject(entityType);
        itemEvaluate.set("ordernumber", orderId);
        itemEvaluate.set("item", itemId);
        itemEvaluate.set("unit", unit);
        itemEvaluate.set("assistattr", assistattr);
        itemEvaluate.set("qty", qty);
        itemEvaluate.set("price", price);
        itemEvaluate.set("amount", amount);
        itemEvaluate.set("isanonymity", isAnonymous);
        long memberId = ((ExtBillView)this.view).getExtCtx().getMemberId();
        itemEvaluate.set("billstatus", "B");
        itemEvaluate.set("creator", memberId);
        itemEvaluate.set("createtime", new Date());
        itemEvaluate.set("evaluateshoworhide", 1);
        itemEvaluate.set("evaluatetype", 0);
        itemEvaluate.set("evaluategrade", productStar);
        itemEvaluate.set("evaluatecontent", productRemark);
        DynamicObjectCollection goodsListData = ((BillFormData)this.getBillData()).getEntryRowData("goodslist");
		List<ExtDynamicObject> entryEntity = new ArrayList<ExtDynamicObject>();
		// Rows are checked in order, and the first unscored row ends the whole submission with a
		// message naming it. For example, with scores 5, 0, 4 the second row is named and nothing
		// is saved.
		for (DynamicObject item : goodsListData) {
			int evaluatestar = item.getInt("evaluatestar");
			if (evaluatestar == 0) {
				String evaluateName=item.getString("evaluatename");
				((ExtBillView)this.view).showMessage("请对"+evaluateName+"进行评分");
				return;
			}else {
				ExtDynamicObject tagScore = new ExtDynamicObject();
				tagScore.put("evaluatetag", item.getLong("evaluateid"));
				tagScore.put("score", evaluatestar);
				entryEntity.add(tagScore);
			}
		}
		// The header and the tag-score list go to the helper together; the list has one entry per
		// goodslist row, pairing evaluateid with its star count.
		OperationResult result = ProductHelper.CreateItemEvaluate(itemEvaluate, entryEntity);
		// The message ends up as the fixed success text or the operation's own message, and it is
		// shown in both cases, after any new window opens.
		String errorMsg="";
		if (result.isSuccess()) {
            errorMsg="评论成功" ;
            OpenParam openParam = new OpenParam();
            openParam.setTarget(OpenParam.OpenTarget.NewWindow);
            openParam.setShowTitle(Boolean.TRUE);
            openParam.setViewId("ocolsm_productchangorrefund");
            openParam.addCustomParam("ServersStatus",0);
            ((ExtBillView)this.view).showView(openParam);
        }else {
			errorMsg=result.getMessage();
		}
		((ExtBillView)this.view).showMessage(errorMsg);
	}
	
	private void getOrderProduct(long opid) {
		long memberId = ((ExtBillView)this.view).getExtCtx().getMemberId();
		QFilter orderProductFilter = new QFilter("memberid","=",memberId);
		orderProductFilter.and(new QFilter("ocolmm_ordersentry.id", "=", opid));
		// Columns are aliased so that their names match the form fields written below; memberid
		// limits the query to the current member's orders, and the entry id picks the single line.
		DynamicObjectCollection orderProducts = QueryServiceHelper.query( "ocolmm_orders","id orderid,billno orderno,billsettlecurrid,ocolmm_ordersentry.id opid,ocolmm_ordersentry.qty itemqty,ocolmm_ordersentry.unitid unit,ocolmm_ordersentry.auxpropid assistattr,ocolmm_ordersentry.price price,ocolmm_ordersentry.amount amount,ocolmm_ordersentry.itemid.id itemid,ocolmm_ordersentry.itemid.number itemnumber,ocolmm_ordersentry.itemid.name itemname,ocolmm_ordersentry.itemid.thumbnail itemimg"
				, orderProductFilter.toArray());
		// Every matching row writes the same fields, so if several rows match, the last one's
		// values remain.
		for (DynamicObject item : orderProducts) {
			((BillFormData)this.getBillData()).updateValue("itemname", item.getString("itemname"));
			((BillFormData)this.getBillData()).updateValue("itemimg", PictureUtil.getFileServerUrl()+(String)item.get("itemimg"));
			((BillFormData)this.getBillData()).updateValue("itemqty", item.getInt("itemqty"));
			((BillFormData)this.getBillData()).updateValue("orderid", item.getLong("orderid"));
			((BillFormData)this.getBillData()).updateValue("itemid", item.getLong("itemid"));
			((BillFormData)this.getBillData()).updateValue("unit", item.getLong("unit"));
			((BillFormData)this.getBillData()).updateValue("assistattr", item.getLong("assistattr"));
			((BillFormData)this.getBillData()).updateValue("price", item.getBigDecimal("price"));
			((BillFormData)this.getBillData()).updateValue("amount", item.getBigDecimal("amount"));
			((BillFormData)this.getBillData()).updateValue("qty", item.getBigDecimal("itemqty"));
		}
	}
	
	private DynamicObjectCollection getEvaluateContent() {
		QFilter evaluateContentFilter = new QFilter("evaluatetype","=",'0');
		evaluateContentFilter.and(new QFilter("enable","=",'1'));
		DynamicObjectCollection evaluateContents = QueryServiceHelper.query( "mdr_evaluate_content","id,number,name,enable"
				, evaluateContentFilter.toArray());
		// A standalone collection that onDataLoad appends to the form one row at a time.
		DynamicObjectCollection pageData = new DynamicObjectCollection();
		for (DynamicObject item : evaluateContents) {
			// Rows are created from the goodslist entry type so that they carry its fields; only
			// the name and id are set here, and evaluatestar is left for the member to fill.
			DynamicObject itemData = ((BillFormData)this.getBillData()).createNewEntryDynamicObject(itementrys);
			itemData.set("evaluatename", item.getString("name"));
			itemData.set("evaluateid", item.getLong("id"));
			pageData.add(itemData);
		}
		return pageData;
	}
}
