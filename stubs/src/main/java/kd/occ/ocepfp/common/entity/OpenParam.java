// Stand-in for the portal framework's view-opening request (kd.occ.ocepfp): which view, how, and its parameters.
package kd.occ.ocepfp.common.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OpenParam {
    public enum OpenTarget { Pop, NewWindow }

    public enum OpenPosition { Custom, Bottom }

    private String viewId;
    private OpenTarget target;
    private OpenPosition postion;
    private Boolean showTitle;
    private Object pkValue;
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public OpenTarget getTarget() {
        return target;
    }

    public void setTarget(OpenTarget target) {
        this.target = target;
    }

    public void setPostion(OpenPosition postion) {
        this.postion = postion;
    }

    public void setShowTitle(Boolean showTitle) {
        this.showTitle = showTitle;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void addCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}
