// Stand-in for the portal framework's control (kd.occ.ocepfp): attributes and children; additions on a view are shown as facts.
package kd.occ.ocepfp.core.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.occ.ocepfp.common.entity.ExtWebContext;

public class Control {
    public enum LabelPosition { Bottom }

    protected final Map<String, Object> attrs = new LinkedHashMap<>();
    private final List<Control> childs = new ArrayList<>();
    private String path;

    public String getId() {
        return (String) attrs.get("id");
    }

    public void setId(String id) {
        attrs.put("id", id);
    }

    public void setFlex(String flex) {
        attrs.put("flex", flex);
    }

    public String getName() {
        return (String) attrs.get("name");
    }

    public Object getValue() {
        return attrs.get("value");
    }

    protected List<Control> children() {
        return childs;
    }

    protected void add(Control child) {
        childs.add(child);
        if (path != null) {
            announce(childs.size() - 1);
        }
    }

    /** Puts the control on a view under the given path; announce shows its children as added. */
    public void attach(String path, boolean announce) {
        this.path = path;
        for (int i = 0; i < childs.size(); i++) {
            if (announce) {
                announce(i);
            } else {
                childs.get(i).attach(childPath(i), false);
            }
        }
    }

    private void announce(int i) {
        Control c = childs.get(i);
        StringBuilder sb = new StringBuilder("control ").append(path).append(" add ").append(c.getClass().getSimpleName());
        c.attrs.forEach((k, v) -> {
            if (v != null) {
                sb.append(' ').append(k).append('=').append(v);
            }
        });
        ExtWebContext.getCurrent().fact(sb.toString());
        c.attach(childPath(i), true);
    }

    private String childPath(int i) {
        String id = childs.get(i).getId();
        return id != null ? id : path + "[" + i + "]";
    }
}
