/*
 * Hooks a bill view plugin into the after-load and row-selected events with empty handlers, so
 * both events run with no added behavior.
 */
package kd.occ.ocolsm.formplugin;

import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SelectAllEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;

public class LiveMoblistPlugin extends ExtBillViewPlugin {

    private static final String itementrys = "goodslist";

    @Override
    public void afterDataLoad(LoadDataEvent event) {
    }

    @Override
    public void onRowSelected(SelectAllEvent selectallevent) {
    }
}
