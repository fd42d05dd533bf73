// Stand-in for the portal framework's lattice panel (kd.occ.ocepfp): child controls laid out in columns.
package kd.occ.ocepfp.core.form.control.controls;

import kd.occ.ocepfp.core.form.control.Control;

public class LatticePanel extends Control {
    public void setCols(int cols) {
        attrs.put("cols", cols);
    }

    public void addChild(Control child) {
        add(child);
    }

    public void addControl(Control child) {
        add(child);
    }
}
