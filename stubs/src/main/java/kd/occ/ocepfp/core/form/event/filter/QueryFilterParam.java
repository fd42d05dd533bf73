// Stand-in for the portal framework's list filter parameter (kd.occ.ocepfp): the holder of the filter's values.
package kd.occ.ocepfp.core.form.event.filter;

import java.util.List;

public class QueryFilterParam {
    private final Value value;

    public QueryFilterParam(List<Object> values) {
        this.value = new Value(values);
    }

    public Value getValue() {
        return value;
    }

    public static class Value {
        private final List<Object> values;

        public Value(List<Object> values) {
            this.values = values;
        }

        public List<Object> getValue() {
            return values;
        }
    }
}
