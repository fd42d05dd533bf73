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

    /** The member's available points of the given point types. */
    public static BigDecimal getMemberScore(long memberId, List<Long> pointTypeIds) {
        JSONObject param = new JSONObject();
        param.put("memberId", memberId);
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocric", "PointRightsService",
                "queryPointSavingByMemberId", new Object[]{param});
        BigDecimal score = BigDecimal.ZERO;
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
