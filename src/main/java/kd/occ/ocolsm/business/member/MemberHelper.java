/*
 * Reads a member's order invoices from the invoice entity and totals the member's available points
 * through a dispatched point service. Both invoice lookups add a memberid condition to the filter,
 * so only rows of the given member come back. The point total calls the service once with the
 * member id and sums the returned rows whose point type is in the requested list. The methods
 * share no state and need no call order.
 */
package kd.occ.ocolsm.business.member;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Member data: order invoices and points.
 */
public class MemberHelper {

    private static final String INVOICE = "ocolmm_ordersinvoice";

    /** Every invoice of those orders that is the member's, voided ones too, oldest first; empty when none. */
    public static DynamicObjectCollection getOrderInvoices(List<Long> orderIds, long memberId) {
        // The memberid condition is ANDed in, so an order id that belongs to another member yields
        // no invoice rows.
        QFilter filter = new QFilter("orderid", "in", orderIds);
        filter.and(new QFilter("memberid", "=", memberId));
        return QueryServiceHelper.query(INVOICE, "id,billno,orderid,invoicestatus,cancelstatus,openinvoicetype", filter.toArray(), "id");
    }

    /** The member's invoice with its order's bill number, create time and status; null when not the member's. */
    public static DynamicObject getOrderInvoice(long invoiceId, long memberId) {
        QFilter filter = new QFilter("id", "=", invoiceId);
        filter.and(new QFilter("memberid", "=", memberId));
        // Fields written as "path alias" come back under the alias; for example orderid.billno is
        // read as orderbillno from the header of the linked order.
        return QueryServiceHelper.queryOne(INVOICE, "id,billno,orderid,cancelstatus,openinvoicetype,invoicestatus,invoicetype,"
                + "invoicetitle,invoicecontent,invoiceamount,taxpayercode,registeredaddress,registeredphone,bank,bankaccount,"
                + "invoiceno,invoicecode,receivername,receivermobile,countyid,receiveraddress,orderid.orderstatus orderstatus,"
                + "orderid.billno orderbillno,orderid.createtime ordercreatetime", filter.toArray());
    }

    /** The member's available points of the given point types. */
    public static BigDecimal getMemberScore(long memberId, List<Long> pointTypeIds) {
        JSONObject param = new JSONObject();
        param.put("memberId", memberId);
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocric", "PointRightsService",
                "queryPointSavingByMemberId", new Object[]{param});
        // This starts at zero, so a failed service call or a member with no savings gives 0 rather
        // than null.
        BigDecimal score = BigDecimal.ZERO;
        // Any code other than "0" skips the loop. For example, savings of type 1 (5 points) and
        // type 2 (3 points) with pointTypeIds [1] give 5.
        if ("0".equals(result.getString("code"))) {
            JSONArray savings = result.getJSONArray("data");
            for (int i = 0; i < savings.size(); i++) {
                JSONObject saving = savings.getJSONObject(i);
                if (pointTypeIds.contains(saving.getLong("pointTypeId"))) {
                    score = score.add(saving.getBigDecimal("availableQty"));
                }
            }
        }
        return score;
    }
}
