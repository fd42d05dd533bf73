// Stand-in for the portal framework's list view (kd.occ.ocepfp): a view whose data entry holds one page of rows.
package kd.occ.ocepfp.core.form.view.base;

import kd.bos.entity.MainEntityType;
import kd.occ.ocepfp.common.entity.SimpleMap;

public class ExtListView extends AbstractExtView {
    public ExtListView(String viewId, String pageId, MainEntityType type, SimpleMap<String, Object> customParams,
            Object pkValue) {
        super(viewId, pageId, customParams, pkValue, new ListFormData(type));
    }

    public void setActiveByValue(String controlKey, String value) {
        fact("active " + controlKey + " = " + value);
    }
}
