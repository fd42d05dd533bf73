// Stand-in for the portal framework's image control (kd.occ.ocepfp): picture, link and label.
package kd.occ.ocepfp.core.form.control.controls;

import kd.occ.ocepfp.core.form.control.Control;

public class Img extends Control {
    public void setSrc(String src) {
        attrs.put("src", src);
    }

    public void setWidth(String width) {
        attrs.put("width", width);
    }

    public void setHeight(String height) {
        attrs.put("height", height);
    }

    public void setLabel(String label) {
        attrs.put("label", label);
    }

    public void setLabelPosition(LabelPosition labelPosition) {
        attrs.put("labelPosition", labelPosition);
    }

    public void setClickable(boolean clickable) {
        attrs.put("clickable", clickable);
    }

    public void setHref(String href) {
        attrs.put("href", href);
    }
}
