// Stand-in for the portal framework's list page (kd.occ.ocepfp): the rows a list view shows.
package kd.occ.ocepfp.core.form.event;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataSet<T> {
    private DynamicObjectCollection rows;

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
    }
}
