// Stand-in for the portal framework's row selection request (kd.occ.ocepfp): a grid row and whether it is selected.
package kd.occ.ocepfp.common.entity;

public class RowSelectionStatus {
    private final int rowIndex;
    private final boolean selected;

    public RowSelectionStatus(int rowIndex, boolean selected) {
        this.rowIndex = rowIndex;
        this.selected = selected;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public boolean isSelected() {
        return selected;
    }
}
