// Stand-in for the portal framework's selected grid row (kd.occ.ocepfp): row index and the row's key as text.
package kd.occ.ocepfp.common.entity;

public class SelectedRow {
    private final int row;
    private final Object pkValue;

    public SelectedRow(int row, Object pkValue) {
        this.row = row;
        this.pkValue = pkValue;
    }

    public int getRow() {
        return row;
    }

    public Object getPkValue() {
        return pkValue;
    }
}
