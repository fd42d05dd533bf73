// Stand-in for the portal framework's radio group (kd.occ.ocepfp): its options, found by value.
package kd.occ.ocepfp.core.form.control.controls;

import java.util.List;

import kd.occ.ocepfp.core.form.control.Control;

public class RadioGroup extends Control {
    public void addChild(Radio radio) {
        add(radio);
    }

    public List<Control> getChilds() {
        return children();
    }

    public Radio getRadioByValue(String value) {
        for (Control c : children()) {
            if (c instanceof Radio && value != null && value.equals(String.valueOf(c.getValue()))) {
                return (Radio) c;
            }
        }
        return null;
    }
}
