// Stand-in for the portal framework's list filter (kd.occ.ocepfp): filter parameters by field, matched without regard to case.
package kd.occ.ocepfp.core.form.event.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.occ.ocepfp.common.constant.Enums;

public class QueryFilter {
    private final Map<String, QueryFilterParam> params = new LinkedHashMap<>();

    public QueryFilter() {
    }

    /** A filter holding one "equal" parameter per searched value. */
    public QueryFilter(Map<String, String> values) {
        if (values != null) {
            values.forEach((k, v) -> addFilter(k, Enums.SqlCompareOperator.equal, v));
        }
    }

    public QueryFilterParam getQueryFilterParam(String field) {
        return params.get(field.toLowerCase());
    }

    public void addFilter(String field, Enums.SqlCompareOperator op, Object value) {
        List<Object> values = new ArrayList<>();
        values.add(value);
        params.put(field.toLowerCase(), new QueryFilterParam(values));
    }
}
