// Stand-in for the portal framework's mall gateway base (kd.occ.ocepfp): hooks a shop's gateway overrides.
package kd.occ.ocepfp.core.service.portal;

import kd.occ.ocepfp.common.entity.ExtWebContext;
import kd.occ.ocepfp.common.entity.MainPortal;

public class DefaultMallPortal {
    public void afterRoleChecked(ExtWebContext extCtx, MainPortal portal) {
    }

    public String getExtAppId(ExtWebContext extCtx) {
        return null;
    }

    public String getExtAppSecret(ExtWebContext extCtx) {
        return null;
    }
}
