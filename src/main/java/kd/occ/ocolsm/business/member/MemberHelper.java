package kd.occ.ocolsm.business.member;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Member data: order invoices and points.
 */
public class MemberHelper {

    public static DynamicObjectCollection getOrderInvoices(List<Long> orderIds, long memberId) {
        throw new UnsupportedOperationException("issue 9");
    }

    public static DynamicObject getOrderInvoice(long invoiceId, long memberId) {
        throw new UnsupportedOperationException("issue 9");
    }

    public static BigDecimal getMemberScore(long memberId, List<Long> pointTypeIds) {
        throw new UnsupportedOperationException("issue 6");
    }
}
