// Stand-in for the portal framework's grid control (kd.occ.ocepfp): shows whether its rows have select boxes.
package kd.occ.ocepfp.core.form.control.controls;

import kd.occ.ocepfp.common.entity.ExtWebContext;
import kd.occ.ocepfp.core.form.control.Control;

public class DataGrid extends Control {
    public void setSelectBox(String selectBox) {
        attrs.put("selectBox", selectBox);
        ExtWebContext.getCurrent().fact("selectbox " + getId() + " = " + selectBox);
    }
}
