// Stand-in for the portal framework's panel (kd.occ.ocepfp): a container of child controls.
package kd.occ.ocepfp.core.form.control.controls;

import kd.occ.ocepfp.core.form.control.Control;

public class Panel extends Control {
    public void addControl(Control child) {
        add(child);
    }
}
