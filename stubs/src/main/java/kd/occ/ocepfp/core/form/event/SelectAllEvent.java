// Stand-in for the portal framework's row-selection event (kd.occ.ocepfp): the current row and the selected rows per entry.
package kd.occ.ocepfp.core.form.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.occ.ocepfp.common.entity.SelectedRow;

public class SelectAllEvent extends ClientEvent {
    private final SelectedRow currentRow;
    private final Map<String, List<SelectedRow>> selections;

    public SelectAllEvent(String id, SelectedRow currentRow, Map<String, List<SelectedRow>> selections) {
        super(id, null);
        this.currentRow = currentRow;
        this.selections = selections;
    }

    public SelectedRow getCurrentRow() {
        return currentRow;
    }

    public List<SelectedRow> getSelections(String entryKey) {
        List<SelectedRow> rows = selections == null ? null : selections.get(entryKey.toLowerCase());
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
    }
}
