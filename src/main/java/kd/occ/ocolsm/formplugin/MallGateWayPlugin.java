/*
 * Looks up the mall configuration record for the store named by the request's "store" form value,
 * then hands that record's id, app id or app secret to the portal hooks. Each override repeats the
 * lookup on its own, so they share no state and need no call order.
 */
package kd.occ.ocolsm.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocepfp.common.entity.ExtWebContext;
import kd.occ.ocepfp.common.entity.MainPortal;
import kd.occ.ocepfp.core.service.portal.DefaultMallPortal;
import kd.occ.ocolsm.business.config.ConfigHelper;

public class MallGateWayPlugin extends DefaultMallPortal {


    @Override
    public void afterRoleChecked(ExtWebContext extCtx, MainPortal portal) {
        String storeNumber= extCtx.getForm().getString("store");
        DynamicObject mallInfo= ConfigHelper.getMallInfo(storeNumber);
        long storeId= mallInfo.getLong("id");
        // The numeric id is turned into a string before it is put into the login context under
        // group "olsm", key "storeid".
        extCtx.getLoginContext().put("olsm","storeid",String.valueOf(storeId));
    }

    @Override
    public String getExtAppId(ExtWebContext extCtx) {
        String storeNumber= extCtx.getForm().getString("store");
        DynamicObject mallInfo= ConfigHelper.getMallInfo(storeNumber);
        return mallInfo.getString("appid");
    }

    @Override
    public String getExtAppSecret(ExtWebContext extCtx) {
        String storeNumber= extCtx.getForm().getString("store");
        DynamicObject mallInfo= ConfigHelper.getMallInfo(storeNumber);
        return mallInfo.getString("appsecret");
    }
}
