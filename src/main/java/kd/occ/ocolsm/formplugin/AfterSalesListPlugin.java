/*
 * Drives the member's after-sales list. While the filter is built, it stores the search text and
 * the selected status tab on the form, then loads the page data itself. onDataLoad picks the
 * effective status (a tab value of 0 or more overrides the ServersStatus parameter), opens the
 * exchange/refund page for 0, and calls getAfterSales for 1 or 2. getAfterSales first loads one
 * page of bill ids, then queries entry-level fields for just those ids, turns each entry into a
 * goodslist row and sets each bill group's cancel and return buttons by status. Click handlers
 * read the clicked goodslist row and either open the apply, detail or return views, or cancel the
 * bill and remove the row.
 */
package kd.occ.ocolsm.formplugin;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.ClientEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.filter.QueryFilter;
import kd.occ.ocepfp.core.form.event.filter.QueryFilterParam;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.form.view.base.ListFormData;
import kd.occ.ocolsm.business.member.OrderHelper;
import kd.occ.ocolsm.common.util.StringUtil;

public class AfterSalesListPlugin extends ExtListViewPlugin {
	
	/**
	 * Entry key used both for building rows in getAfterSales and for reading the clicked row in
	 * onClick.
	 */
	private static final String itementrys = "goodslist";
	
	@Override
	public QueryFilter buildQueryFilter(QueryFilter queryFilter, ClientEvent event) {
		((ExtListView)this.view).getExtCtx().getForm().getCustomParam().getString("ServersStatus");
		
		// Takes the first value of the searchinput filter; a missing filter or a null value both
		// become an empty string, which getAfterSales treats as no search.
		QueryFilterParam queryFilterParam = queryFilter.getQueryFilterParam("searchinput");
		String searchinput =(queryFilterParam != null)? (String)queryFilterParam.getValue().getValue().get(0): "";
		searchinput = searchinput == null? "" : searchinput;
		((ListFormData) this.getBillData()).updateValue("scinput", searchinput);//将搜索条件保存
		
		// Reset so the variable can be reused for the status-tab filter below.
		queryFilterParam = null;
		
		
		// "-1" stands for no tab selected; onDataLoad lets only values of zero or more override
		// the ServersStatus parameter.
		String afterSalesStatus = "-1";//售后状态查询
		queryFilterParam = queryFilter.getQueryFilterParam("aftersalesstatus");
		if(queryFilterParam != null) {		
			afterSalesStatus = (String)queryFilterParam.getValue().getValue().get(0);
		}
		
		((ListFormData) this.getBillData()).updateValue("asstatus", afterSalesStatus);//将售后状态保存
		
		
		// The values are only stored on the form; the filter itself is passed on unchanged.
		return super.buildQueryFilter(queryFilter, event);
	}
	
	/**
	 * Builds the rows itself from getAfterSales instead of relying on the default list query.
	 */
	public ListDataSet<?> onDataLoad(LoadDataEvent event) {
		
        ListDataSet listDataSet = new ListDataSet();
        long memberId = ((ExtListView)this.view).getExtCtx().getMemberId();
        
        int ServersStatus = ((ExtListView)this.view).getExtCtx().getForm().getCustomParam().getInt("ServersStatus");
        String searchinput = ((ListFormData) this.getBillData()).getString("scinput");//获取搜索条件
        int afterSalesStatus = ((ListFormData) this.getBillData()).getInt("asstatus");//获取tab栏售后状态
        // E.g. parameter 1 with tab "2" gives 2, while tab "-1" keeps the parameter value 1.
        if(afterSalesStatus >= 0) { //tab栏选中的状态优先
        	ServersStatus = afterSalesStatus;
        }
        
        // For status 0 the list returns an empty dataset and opens the exchange/refund view
        // instead.
        if(ServersStatus == 0) {//0时跳转到商品换货/退款页面
        	OpenParam openParam = new OpenParam();
			openParam.setTarget(OpenParam.OpenTarget.NewWindow);
			openParam.setShowTitle(Boolean.TRUE);
			openParam.setViewId("ocolsm_productchangorrefund");
			openParam.addCustomParam("ServersStatus",0);
			((ExtListView)this.getView()).showView(openParam);
        }
        else if(ServersStatus == 1 || ServersStatus == 2) {
        	
        	// Page values are passed as strings and parsed back to integers in getAfterSales.
        	String page = String.valueOf(event.getPage());
        	String pageSize = String.valueOf(event.getPageSize());
 
            DynamicObjectCollection pageData = getAfterSales(memberId, searchinput, ServersStatus, page, pageSize);
            listDataSet.setRows(pageData);
        }
		
        // For status values other than 0, 1 or 2, the dataset is returned with no rows.
        return listDataSet;
    }
    
    @Override
    protected void onClick(ClickEvent event) {

        String eventId = event.getId();
        switch(eventId) {
            case "itemapplyfor":
                // The clicked row is found by its index in the goodslist entry.
                DynamicObject currentRow = ((ListFormData)this.getBillData()).getEntryRowData(this.itementrys, event.getCurrentRow());
                Long opid = currentRow.getLong("opid");
                Long orderno = currentRow.getLong("orderno");


                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.setViewId("ocolsm_applyforaftersales");
                openParam.addCustomParam("orderno", orderno.toString());
                openParam.addCustomParam("opid", opid.toString());
                ((ExtListView)this.getView()).showView(openParam);
                break;
            case "applyfor":
                currentRow = ((ListFormData)this.getBillData()).getEntryRowData(this.itementrys, event.getCurrentRow());
                orderno = currentRow.getLong("orderno");
                openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.setViewId("ocolsm_applyforaftersales");
                openParam.addCustomParam("orderno", orderno.toString());
                // Applying from the bill group passes opid "0" instead of the opid of a single
                // row, as itemapplyfor does.
                openParam.addCustomParam("opid", "0");
                ((ExtListView)this.getView()).showView(openParam);
                break;
            case "cancelbtn":
                currentRow = ((ListFormData)this.getBillData()).getEntryRowData(this.itementrys, event.getCurrentRow());
                this.goToCancel(currentRow);
                break;
            case "viewdetailsdiv":
            case "viewdetails":
                currentRow = ((ListFormData)this.getBillData()).getEntryRowData(this.itementrys, event.getCurrentRow());

                // 获取售后单id
                Long aftersalesid = currentRow.getLong("aftersalesid");
                // 当前售后订单状态
                int afterSalesStatus = ((ListFormData)this.getBillData()).getInt("asstatus");
                // With no tab selected, the ServersStatus parameter is passed on instead, so the
                // detail page can reopen the list in the same state.
                if (afterSalesStatus < 0) afterSalesStatus = ((ExtListView)this.view).getExtCtx().getForm().getCustomParam().getInt("ServersStatus");


                openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.setViewId("ocolsm_aftersalesdetail");
                openParam.addCustomParam("aftersalesid", aftersalesid.toString());
                openParam.addCustomParam("ServersStatus", afterSalesStatus);
                ((ExtListView)this.getView()).showView(openParam);
                break;
            case "itemreturnbtn":
                currentRow = ((ListFormData)this.getBillData()).getEntryRowData(this.itementrys, event.getCurrentRow());

                // 获取售后单编号
                String aftersalesno = currentRow.getString("aftersalesno");

                openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.setViewId("ocolsm_productreturn");
                openParam.addCustomParam("aftersalesno", aftersalesno);
                openParam.addCustomParam("previouspage", "ocolsm_aftersaleslist");
                ((ExtListView)this.getView()).showView(openParam);

                break;
        }

        // The base handler runs after the local handling for every click, including unknown ids.
        super.onClick(event);
    }
	
	/**
	 * On success, the helper's empty result is replaced by a confirmation text and the clicked row
	 * is removed from goodslist. On failure, the helper's message is shown and the row stays.
	 */
	private void goToCancel(DynamicObject currentRow) {
        // 初始化撤销数据
        long memberId = ((ExtListView)this.view).getExtCtx().getMemberId();
        long aftersalesid = currentRow.getLong("aftersalesid");
        String msg = OrderHelper.cancelAfterSales(memberId, aftersalesid);
        if (msg.equals("")) {
            msg = "售后单已取消";
            DynamicObjectCollection goodsListData = ((ListFormData)this.getBillData()).getEntryRowData(this.itementrys);
            // Looks the clicked row up in the form's goodslist rows to get the index for
            // delEntryRow.
            int rowIndex = goodsListData.indexOf(currentRow);
            ((ListFormData)this.getBillData()).delEntryRow(this.itementrys, rowIndex);
        }

        ((ExtListView)this.view).showMessage(msg);
    }
	
	/**
	 * Returns one page of the member's after-sales entries as goodslist rows, without adding them
	 * to the form. Status 1 covers bills in every status, while status 2 keeps only bills in
	 * status G.
	 */
	private DynamicObjectCollection getAfterSales(long memberId, String searchinput, int ServersStatus, String page, String pageSize) {
		// 设置查询条件
        QFilter aftersalesfilter = new QFilter("ocolmm_aftersales.orderid.memberid", "=", memberId);
        if(ServersStatus == 2) {//当参数为2时只取单据状态为G的售后单
            aftersalesfilter.and(new QFilter("billstatus", "=", "G"));
        }

        aftersalesfilter.and(new QFilter("cancelstatus", "=", "A")); //A代表未取消
        // Further conditions: the bill is not cancelled, the order is in status 6, 7 or 8, and the
        // order is neither closed nor cancelled.
        aftersalesfilter.and(new QFilter("ocolmm_aftersales.orderid.orderstatus", "in", Arrays.asList("6", "7", "8")));//订单状态符合
        aftersalesfilter.and(new QFilter("ocolmm_aftersales.orderid.closestatus", "=", "A"));//订单未关闭
        aftersalesfilter.and(new QFilter("ocolmm_aftersales.orderid.cancelstatus", "=", "A"));//订单未取消
        if(StringUtil.isNotEmpty(searchinput)) {//按售后单号搜索
            // Substring match on the bill number, e.g. "123" matches any bill number that contains
            // 123.
            aftersalesfilter.and(new QFilter("billno", "like", "%" + searchinput + "%"));
        }

        String orderBy = "id desc";
        // 当前页的售后单
        DynamicObject[] pageBills = BusinessDataServiceHelper.load("ocolmm_aftersales", "id", aftersalesfilter.toArray(), orderBy, Integer.parseInt(page) - 1, Integer.parseInt(pageSize));
        // Narrows the same filter to the ids on this page, so the entry query returns only lines
        // of these bills.
        aftersalesfilter.and(new QFilter("id", "in", Arrays.stream(pageBills).map(DynamicObject::getPkValue).collect(Collectors.toList())));
        // 获取数据库数据
        DynamicObjectCollection aftersales = QueryServiceHelper.query("ocolmm_aftersales", "id aftersalesid,billno aftersalesno,billtype,billstatus,ocolmm_aftersales.orderid.number orderno,ocolmm_asentry.srcbillentryid opid,ocolmm_asentry.qty qty,ocolmm_asentry.itemid itemid,ocolmm_asentry.itemid.number itemnumber,ocolmm_asentry.itemid.name itemname,ocolmm_asentry.itemid.thumbnail itemimg", aftersalesfilter.toArray(), orderBy);

        DynamicObjectCollection pageData = new DynamicObjectCollection();

        for(DynamicObject aftersalesitem : aftersales) {
            // A new goodslist entry object is made for each entry row and collected in pageData,
            // which onDataLoad hands to the list.
            DynamicObject itemData = ((ListFormData)this.getBillData()).createNewEntryDynamicObject("goodslist");
            String aftersalesno = aftersalesitem.getString("aftersalesno");
            String billstatus = aftersalesitem.getString("billstatus");

            itemData.set("aftersalesid", aftersalesitem.getLong("aftersalesid"));
            itemData.set("aftersalesno", aftersalesno);
            itemData.set("orderno", aftersalesitem.getString("orderno"));
            itemData.set("itemid", aftersalesitem.getLong("itemid"));
            itemData.set("itemnumber", aftersalesitem.get("itemnumber"));
            itemData.set("itemname", aftersalesitem.getString("itemname"));//商品名称
            itemData.set("itemimg", PictureUtil.getFileServerUrl() + (String)aftersalesitem.get("itemimg"));
            itemData.set("itemqty", aftersalesitem.getInt("qty"));
            itemData.set("opid", aftersalesitem.get("opid"));
            itemData.set("ordertype", aftersalesitem.get("billtype"));//售后类型
            pageData.add(itemData);

            // Buttons are set per bill group, keyed by bill number. A and B show cancel and hide
            // return, C does the reverse, and other statuses leave the group's buttons unchanged.
            if (billstatus.equals("A")) { //显示取消按钮
                ((ExtListView)this.view).hideGroupFooter(aftersalesno, "cancelbtn", false);
                ((ExtListView)this.view).hideGroupFooter(aftersalesno, "itemreturnbtn", true);
            }else if (billstatus.equals("B")) { //显示取消按钮
                ((ExtListView)this.view).hideGroupFooter(aftersalesno, "cancelbtn", false);
                ((ExtListView)this.view).hideGroupFooter(aftersalesno, "itemreturnbtn", true);
            }else if (billstatus.equals("C")) { //待退货
                ((ExtListView)this.view).hideGroupFooter(aftersalesno, "cancelbtn", true);
                ((ExtListView)this.view).hideGroupFooter(aftersalesno, "itemreturnbtn", false);
            }
        }
		// Rows keep the "id desc" order, so newer bills come first.
		return pageData;
	}
	
}
