// Stand-in for the portal framework's click event (kd.occ.ocepfp): the clicked control, its row, key, spec parent and the view's filter.
package kd.occ.ocepfp.core.form.event;

import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.common.entity.SimpleMap;
import kd.occ.ocepfp.core.form.event.filter.QueryFilter;

public class ClickEvent extends ClientEvent {
    private final SelectedRow currentRow;
    private final Object pkValue;
    private final String parentAuxptyId;
    private final QueryFilter queryFilter;

    public ClickEvent(String id, SimpleMap<String, Object> customParam, SelectedRow currentRow, Object pkValue,
            String parentAuxptyId, QueryFilter queryFilter) {
        super(id, customParam);
        this.currentRow = currentRow;
        this.pkValue = pkValue;
        this.parentAuxptyId = parentAuxptyId;
        this.queryFilter = queryFilter == null ? new QueryFilter() : queryFilter;
    }

    public SelectedRow getCurrentRow() {
        return currentRow;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getParentAuxptyId() {
        return parentAuxptyId;
    }

    public QueryFilter getQueryFilter() {
        return queryFilter;
    }
}
