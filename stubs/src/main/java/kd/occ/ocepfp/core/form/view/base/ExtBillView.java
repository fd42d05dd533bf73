// Stand-in for the portal framework's bill view (kd.occ.ocepfp): registry controls, pop and spec views, row selection, and more.
package kd.occ.ocepfp.core.form.view.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.common.entity.ExtWebContext;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.RowSelectionStatus;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.common.entity.SimpleMap;
import kd.occ.ocepfp.core.form.control.Control;
import kd.occ.ocepfp.core.form.control.controls.Radio;
import kd.occ.ocepfp.core.form.control.controls.RadioGroup;
import kd.occ.ocepfp.core.form.plugin.AbstractExtFormPlugin;

/**
 * Builds a bill view whose controls are made on first request from the definition map, matched
 * without regard to case and cached under the lower-cased id. A definition names a class in the
 * controls package, and a RadioGroup may get one Radio per "radios" entry. Most other calls only
 * write a text line through fact. setRowSelection also stores the selected rows, closeView
 * requests closing, and showAuxptyView queues a pop-up open with parameters in key order.
 */
public class ExtBillView extends AbstractExtView {
    private static final String CONTROLS = "kd.occ.ocepfp.core.form.control.controls.";
    private final JSONObject controlDefs;
    private final Map<String, Control> controls = new HashMap<>();

    /** controlDefs: control id to type name, or to {"type": .., "radios": {value: name}}. */
    public ExtBillView(String viewId, String pageId, JSONObject controlDefs, MainEntityType type,
            SimpleMap<String, Object> customParams, Object pkValue) {
        super(viewId, pageId, customParams, pkValue, new BillFormData(type));
        this.controlDefs = controlDefs == null ? new JSONObject() : controlDefs;
    }

    public Control getControl(String id) {
        String key = id.toLowerCase();
        if (!controls.containsKey(key)) {
            controls.put(key, makeControl(id));
        }
        return controls.get(key);
    }

    private Control makeControl(String id) {
        Object def = null;
        for (String k : controlDefs.keySet()) {
            if (k.equalsIgnoreCase(id)) {
                def = controlDefs.get(k);
            }
        }
        if (def == null) {
            return null;
        }
        JSONObject spec = def instanceof JSONObject ? (JSONObject) def : new JSONObject();
        String type = def instanceof JSONObject ? spec.getString("type") : def.toString();
        Control c;
        try {
            c = (Control) Class.forName(CONTROLS + type).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("unknown control type " + type, e);
        }
        c.setId(id);
        JSONObject radios = spec.getJSONObject("radios");
        if (c instanceof RadioGroup && radios != null) {
            for (String value : radios.keySet()) {
                Radio r = new Radio();
                r.setId(value);
                r.setName(radios.getString(value));
                r.setValue(value);
                ((RadioGroup) c).addChild(r);
            }
        }
        c.attach(id, false);
        return c;
    }

    public void hide(String controlKey, boolean hide, int row) {
        fact("hide " + controlKey + "[" + row + "] " + hide);
    }

    public void disable(String controlKey, boolean disable) {
        fact("disable " + controlKey + " " + disable);
    }

    public void bindData(ExtDynamicObject dataObject) {
        fact("bind " + ExtWebContext.text(dataObject));
    }

    public void setRowSelection(String entryKey, List<RowSelectionStatus> rows) {
        List<SelectedRow> selected = new ArrayList<>();
        StringBuilder sb = new StringBuilder("selected ").append(entryKey);
        for (RowSelectionStatus s : rows) {
            if (s.isSelected()) {
                selected.add(selectedRow(entryKey, s.getRowIndex()));
                sb.append(' ').append(s.getRowIndex());
            }
        }
        setSelection(entryKey, selected);
        fact(sb.toString());
    }

    public void closeView() {
        fact("close");
        requestClose();
    }

    public void closePopPanel(String panelKey) {
        fact("closepop " + panelKey);
    }

    public AbstractExtFormPlugin getParentForm() {
        return parentForm();
    }

    public void showAuxptyView(String id, String viewId, Map<String, Object> params) {
        OpenParam p = new OpenParam();
        p.setViewId(viewId);
        p.setTarget(OpenParam.OpenTarget.Pop);
        if (params != null) {
            new TreeMap<>(params).forEach(p::addCustomParam);
        }
        queueOpen(p, getPlugin(), id);
    }

    public void startCountDown(String controlKey, long seconds) {
        fact("countdown " + controlKey + " " + seconds);
    }
}
