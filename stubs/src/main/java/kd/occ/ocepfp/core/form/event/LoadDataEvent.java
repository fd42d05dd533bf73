// Stand-in for the portal framework's data-load event (kd.occ.ocepfp): the view's custom parameters, page, page size, order and filter.
package kd.occ.ocepfp.core.form.event;

import java.util.List;
import java.util.Map;

import kd.occ.ocepfp.common.entity.SimpleMap;
import kd.occ.ocepfp.core.form.event.filter.QueryFilter;

public class LoadDataEvent extends ClientEvent {
    private final int page;
    private final int pageSize;
    private final List<Map> orderBy;
    private final QueryFilter queryFilter;

    public LoadDataEvent(SimpleMap<String, Object> customParam, int page, int pageSize, List<Map> orderBy,
            QueryFilter queryFilter) {
        super(null, customParam);
        this.page = page;
        this.pageSize = pageSize;
        this.orderBy = orderBy;
        this.queryFilter = queryFilter == null ? new QueryFilter() : queryFilter;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public List<Map> getOrderBy() {
        return orderBy;
    }

    public QueryFilter getQueryFilter() {
        return queryFilter;
    }
}
