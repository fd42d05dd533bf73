// Stand-in for the portal framework's search event (kd.occ.ocepfp): a load of page 1 with the searched values.
package kd.occ.ocepfp.core.form.event;

import java.util.List;
import java.util.Map;

import kd.occ.ocepfp.common.entity.SimpleMap;
import kd.occ.ocepfp.core.form.event.filter.QueryFilter;

public class SearchEvent extends LoadDataEvent {
    private final Map<String, Object> filterParam;

    public SearchEvent(SimpleMap<String, Object> customParam, int pageSize, List<Map> orderBy, QueryFilter queryFilter,
            Map<String, Object> filterParam) {
        super(customParam, 1, pageSize, orderBy, queryFilter);
        this.filterParam = filterParam;
    }

    public Map<String, Object> getFilterParam() {
        return filterParam;
    }
}
