// Stand-in for the portal framework's data-change event (kd.occ.ocepfp): field, entry row (-1 for a header field), new value, selections.
package kd.occ.ocepfp.core.form.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.occ.ocepfp.common.entity.SelectedRow;

public class DataChangeEvent extends ClientEvent {
    private final int row;
    private final Object value;
    private final Map<String, List<SelectedRow>> selections;

    public DataChangeEvent(String id, int row, Object value, Map<String, List<SelectedRow>> selections) {
        super(id, null);
        this.row = row;
        this.value = value;
        this.selections = selections;
    }

    public int getRow() {
        return row;
    }

    public Object getValue() {
        return value;
    }

    public List<SelectedRow> getSelections(String entryKey) {
        List<SelectedRow> rows = selections == null ? null : selections.get(entryKey.toLowerCase());
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
    }
}
