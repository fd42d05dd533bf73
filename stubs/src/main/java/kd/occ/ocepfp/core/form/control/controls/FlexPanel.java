// Stand-in for the portal framework's flex panel (kd.occ.ocepfp): a row of child controls.
package kd.occ.ocepfp.core.form.control.controls;

import kd.occ.ocepfp.core.form.control.Control;

public class FlexPanel extends Control {
    public void addChild(Control child) {
        add(child);
    }
}
