// Stand-in for the base data module's rights rule service (occ/ocdbd): point cost rules of ocdbd_pointcostrule.
package kd.occ.ocdbd.servicestub;

import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DataConvert;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.pojo.dto.member.rule.QueryPointCostRuleDTO;

public class RightsRuleService {
    private RightsRuleService() {
    }

    /** The enabled rules of the org, channel, business type and currency in force at the business time. */
    public static JSONObject queryPointCostRule(QueryPointCostRuleDTO dto) {
        JSONObject result = new JSONObject();
        Date bizTime = DataConvert.toDate(dto.getBizTime());
        if (bizTime == null) {
            result.put("code", "1");
            result.put("msg", "业务时间无效");
            return result;
        }
        QFilter filter = new QFilter("useorg", "=", dto.getUseOrgId());
        filter.and(new QFilter("channelid", "=", dto.getChannelId()));
        filter.and(new QFilter("biztypenum", "=", dto.getBizTypeNum()));
        filter.and(new QFilter("currencynum", "=", dto.getCurrencyNum()));
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        filter.and(new QFilter("begindate", "<=", bizTime));
        filter.and(new QFilter("enddate", ">=", bizTime));
        JSONArray data = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_pointcostrule", "id,pointtypeid,pointprice,minqty,maxqty,minrate,maxrate",
                filter.toArray(), "id")) {
            JSONObject rule = new JSONObject();
            rule.put("id", row.getLong("id"));
            rule.put("pointTypeId", row.getLong("pointtypeid"));
            rule.put("pointPrice", row.getBigDecimal("pointprice"));
            rule.put("minQTY", row.getBigDecimal("minqty"));
            rule.put("maxQTY", row.getBigDecimal("maxqty"));
            rule.put("minRate", row.getBigDecimal("minrate"));
            rule.put("maxRate", row.getBigDecimal("maxrate"));
            data.add(rule);
        }
        result.put("code", "0");
        result.put("data", data);
        return result;
    }
}
