// Stand-in for the base data module's rights rule service (occ/ocdbd): point cost rules.
package kd.occ.ocdbd.servicestub;

import com.alibaba.fastjson.JSONObject;

import kd.occ.ocbase.common.pojo.dto.member.rule.QueryPointCostRuleDTO;

public class RightsRuleService {
    private RightsRuleService() {
    }

    public static JSONObject queryPointCostRule(QueryPointCostRuleDTO dto) {
        throw new UnsupportedOperationException("issue 6");
    }
}
