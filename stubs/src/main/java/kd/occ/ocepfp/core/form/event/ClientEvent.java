// Stand-in for the portal framework's client event (kd.occ.ocepfp): the control id, the event's custom parameters, prevent-default.
package kd.occ.ocepfp.core.form.event;

import kd.occ.ocepfp.common.entity.SimpleMap;

public class ClientEvent {
    private final String id;
    private final SimpleMap<String, Object> customParam;
    private boolean preventDefault;

    public ClientEvent(String id, SimpleMap<String, Object> customParam) {
        this.id = id;
        this.customParam = customParam == null ? new SimpleMap<>() : customParam;
    }

    public String getId() {
        return id;
    }

    public SimpleMap<String, Object> getCustomParam() {
        return customParam;
    }

    public void setPreventDefault(boolean preventDefault) {
        this.preventDefault = preventDefault;
    }

    public boolean isPreventDefault() {
        return preventDefault;
    }
}
