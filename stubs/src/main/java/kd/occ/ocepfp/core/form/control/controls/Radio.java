// Stand-in for the portal framework's radio option (kd.occ.ocepfp): a name and a value.
package kd.occ.ocepfp.core.form.control.controls;

import kd.occ.ocepfp.core.form.control.Control;

public class Radio extends Control {
    public void setName(String name) {
        attrs.put("name", name);
    }

    public void setValue(String value) {
        attrs.put("value", value);
    }
}
