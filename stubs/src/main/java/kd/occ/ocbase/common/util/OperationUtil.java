// Stand-in for the shop base module's operation runner (kd.occ.ocbase): "save" stores the bill and
// answers its id; "audit" marks a stored bill audited (billstatus C).
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperationUtil {
    private OperationUtil() {
    }

    public static OperationResult invokeOperation(DynamicObject obj, String opKey) {
        OperationResult result = new OperationResult();
        if ("audit".equals(opKey)) {
            if (obj.getLong("id") == 0) {
                result.setMessage("单据未保存");
                return result;
            }
            obj.set("billstatus", "C");
        } else if (!"save".equals(opKey)) {
            result.setMessage("不支持的操作：" + opKey);
            return result;
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        result.setSuccess(true);
        result.getSuccessPkIds().add(obj.getPkValue());
        return result;
    }
}
