// Stand-in for the mall module's after-sales to refund bill conversion (kd.occ.ocolmm): an audited
// after-sales bill becomes a saved refund bill (ocolmm_refundbill), one refund line per refund entry.
package kd.occ.ocolmm.business.botp;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Loads an after-sales bill and throws unless its status is "C". It then saves a new status-"A"
 * refund bill that copies the header fields and has one row per refund line, with the header
 * amount summing the lines' real refund amounts.
 */
public class AftersalesToRefundbill {
    public void billConvert(String aftersalesPk) {
        DynamicObject afterSales = BusinessDataServiceHelper.loadSingle(Long.valueOf(aftersalesPk), "ocolmm_aftersales");
        if (afterSales == null || !"C".equals(afterSales.getString("billstatus"))) {
            throw new IllegalStateException("售后单不存在或未审核：" + aftersalesPk);
        }
        DynamicObject refund = new DynamicObject(EntityMetadataCache.getDataEntityType("ocolmm_refundbill"));
        refund.set("billno", "RF" + afterSales.getString("billno"));
        refund.set("billstatus", "A");
        refund.set("aftersalesid", afterSales.getLong("id"));
        refund.set("orderid", afterSales.getLong("orderid.id"));
        refund.set("memberid", afterSales.getLong("orderid.memberid"));
        refund.set("org", afterSales.getLong("org.id"));
        refund.set("channelid", afterSales.getLong("channelid"));
        refund.set("comment", afterSales.getString("comment"));
        refund.set("createtime", new Date());
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject line : afterSales.getDynamicObjectCollection("ocolmm_asrefundentry")) {
            DynamicObject row = refund.getDynamicObjectCollection("ocolmm_refundbillentry").addNew();
            row.set("collectiontype", line.getString("collectiontype"));
            row.set("collectioncurrencyid", line.getLong("collectioncurrencyid"));
            row.set("refundamount", line.getBigDecimal("refundamount"));
            row.set("adjustamount", line.getBigDecimal("adjustamount"));
            row.set("realrefundamount", line.getBigDecimal("realrefundamount"));
            row.set("srcbillentryid", line.getLong("id"));
            total = total.add(line.getBigDecimal("realrefundamount"));
        }
        refund.set("refundamount", total);
        SaveServiceHelper.save(new DynamicObject[]{refund});
    }
}
