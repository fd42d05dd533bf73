/*
 * Builds the member's after-sales page: tab "0" lists order lines that can still take an
 * after-sales request, and tabs "1" and "2" list the member's existing after-sales bills.
 * onDataLoad, which onSearch also reaches, reads the search text and the tab from the query
 * filter. It then shows one entry list, hides the other, and fills the visible one through
 * getOrders or getAfterSales. getOrders pages distinct order ids in Java over a raw SQL dataset,
 * then loads line details through an ORM query and subtracts the quantities already requested.
 * onClick reads the clicked entry row and opens the apply, detail or return view with ids passed
 * as custom parameters, while the cancel button goes through goToCancel, which removes the row
 * locally once the service reports success.
 */
package kd.occ.ocolsm.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SearchEvent;
import kd.occ.ocepfp.core.form.event.filter.QueryFilterParam;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocolsm.business.member.OrderHelper;
import kd.occ.ocolsm.common.util.StringUtil;

import org.apache.commons.lang.ArrayUtils;

/**
 *
 *@Description: 用户售后管理 List
 */
public class ProductChangOrRefundPlugin  extends ExtBillViewPlugin {
	
	//商品单据体标识
	private static final String orderitementrys = "goodslist";
	//售后单据体标识
	private static final String aftersalesitementrys = "aftersaleslist";
	
	//查询
	public void onSearch(SearchEvent event) {
		// A search is handled exactly like a load, so the search text and the tab are read again
		// from the event's query filter and the visible list is rebuilt.
		onDataLoad(event);
	}
	
	/**
	 * 数据加载事件
	 */
	@Override
	public DynamicObject onDataLoad(LoadDataEvent event) {

		// The base result is returned unchanged; the lists the user sees are written into the form
		// data with updateValue, not into this object.
		DynamicObject dynamicObject = super.onDataLoad(event);	
		/**
		 * 查询用户个人售后信息
		 */
		//获取当前用户ID
		long memberId = ((ExtBillView)this.view).getExtCtx().getMemberId();
		
		// Only the first value of the "searchinput" filter is used; a missing filter and a null
		// value both become the empty string, which getOrders treats as no bill number filter.
		QueryFilterParam queryFilterParam = event.getQueryFilter().getQueryFilterParam("searchinput");
		//获取搜索输入内容
		String searchinput = "";
		if (queryFilterParam != null)
		{
			searchinput = (String) queryFilterParam.getValue().getValue().get(0);
		}
		searchinput = searchinput == null ? "" : searchinput;
		
		// The tab defaults to "0" when no "aftersalesstatus" filter is present; any value other
		// than "0", "1" or "2" leaves both lists as they are and loads nothing.
		String ServersStatus = "0";
		queryFilterParam = event.getQueryFilter().getQueryFilterParam("aftersalesstatus");
		if (queryFilterParam != null) {

			ServersStatus = queryFilterParam.getValue().getValue().get(0).toString();
		}
		/**
		 *  页签0：可申请售后的订单；页签1、2：售后记录
		 */
		if (ServersStatus.equals("0")) {
			
			((ExtBillView)this.view).hide(orderitementrys, false);
			((ExtBillView)this.view).hide(aftersalesitementrys, true);	
			
			// Page and page size are passed on as strings; getOrders parses them back to ints for
			// its own paging, and getAfterSales hands them to OrderHelper as given.
			String page = String.valueOf(event.getPage());
			String pageSize = String.valueOf(event.getPageSize());		
			// 需要申请售后的订单		
			DynamicObjectCollection pageData = getOrders(memberId, searchinput, page ,pageSize);
			((BillFormData)getBillData()).updateValue(orderitementrys, pageData);
		}
		else if (ServersStatus.equals("1") || ServersStatus.equals("2")) {
			
			((ExtBillView)this.view).hide(orderitementrys, true);
			((ExtBillView)this.view).hide(aftersalesitementrys, false);
			
			String page = String.valueOf(event.getPage());
			String pageSize = String.valueOf(event.getPageSize());
			// 申请售后获取
			DynamicObjectCollection pageData = getAfterSales(memberId, searchinput, ServersStatus, page , pageSize);
			((BillFormData)getBillData()).updateValue(aftersalesitementrys, pageData);
			
			//取消申请售后按钮
			((ExtBillView)this.view).hide("cancelbtn", false);
		}		
		return dynamicObject;
	}	
	
	/**
	 * 点击事件处理
	 */
	@Override
	protected void onClick(ClickEvent event) {
		
		// Each case reads the clicked row from the list that owns the button: the apply cases read
		// the goods list, and the cancel, detail and return cases read the after-sales list.
		// super.onClick runs after the switch for every id.
		String eventId = event.getId();
		switch (eventId) {
		
			//申请售后按钮或申请售后文字点击
			case "itemapplyfor":case "itemapplyfordiv":				
				// Applying from an item passes that order line's id as "opid", so the apply view
				// is tied to one line.
				DynamicObject orderCurrentRow = ((BillFormData)getBillData()).getEntryRowData(orderitementrys, event.getCurrentRow());
				//获取订单行ID
				Long opid = orderCurrentRow.getLong("opid");
				//获取订单编号
				Long orderno = orderCurrentRow.getLong("orderno");
				
				OpenParam openParam = new OpenParam();
				openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                // 设置打开的方式
                openParam.setShowTitle(Boolean.TRUE);
				openParam.setViewId("ocolsm_applyforaftersales");
				//传递订单编号
				openParam.addCustomParam("orderno", orderno.toString());
				//传递订单行ID
				openParam.addCustomParam("opid", opid.toString());			
				((ExtBillView)getView()).showView(openParam);
				
			break;
			//售后申请按钮
			case "applyfor":		
				// The order-level apply button passes "0" as "opid" instead of a line id, together
				// with the order number.
				DynamicObject applyCurrentRow = ((BillFormData)getBillData()).getEntryRowData(orderitementrys, event.getCurrentRow());
				//获取订单编号
				Long applyOrderno = applyCurrentRow.getLong("orderno");
				
				OpenParam applyOpenParam = new OpenParam();
				applyOpenParam.setTarget(OpenParam.OpenTarget.NewWindow);
				// 设置打开的方式
				applyOpenParam.setShowTitle(Boolean.TRUE); 
				applyOpenParam.setViewId("ocolsm_applyforaftersales");
				//传递订单编号
				applyOpenParam.addCustomParam("orderno", applyOrderno.toString());
						
				//传递订单行ID
				applyOpenParam.addCustomParam("opid", "0");					
						
				((ExtBillView)getView()).showView(applyOpenParam);
				
			break;
			//取消申请售后按钮
			case "cancelbtn":
				DynamicObject aftersalesCurrentRow = ((BillFormData)getBillData()).getEntryRowData(aftersalesitementrys, event.getCurrentRow());
				
				goToCancel(aftersalesCurrentRow);
				
			break;	
			//查看售后详情
			case "viewdetailsdiv":case "viewdetails":
				DynamicObject afterSalesOrder = ((BillFormData)getBillData()).getEntryRowData(aftersalesitementrys, event.getCurrentRow());
				//获取售后单ID
				Long aftersalesid = afterSalesOrder.getLong("aftersalesid");
				//获取当前页签
				String afterSalesStatus = "0";
				// The detail view receives the tab the user is on, read the same way as in
				// onDataLoad with "0" as the default.
				QueryFilterParam queryFilterParam = event.getQueryFilter().getQueryFilterParam("aftersalesstatus");
				if (queryFilterParam != null) {
		
					afterSalesStatus = queryFilterParam.getValue().getValue().get(0).toString();
				}
				OpenParam detailOpenParam = new OpenParam();
				detailOpenParam.setTarget(OpenParam.OpenTarget.NewWindow);
				// 设置打开的方式
				detailOpenParam.setShowTitle(Boolean.TRUE);
				detailOpenParam.setViewId("ocolsm_aftersalesdetail");
				//传递售后单ID
				detailOpenParam.addCustomParam("aftersalesid", aftersalesid.toString());
							
				//传递当前页签
				detailOpenParam.addCustomParam("ServersStatus", afterSalesStatus);	
				((ExtBillView)getView()).showView(detailOpenParam);				
			break;
			case "itemreturnbtn":
				DynamicObject itemreturnCurrentRow = ((BillFormData)getBillData()).getEntryRowData(aftersalesitementrys, event.getCurrentRow());
				//获取售后单号
				String aftersalesno = itemreturnCurrentRow.getString("aftersalesno");
				
				OpenParam itemreturnOpenParam = new OpenParam();
				itemreturnOpenParam.setTarget(OpenParam.OpenTarget.NewWindow);
	            // 设置打开的方式
				itemreturnOpenParam.setShowTitle(Boolean.TRUE); 
				itemreturnOpenParam.setViewId("ocolsm_productreturn");
				//传递售后单号
				itemreturnOpenParam.addCustomParam("aftersalesno", aftersalesno);
				itemreturnOpenParam.addCustomParam("previouspage", "ocolsm_aftersaleslist");
				
				((ExtBillView)getView()).showView(itemreturnOpenParam);
				
				break;
			default:
			break;
		}		
			
		super.onClick(event);
	}
		
	/*
	 * 取消申请售后
	 */
	private void goToCancel(DynamicObject currentRow) {
		 
		// An empty message from cancelAfterSales counts as success: the message becomes a
		// confirmation, and the row is deleted from the local after-sales list at the index
		// indexOf finds, without a reload. Any other message is shown as returned and the row
		// stays.
		long memberId = ((ExtBillView)this.view).getExtCtx().getMemberId();
		long aftersalesid = currentRow.getLong("aftersalesid");
		String msg = OrderHelper.cancelAfterSales(memberId,aftersalesid);
		
		if (msg.equals("")) {
			msg = "售后单已取消";
			DynamicObjectCollection afterSalesListData = ((BillFormData)getBillData()).getEntryRowData(aftersalesitementrys);
			int rowIndex = afterSalesListData.indexOf(currentRow);
			
			((BillFormData)getBillData()).delEntryRow(aftersalesitementrys, rowIndex);				
		}	
		
		((ExtBillView)this.view).showMessage(msg);
	}		
	
	/**
	 * Returns one page of the member's order lines that can still take an after-sales request. The
	 * SQL keeps a line only when it has no after-sales rows with cancel status 'A', or when its
	 * ordered quantity exceeds their summed quantity: ordered 5 with 2 requested stays listed,
	 * ordered 5 with 5 requested drops out. Optional search text matches the bill number through a
	 * like pattern wrapped in '%'.
	 */
	private DynamicObjectCollection getOrders(long memberId, String searchinput,String strPage, String strPageSize){
		String sql ="select o.fid,op.fentryid,r.fqty"
				+ " from t_ocolmm_ordersentry op"
				+ " left join t_ocolmm_orders o "
				+ "on o.fid=op.fid"
				+ " left join (select ap.fsrcbillentryid,sum(ab.fqty) fqty "
				+ "from t_ocolmm_asentry_s ap "
				+ "left join t_ocolmm_asentry ab on ab.fentryid=ap.fentryid  "
				+ "left join t_ocolmm_aftersales a on a.fid=ap.fid "			
				+ "where a.fcancelstatus=? "
				+ "group by ap.fsrcbillentryid) r on r.fsrcbillentryid=op.fentryid "
				+ "where op.fisshipping='0' and (r.fsrcbillentryid is null or op.fqty>r.fqty) and o.fmemberid=? "
				+ "and o.forderstatus in ('6','7')";
		// 'A' binds the cancel status in the subquery and memberId binds the outer owner check;
		// the search pattern, when present, is appended last to match the placeholder added after
		// them.
		Object[] params = new Object[] {'A', memberId};
		searchinput = searchinput == null ? "" : searchinput;
		if(StringUtil.isNotEmpty(searchinput))
		{
			sql +=" and o.fbillno like ?";
			params = ArrayUtils.add(params, '%' + searchinput + '%');	
		}	
		//用于获取订单id和订单体id
		String algoKey = this.getClass().getName() + ".getOrders";
		//用于获取订单
		List<Long> oidList = new ArrayList<Long>();
		//用于获取订单体
		List<Long> opidList = new ArrayList<Long>();
		// ds feeds three datasets: a grouped one for distinct order ids, a copy for entry ids, and
		// dscopy for the quantity already requested on each line.
		DataSet ds = DB.queryDataSet(algoKey, DBRoute.of("kmall"), sql , params);
		// dscopy is declared outside the try because the entry loop still reads it after ds is
		// closed in the finally block; it is closed only at the end of the method.
		DataSet dscopy =null;
		Throwable error = null;
        try {
        	//订单ID 查询排重
        	DataSet oidds = ds.groupBy(new String[]{"fid"}).finish().orderBy(new String[]{"fid desc"});
        	//用于获取订单体
        	DataSet opidCopy = ds.copy();
        	//查询订单与售后关系
        	dscopy = ds.copy();
        	// Paging happens here in Java over distinct order ids sorted by fid descending, not in
        	// SQL.
        	int page = Integer.parseInt(strPage);
        	int pageSize = Integer.parseInt(strPageSize);
        	long minFid = 0;
        	//通过分页获取订单ID 过程 Java 层分页
        	for(int i = 0;oidds.hasNext() && i < page*pageSize;i++) {
        		Row row =oidds.next();
        		// Rows before (page-1)*pageSize are skipped, and the loop stops at page*pageSize,
        		// so page 2 with size 10 keeps rows 10 to 19. Because the order is descending,
        		// minFid ends as the smallest fid on the page, or stays 0 when the page is empty.
        		if(i < (page-1)*pageSize) {
        			continue;
        		}
        		oidList.add(row.getLong("fid"));
        		minFid  = row.getLong("fid");
        	}
        	//获取订单体
        	DataSet opidds = opidCopy.where("fid>=" + minFid).orderBy(new String[]{"fentryid desc"});
        	
        	// The fid>=minFid filter also lets through lines of orders from earlier pages, which
        	// have larger ids, so membership in oidList decides which entry ids are kept.
        	while (opidds.hasNext()) {
        		Row row =opidds.next();
        		long fid = row.getLong("fid");
        		if(oidList.indexOf(fid) >-1) {
        			 opidList.add(row.getLong("fentryid"));
        		}
        	}
        	// These intermediate datasets are closed only on the normal path, while ds itself is
        	// closed in finally.
        	oidds.close();
        	opidCopy.close();
        	opidds.close();
		} catch (Throwable e) {
			error = e;
			throw e;
		} finally {
			// When the body has failed, an exception from closing ds is attached as suppressed to
			// the original error, which is rethrown, so the close failure cannot hide it.
			if (ds != null) {
				if (error != null) {
					try {
						ds.close();
					} catch (Throwable closeError) {
						error.addSuppressed(closeError);
					}
				} else {
					ds.close();
				}
			}
		}
		
		// 用于获取订单中的商品信息和订单详情
		QFilter orderfilter = new QFilter("ocolmm_ordersentry.id","in",opidList);
		// Lines are loaded by the collected entry ids and sorted by order id descending, the same
		// order the paging used.
		String orderBy = "id desc";
		DynamicObjectCollection orders = QueryServiceHelper.query("ocolmm_orders",
				"id orderid,billno orderno,ocolmm_ordersentry.id opid,ocolmm_ordersentry.itemid itemid,"
		   	   + "ocolmm_ordersentry.itemid.number itemnumber,ocolmm_ordersentry.itemid.name itemname,"
		   	   + "ocolmm_ordersentry.modelnumname modelnumname,ocolmm_ordersentry.itemid.thumbnail itemimg,"
		   	   + "ocolmm_ordersentry.isshipping isshipping,ocolmm_ordersentry.qty itemqty", orderfilter.toArray(),orderBy);

		
		// Creates an empty collection typed as this form entity's goods list entry, so the rows
		// built below match the entry that onDataLoad updates.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(((BillFormData)getBillData()).getDataObject().getDataEntityType().getName());
		DynamicCollectionProperty entryProp = (DynamicCollectionProperty) entityType.getProperty(orderitementrys);
		DynamicObjectCollection pageData = new DynamicObjectCollection(entryProp.getDynamicCollectionItemPropertyType(), entityType);
			
		for (DynamicObject  order: orders) {
			
			DynamicObject itemData = ((BillFormData)getBillData()).createNewEntryDynamicObject(orderitementrys);
			
			int itemqty = order.getInt("itemqty");
			// Each line filters a fresh copy, so dscopy stays usable for the next line. Only the
			// first matching row is read, and the SQL grouping yields at most one row per entry
			// id.
			DataSet itemds = dscopy.copy().filter("fentryid=" + order.get("opid") + " and fqty>0");
			//通过订单行ID查询售后该商品的售后数量,然后用商品总数减去已售后的数量，如果等于0则该商品不可再次申请售后
			if (!itemds.isEmpty()) {
				Row row = itemds.next();
				int rqty = row.getInteger("fqty");
				// A line ordered 5 with 2 already requested shows 3; a line with no requested
				// quantity keeps its full qty.
				itemqty = itemqty - rqty ;
			}
			itemds.close();

			itemData.set("orderno", order.getString("orderno"));
			itemData.set("itemid", order.getLong("itemid"));
			itemData.set("itemnumber", order.get("itemnumber"));
			itemData.set("itemname", order.getString("itemname") + "  " + order.getString("modelnumname"));				
			itemData.set("itemimg", PictureUtil.getFileServerUrl() + (String)order.get("itemimg"));
			itemData.set("itemqty", itemqty);
			itemData.set("opid", order.get("opid"));
			itemData.set("ordertype","退货");
			pageData.add(itemData);
			
			((ExtBillView)this.view).hide("applyfor", false);
			((ExtBillView)this.view).hide("cancelrequest", true);	
			((ExtBillView)this.view).hide("viewdetails", true);		
		}
		dscopy.close();

		return pageData;		
	}
	
	//获取售后数据
	private DynamicObjectCollection getAfterSales(long memberId, String searchinput, String ServersStatus, String page, String pageSize){
        
		// OrderHelper receives the member, search text, tab and paging as given. Each row it
		// returns becomes one after-sales entry row, with the model name of its order line
		// appended to the item name.
		DynamicObjectCollection aftersales = OrderHelper.getAfterSales(memberId, searchinput, ServersStatus, page, pageSize);		
		
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(((BillFormData)getBillData()).getDataObject().getDataEntityType().getName());
		DynamicCollectionProperty entryProp = (DynamicCollectionProperty) entityType.getProperty(aftersalesitementrys);
		DynamicObjectCollection pageData = new DynamicObjectCollection(entryProp.getDynamicCollectionItemPropertyType(), entityType);
			
		for (DynamicObject  aftersalesitem: aftersales) {		
			
			DynamicObject itemData = ((BillFormData)getBillData()).createNewEntryDynamicObject(aftersalesitementrys);
			String aftersalesno = aftersalesitem.getString("aftersalesno");
			String billstatus = aftersalesitem.getString("billstatus");
			//获取订单行ID		
			long opid = aftersalesitem.getLong("opid");
			
			// 用于获取订单中的商品规格
			QFilter orderfilter = new QFilter("ocolmm_ordersentry.id","=",opid);
			// One extra query per after-sales row fetches the model name of its order line; when
			// several rows come back the last one wins, and when none does the name stays empty.
			DynamicObjectCollection orders = QueryServiceHelper.query("ocolmm_orders", "id orderid,billno orderno,ocolmm_ordersentry.modelnumname modelnumname", orderfilter.toArray());
			
			String modelnumname = "";
			for (DynamicObject  ordersitem: orders) {
				modelnumname = ordersitem.getString("modelnumname");									
			}

			itemData.set("aftersalesid", aftersalesitem.getLong("aftersalesid"));
			itemData.set("aftersalesno", aftersalesno);
			itemData.set("aftersalesorderno", aftersalesitem.getString("orderno"));
			itemData.set("aftersalesitemid", aftersalesitem.getLong("itemid"));
			itemData.set("aftersalesitemnumber", aftersalesitem.get("itemnumber"));
			itemData.set("aftersalesitemname", aftersalesitem.getString("itemname") + "  " + modelnumname);				
			itemData.set("aftersalesitemimg", PictureUtil.getFileServerUrl() + (String)aftersalesitem.get("itemimg"));
			itemData.set("aftersalesitemqty", aftersalesitem.getInt("qty"));
			itemData.set("aftersalesopid", aftersalesitem.get("opid"));		
			itemData.set("aftersalesordertype", aftersalesitem.get("billtype"));		
			// Button visibility is set per group footer keyed by aftersalesno; a status other than
			// A, B or C leaves both footer buttons as they are.
			pageData.add(itemData);
			
			// 状态A、B时可取消申请，状态C时可寄回商品
			if (billstatus.equals("A")) {
				
				((ExtBillView)this.view).hideGroupFooter(aftersalesno,"cancelbtn", false);
				((ExtBillView)this.view).hideGroupFooter(aftersalesno,"itemreturnbtn", true);					
			}
			else if (billstatus.equals("B")) {
				
				((ExtBillView)this.view).hideGroupFooter(aftersalesno,"cancelbtn", false);
				((ExtBillView)this.view).hideGroupFooter(aftersalesno,"itemreturnbtn", true);

			}
			else if (billstatus.equals("C")) {

				((ExtBillView)this.view).hideGroupFooter(aftersalesno,"cancelbtn", true);
				((ExtBillView)this.view).hideGroupFooter(aftersalesno,"itemreturnbtn", false);
			}			
		}
		
		return pageData;		
	}		
	
}
