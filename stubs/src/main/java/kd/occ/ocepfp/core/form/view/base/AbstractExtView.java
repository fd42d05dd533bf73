// Stand-in for the portal framework's view (kd.occ.ocepfp): what bill and list views share; shows facts, queues open/close/reload.
package kd.occ.ocepfp.core.form.view.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DataConvert;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.cache.PageCache;
import kd.occ.ocepfp.common.entity.ExtWebContext;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.common.entity.SimpleMap;
import kd.occ.ocepfp.core.form.plugin.AbstractExtFormPlugin;

public abstract class AbstractExtView {
    /** A view to open once the event returns; parent is the opener of a pop view. */
    public record PendingOpen(OpenParam param, AbstractExtFormPlugin parent, String auxptyId) {
    }

    private final String viewId;
    private final String pageId;
    private final SimpleMap<String, Object> customParams;
    private final Object pkValue;
    protected final AbstractFormData data;
    private AbstractExtFormPlugin plugin;
    private AbstractExtFormPlugin parentForm;
    private String auxptyId;
    private List<PendingOpen> opens = new ArrayList<>();
    private boolean closing;
    private boolean reloading;
    private final Map<String, List<SelectedRow>> selections = new LinkedHashMap<>();
    private final Map<String, Boolean> hidden = new HashMap<>();

    protected AbstractExtView(String viewId, String pageId, SimpleMap<String, Object> customParams, Object pkValue,
            AbstractFormData data) {
        this.viewId = viewId;
        this.pageId = pageId;
        this.customParams = customParams;
        this.pkValue = pkValue;
        this.data = data;
    }

    protected void fact(String line) {
        ExtWebContext.getCurrent().fact(line);
    }

    public ExtWebContext getExtCtx() {
        return ExtWebContext.getCurrent();
    }

    public void showMessage(String message) {
        fact("message " + message);
    }

    public void showView(OpenParam param) {
        queueOpen(param, param.getTarget() == OpenParam.OpenTarget.Pop ? plugin : null, null);
    }

    protected void queueOpen(OpenParam param, AbstractExtFormPlugin parent, String auxptyId) {
        StringBuilder sb = new StringBuilder("open ").append(param.getViewId()).append(' ')
                .append(param.getTarget() == null ? "-" : param.getTarget().name());
        if (param.getPkValue() != null) {
            sb.append(" pk=").append(ExtWebContext.text(param.getPkValue()));
        }
        param.getCustomParams().forEach((k, v) -> sb.append(' ').append(k).append('=').append(ExtWebContext.text(v)));
        fact(sb.toString());
        opens.add(new PendingOpen(param, parent, auxptyId));
    }

    public void hide(String controlKey, boolean hide) {
        hidden.put(controlKey.toLowerCase(), hide);
        fact("hide " + controlKey + " " + hide);
    }

    public void hideGroupFooter(String groupValue, String controlKey, boolean hide) {
        fact("hidefooter " + groupValue + " " + controlKey + " " + hide);
    }

    public void updateControlName(String controlKey, String name) {
        fact("name " + controlKey + " = " + name);
    }

    public void refresh() {
        fact("refresh");
        reloading = true;
    }

    public String getPageId() {
        return pageId;
    }

    public PageCache getPageCache() {
        return new PageCache(pageId);
    }

    public void wxPay(Map<String, String> payData, boolean isMini) {
        fact("wxpay " + ExtWebContext.text(new TreeMap<>(payData)));
    }

    // ---- host side: read and driven by the runner ----

    public String getViewId() {
        return viewId;
    }

    public SimpleMap<String, Object> getCustomParams() {
        return customParams;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public AbstractFormData getFormData() {
        return data;
    }

    public AbstractExtFormPlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(AbstractExtFormPlugin plugin) {
        this.plugin = plugin;
    }

    protected AbstractExtFormPlugin parentForm() {
        return parentForm;
    }

    public void setParentForm(AbstractExtFormPlugin parentForm) {
        this.parentForm = parentForm;
    }

    public String getAuxptyId() {
        return auxptyId;
    }

    public void setAuxptyId(String auxptyId) {
        this.auxptyId = auxptyId;
    }

    protected void requestClose() {
        closing = true;
    }

    public List<PendingOpen> takeOpens() {
        List<PendingOpen> list = opens;
        opens = new ArrayList<>();
        return list;
    }

    public boolean takeClose() {
        boolean b = closing;
        closing = false;
        return b;
    }

    public boolean takeRefresh() {
        boolean b = reloading;
        reloading = false;
        return b;
    }

    public boolean isHidden(String controlKey) {
        return Boolean.TRUE.equals(hidden.get(controlKey.toLowerCase()));
    }

    /** Row `row` of the entry as a grid selection: its key is the row's "id" as text. */
    public SelectedRow selectedRow(String entryKey, int row) {
        DynamicObject r = entryKey == null ? null : data.getEntryRowData(entryKey, row);
        return new SelectedRow(row, r == null ? null : DataConvert.toStr(r.get("id")));
    }

    public Map<String, List<SelectedRow>> getSelections() {
        return selections;
    }

    public void setSelection(String entryKey, List<SelectedRow> rows) {
        selections.put(entryKey.toLowerCase(), new ArrayList<>(rows));
    }

    public void clearSelections() {
        selections.clear();
    }
}
