// Stand-in for the host platform's grouping step (kd.bos): groupBy without aggregates, closed by finish().
package kd.bos.algo;

public class GroupbyDataSet {
    private final DataSet result;

    GroupbyDataSet(DataSet result) {
        this.result = result;
    }

    public DataSet finish() {
        return result;
    }
}
