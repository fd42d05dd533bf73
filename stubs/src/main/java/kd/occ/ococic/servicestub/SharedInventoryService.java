// Stand-in for the inventory module's shared inventory service (occ/ococic): warehouse matching.
package kd.occ.ococic.servicestub;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

public class SharedInventoryService {
    private SharedInventoryService() {
    }

    public static List<JSONObject> matchDistributionWarehouse(List<JSONObject> requests) {
        throw new UnsupportedOperationException("issue 4");
    }
}
