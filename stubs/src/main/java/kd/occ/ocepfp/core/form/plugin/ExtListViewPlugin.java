// Stand-in for the portal framework's list view plug-in base (kd.occ.ocepfp): the list hooks, empty or neutral.
package kd.occ.ocepfp.core.form.plugin;

import kd.occ.ocepfp.core.form.event.ClientEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.filter.QueryFilter;
import kd.occ.ocepfp.core.form.view.base.ListFormData;

public class ExtListViewPlugin extends AbstractExtFormPlugin {
    @Override
    public ListFormData getBillData() {
        return (ListFormData) billData;
    }

    public QueryFilter buildQueryFilter(QueryFilter queryFilter, ClientEvent event) {
        return queryFilter;
    }

    public ListDataSet<?> onDataLoad(LoadDataEvent event) {
        return new ListDataSet<>();
    }
}
