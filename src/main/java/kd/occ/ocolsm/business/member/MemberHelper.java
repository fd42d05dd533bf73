package kd.occ.ocolsm.business.member;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Member data: order invoices and points.
 */
public class MemberHelper {

    /** All invoices (voided ones too) of the member's given orders; empty, never null. */
    public static DynamicObjectCollection getOrderInvoices(List<Long> orderIds, long memberId) {
        QFilter filter = new QFilter("memberid", "=", memberId);
        filter.and(new QFilter("orderid", "in", orderIds));
        return QueryServiceHelper.query("ocolmm_ordersinvoice", "id,orderid,invoicestatus,cancelstatus,openinvoicetype",
                filter.toArray(), "id");
    }

    public static DynamicObject getOrderInvoice(long invoiceId, long memberId) {
        throw new UnsupportedOperationException("issue 9");
    }

    public static BigDecimal getMemberScore(long memberId, List<Long> pointTypeIds) {
        throw new UnsupportedOperationException("issue 6");
    }
}
