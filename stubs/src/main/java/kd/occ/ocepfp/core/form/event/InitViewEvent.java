// Stand-in for the portal framework's view-init event (kd.occ.ocepfp): the view's custom parameters.
package kd.occ.ocepfp.core.form.event;

import kd.occ.ocepfp.common.entity.SimpleMap;

public class InitViewEvent extends ClientEvent {
    public InitViewEvent(SimpleMap<String, Object> customParam) {
        super(null, customParam);
    }
}
