package kd.occ.ocolsm.business.product;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;

/**
 * Product services: exchange rates and item evaluations.
 */
public class ProductHelper {

    /** The rate of the currency against the org's base currency on the date; 1 when the org is null. */
    public static BigDecimal getExchangeRate(Long orgId, long currencyId, Date date) {
        if (orgId == null || date == null) {
            return BigDecimal.ONE;
        }
        // The latest rate of the org for the currency that took effect on or before the date;
        // none (the base currency itself, or no rate kept) gives 1.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("currency", "=", currencyId));
        filter.and(new QFilter("effectdate", "<=", date));
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "rate", filter.toArray(), "effectdate desc", 1);
        return rates.isEmpty() ? BigDecimal.ONE : rates.get(0).getBigDecimal("rate");
    }

    /** Saves the filled evaluation header with one tag row {evaluatetag, score} per entry; answers its id. */
    public static OperationResult CreateItemEvaluate(DynamicObject itemEvaluate, List<ExtDynamicObject> entries) {
        DynamicObjectCollection tags = itemEvaluate.getDynamicObjectCollection("ocolmm_evaluateentry");
        for (ExtDynamicObject entry : entries) {
            DynamicObject tag = tags.addNew();
            tag.set("evaluatetag", entry.getLong("evaluatetag"));
            tag.set("score", entry.getInt("score"));
        }
        SaveServiceHelper.save(new DynamicObject[]{itemEvaluate});
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        result.getSuccessPkIds().add(itemEvaluate.getPkValue());
        return result;
    }
}
