// Stand-in for the member rights module's point service (occ/ocric): point balances of ocric_pointsaving;
// freezing moves points from the available to the frozen balance.
package kd.occ.ocric.servicestub;

import java.math.BigDecimal;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Lists a member's point balances by type under code "0". freezePoint moves each requested amount
 * from available to frozen and saves it, then stops with code "1" at the first type that lacks a
 * record or enough points; earlier types stay frozen.
 */
public class PointRightsService {
    private PointRightsService() {
    }

    public static JSONObject queryPointSavingByMemberId(JSONObject param) {
        JSONArray data = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query("ocric_pointsaving", "pointtypeid,availableqty,frozenqty",
                new QFilter("memberid", "=", param.getLongValue("memberId")).toArray(), "pointtypeid")) {
            JSONObject saving = new JSONObject();
            saving.put("pointTypeId", row.getLong("pointtypeid"));
            saving.put("availableQty", row.getBigDecimal("availableqty"));
            saving.put("frozenQty", row.getBigDecimal("frozenqty"));
            data.add(saving);
        }
        JSONObject result = new JSONObject();
        result.put("code", "0");
        result.put("data", data);
        return result;
    }

    public static JSONObject freezePoint(JSONObject param) {
        JSONObject result = new JSONObject();
        long memberId = param.getLongValue("memberId");
        for (Map.Entry<?, ?> point : ((Map<?, ?>) param.get("pointMap")).entrySet()) {
            QFilter filter = new QFilter("memberid", "=", memberId);
            filter.and(new QFilter("pointtypeid", "=", Long.parseLong(point.getKey().toString())));
            DynamicObject saving = BusinessDataServiceHelper.loadSingle("ocric_pointsaving", "id,availableqty,frozenqty", filter.toArray());
            BigDecimal qty = new BigDecimal(point.getValue().toString());
            if (saving == null || saving.getBigDecimal("availableqty").compareTo(qty) < 0) {
                result.put("code", "1");
                result.put("msg", "积分不足");
                return result;
            }
            saving.set("availableqty", saving.getBigDecimal("availableqty").subtract(qty));
            saving.set("frozenqty", saving.getBigDecimal("frozenqty").add(qty));
            SaveServiceHelper.update(saving);
        }
        result.put("code", "0");
        result.put("msg", "冻结成功");
        return result;
    }
}
