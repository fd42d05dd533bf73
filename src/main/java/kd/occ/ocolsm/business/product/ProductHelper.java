package kd.occ.ocolsm.business.product;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;

/**
 * Product services: exchange rates and item evaluations.
 */
public class ProductHelper {

    /** The rate of the currency against the org's base currency on the date; the org may be null. */
    public static BigDecimal getExchangeRate(Long orgId, long currencyId, Date date) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static OperationResult CreateItemEvaluate(DynamicObject itemEvaluate, List<ExtDynamicObject> entries) {
        throw new UnsupportedOperationException("issue 11");
    }
}
