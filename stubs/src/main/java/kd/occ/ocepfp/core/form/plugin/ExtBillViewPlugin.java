// Stand-in for the portal framework's bill view plug-in base (kd.occ.ocepfp): the bill hooks, empty or neutral.
package kd.occ.ocepfp.core.form.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocepfp.core.form.event.CloseEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.GetEnableGroupEvent;
import kd.occ.ocepfp.core.form.event.InitViewEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SelectAllEvent;
import kd.occ.ocepfp.core.form.view.base.BillFormData;

public class ExtBillViewPlugin extends AbstractExtFormPlugin {
    @Override
    public BillFormData getBillData() {
        return (BillFormData) billData;
    }

    public boolean initView(InitViewEvent event) {
        return true;
    }

    public DynamicObject onDataLoad(LoadDataEvent event) {
        return billData.getDataObject();
    }

    public void afterDataLoad(LoadDataEvent event) {
    }

    protected void onRowSelectedAll(SelectAllEvent event) {
    }

    protected void onDataChange(DataChangeEvent event) {
    }

    public void afterUpdateFlexGroup(GetEnableGroupEvent event, long basefieldId, long auxptyId) {
    }

    public void afterClose(CloseEvent event) {
    }
}
