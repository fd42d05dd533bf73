/*
 * Shows a member's order invoices as a paged mobile list, with one row for each order item rather
 * than one for each invoice. buildQueryFilter copies the search text and invoice status from the
 * client filter into instance fields. onDataLoad then uses them to load a page of invoices and
 * expand each into item rows through OrderHelper. It also switches between the goods list and the
 * empty placeholder. onDataLoad sees the defaults (no text, status 0) unless buildQueryFilter has
 * run first on the same instance. Clicking "gotoinvoice" on a row opens the invoice edit view for
 * that row's invoice.
 */
package kd.occ.ocolsm.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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
import kd.occ.ocolsm.business.config.ConfigHelper;
import kd.occ.ocolsm.business.member.OrderHelper;
import kd.occ.ocolsm.common.util.ObjectUtil;
import kd.occ.ocolsm.common.util.StringUtil;

public class OrderInvoiceMobListPlugin extends ExtListViewPlugin {

    /**
     * Channel configuration, read once when the plugin is created; its currency sign is used to
     * format every item price.
     */
    private DynamicObject channelCache = ConfigHelper.getChannelCache();
    /**
     * Empty text and status 0 both mean "no extra filter" in getOrderInvoices.
     */
    private String searchInput = "";
    private int status = 0;
    /**
     * Entry key used to create rows, read the clicked row, and show or hide the list.
     */
    private static final String itementrys = "goodslist";

    @Override
    public QueryFilter buildQueryFilter(QueryFilter queryFilter, ClientEvent event) {
        QueryFilterParam queryFilterParam = queryFilter.getQueryFilterParam("searchinput");
        // Only the first value of the "searchinput" parameter is used; with no parameter the text
        // is empty and billno is not filtered.
        this.searchInput = queryFilterParam != null ?ObjectUtil.toString(queryFilterParam.getValue().getValue().get(0)):"";
        queryFilterParam = null;
        queryFilterParam = queryFilter.getQueryFilterParam("status");
        // Falls back to 0, meaning every status, when the parameter is absent; 0 is also the
        // fallback handed to toInt.
        this.status = queryFilterParam != null ?ObjectUtil.toInt(queryFilterParam.getValue().getValue().get(0),0):0;
        return super.buildQueryFilter(queryFilter, event);
    }

    public ListDataSet<?> onDataLoad(LoadDataEvent event) {
        ListDataSet listDataSet = new ListDataSet();
        long memberId = ((ExtListView)this.view).getExtCtx().getMemberId();
        int page = ObjectUtil.toInt(event.getPage());
        int pageSize = ObjectUtil.toInt(event.getPageSize());
        DynamicObjectCollection pageData = getOrderInvoices(memberId,searchInput,status, page, pageSize);
        // Paging counts invoices, not rows, so a page can hold more rows than pageSize, or none if
        // every invoice's items are filtered out.
        if (pageData.size() > 0) {
            listDataSet.setRows(pageData);
            ((ExtListView) this.view).hide(itementrys,false);
            ((ExtListView) this.view).hide("isempty",true);
        } else {
            ((ExtListView) this.view).hide(itementrys,true);
            ((ExtListView) this.view).hide("isempty",false);
        }
        return listDataSet;
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "gotoinvoice": {
                // The row's "id" holds the invoice id copied onto every item row, so all rows of
                // one invoice open the same view.
                DynamicObject currentRow = ((ListFormData) this.getBillData()).getEntryRowData(itementrys, event.getCurrentRow());
                long id = currentRow.getLong("id");
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.setViewId("ocolsm_orderinvoiceedit");
                openParam.addCustomParam("id", String.valueOf(id));
                ((ExtListView) this.getView()).showView(openParam);
                break;
            }
            default:
                break;
        }
        super.onClick(event);
    }

    private DynamicObjectCollection getOrderInvoices(long memberId, String searchInput, int invoiceStatus, int page, int pageSize) {
        // Results are always limited to the current member.
        QFilter filter = new QFilter("memberId", "=", memberId);
        if(invoiceStatus>0){
            // The status is compared as text, e.g. status 2 becomes "2".
            filter.and(new QFilter("invoiceStatus", "=", String.valueOf(invoiceStatus)));
        }
        if (StringUtil.isNotEmpty(searchInput)) {
            // Substring match, e.g. input "123" matches any billno containing "123".
            filter.and(new QFilter("billno", "like", "%" + searchInput + "%"));
        }
        DynamicObject[] invoices = getOrderInvoices(filter, page, pageSize);
        DynamicObjectCollection pageData = new DynamicObjectCollection();
        DynamicObject itemData;
        for (DynamicObject invoice : invoices) {
            //过滤物流单状态
            boolean isFilterShipping = true;
            // Items are loaded by the invoice's order id, with the shipping-status filter switched
            // on.
            DynamicObjectCollection orderItems = OrderHelper.getOrderItem(memberId, invoice.getLong("orderid.id"),isFilterShipping);
            for (DynamicObject item : orderItems) {
                itemData = ((ListFormData) this.getBillData()).createNewEntryDynamicObject(itementrys);
                itemData.set("billno", invoice.getString("billno"));
                itemData.set("orderno", invoice.getString("orderid.number"));
                // Kept as a string here and read back with getLong in onClick.
                itemData.set("id", invoice.getString("id"));
                itemData.set("itemid", item.getLong("itemid"));
                itemData.set("itemnumber", item.get("itemnumber"));
                itemData.set("itemname", item.getString("itemname"));
                itemData.set("thumbnail", (PictureUtil.getFileServerUrl() + (String) item.get("thumbnail")));
                itemData.set("qty", item.getInt("qty"));
                // Rounded to 2 decimals and marked with the channel's currency sign.
                itemData.set("taxPrice", StringUtil.setSign(item.getBigDecimal("taxPrice"), 2, channelCache.getString("channelid.currency.sign")));
                pageData.add(itemData);
            }
        }
        return pageData;
    }

    public DynamicObject[] getOrderInvoices(QFilter filters, int page, int pageSize) {
        // The event page is 1-based and load takes a 0-based index, e.g. page 1 loads index 0.
        page = page - 1;
        // Newest invoices first, by descending id.
        String orderBy = "id desc";
        return BusinessDataServiceHelper.load("ocolmm_ordersinvoice", "id,billno,invoicetype,invoiceamount,invoicecontent,invoicetitle,taxpayercode,registeredaddress,registeredphone,bank,bankaccount,invoicestatus,invoicecode,invoiceno,pdflink,orderid", filters.toArray(), orderBy, page, pageSize);
    }

}
