/*
 * Shows one page of an item's reviews on mobile. The item id comes from the page's custom
 * parameter and is written back into the form's "itemid" field. getItemEvaluate then maps each
 * matching evaluation into a "goodslist" entry row, and these become the list's rows. Loading
 * takes two steps: first the ids of the requested page, then the full fields restricted to those
 * ids, in the same id-descending order.
 */
package kd.occ.ocolsm.formplugin;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ListFormData;

/**
 * Description: 移动端商品详情评论列表
 */
public class ProductMobCommentListPlugin extends ExtListViewPlugin {

	// 显示商品评论标识
	private static final String itementrys = "goodslist";

	/**
	 * Page and page size are turned into strings here and parsed back to ints in getItemEvaluate.
	 */
	@SuppressWarnings("rawtypes")
	public ListDataSet<?> onDataLoad(LoadDataEvent event) {

		ListDataSet listDataSet = new ListDataSet();

		// 获取传入的商品id
		long itemId = event.getCustomParam().getLong("itemid");
		((ListFormData) getBillData()).updateValue("itemid", itemId);

		// 查询商品评论信息
		String page = String.valueOf(event.getPage());
		String pageSize = String.valueOf(event.getPageSize());
		DynamicObjectCollection pageData = getItemEvaluate(itemId, page, pageSize);
		listDataSet.setRows(pageData);

		return listDataSet;

	}

	@Override
	protected void onClick(ClickEvent event) {

		super.onClick(event);

	}

	// 根据商品ID获取商品对应的评论
	private DynamicObjectCollection getItemEvaluate(long itemId, String page, String pageSize) {

		// Only evaluations of this item with evaluateshoworhide 1 and evaluatetype 0 are listed.
		QFilter evaluateFilter = new QFilter("item.id", "=", itemId);
		evaluateFilter.and(new QFilter("evaluateshoworhide", "=", 1));
		evaluateFilter.and(new QFilter("evaluatetype", "=", 0));

		// The page number is lowered by one before load, so page 3 with size 10 passes 2 and 10;
		// this load fetches only ids under the same filter and order.
		String orderBy = "id desc";
		// 当前页的评论
		DynamicObject[] pageEvaluate = BusinessDataServiceHelper.load("ocolmm_item_evaluate", "id", evaluateFilter.toArray(), orderBy, Integer.parseInt(page) - 1, Integer.parseInt(pageSize));
		// Narrowing the same filter to the loaded ids makes the detail query return just this
		// page, and repeating the id-descending order keeps it aligned with the paged load.
		evaluateFilter.and(new QFilter("id", "in", Arrays.stream(pageEvaluate).map(DynamicObject::getPkValue).collect(Collectors.toList())));
		DynamicObjectCollection itemEvaluate = QueryServiceHelper.query("ocolmm_item_evaluate",
				"id,createtime,evaluategrade,evaluatecontent,evaluategrade,creator.name creatorname,"
				+ "item.id itemid,item.number itemnumber,item.name itemname,item.thumbnail itemimg,qty",
				evaluateFilter.toArray(), orderBy);

		// The result collection is untyped; each element is created from the "goodslist" entry, so
		// it carries that entry's fields.
		DynamicObjectCollection pageData = new DynamicObjectCollection();

		for (DynamicObject item : itemEvaluate) {

			DynamicObject itemData = ((ListFormData) getBillData()).createNewEntryDynamicObject(itementrys);

			itemData.set("creatorname", item.getString("creatorname"));
			itemData.set("createtime", item.getDate("createtime"));
			itemData.set("star", item.getInt("evaluategrade"));
			itemData.set("evaluatecontent", item.getString("evaluatecontent"));
			itemData.set("itemid", item.getLong("itemid"));
			itemData.set("itemnumber", item.get("itemnumber"));
			itemData.set("itemname", item.getString("itemname"));
			itemData.set("itemimg", PictureUtil.getFileServerUrl() + (String) item.get("itemimg"));
			itemData.set("itemqty", item.getInt("qty"));
			itemData.set("opid", item.get("opid"));
			itemData.set("ordertype", item.get("billtype"));
			pageData.add(itemData);

		}

		return pageData;

	}

}
