// Stand-in for the inventory module's shared inventory service (occ/ococic): warehouse matching.
package kd.occ.ococic.servicestub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SharedInventoryService {
    private SharedInventoryService() {
    }

    /**
     * One answer per request: the first warehouse stock (ococic_warehousestock) serving the request's division or
     * one of its parents that holds at least baseUnitQty of the material and auxiliary property.
     * Answers: itemId, matched, warehouseId, warehouseName, availableQty.
     */
    public static List<JSONObject> matchDistributionWarehouse(List<JSONObject> requests) {
        List<JSONObject> answers = new ArrayList<>();
        for (JSONObject request : requests) {
            List<Long> divisions = new ArrayList<>();
            long divisionId = request.getLongValue("adminDivisionId");
            while (divisionId > 0 && !divisions.contains(divisionId)) {
                divisions.add(divisionId);
                DynamicObject division = QueryServiceHelper.queryOne("bd_admindivision", "parent.id parentid",
                        new QFilter("id", "=", divisionId).toArray());
                divisionId = division == null ? 0L : division.getLong("parentid");
            }
            QFilter filter = new QFilter("materialid", "=", request.getLongValue("materialId"));
            filter.and(new QFilter("auxptyid", "=", request.getLongValue("auxPtyID")));
            filter.and(new QFilter("divisionid", "in", divisions));
            filter.and(new QFilter("qty", ">=", request.getBigDecimal("baseUnitQty")));
            DynamicObject stock = QueryServiceHelper.queryOne("ococic_warehousestock", "id,warehousename,qty", filter.toArray());
            JSONObject answer = new JSONObject();
            answer.put("itemId", request.get("itemId"));
            answer.put("matched", stock != null);
            answer.put("warehouseId", stock == null ? 0L : stock.getLong("id"));
            answer.put("warehouseName", stock == null ? "" : stock.getString("warehousename"));
            answer.put("availableQty", stock == null ? BigDecimal.ZERO : stock.getBigDecimal("qty"));
            answers.add(answer);
        }
        return answers;
    }
}
