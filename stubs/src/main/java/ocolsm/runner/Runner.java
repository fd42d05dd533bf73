// The start: starts the database, runs visitor commands against the views of forms.json, prints the facts they show.
package ocolsm.runner;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.mvc.cache.PageCache;
import kd.occ.ocepfp.common.entity.ExtWebContext;
import kd.occ.ocepfp.common.entity.MainPortal;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.common.entity.SimpleMap;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.ClientEvent;
import kd.occ.ocepfp.core.form.event.CloseEvent;
import kd.occ.ocepfp.core.form.event.ConfirmPopDataEvent;
import kd.occ.ocepfp.core.form.event.CountTimeoutEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.GetEnableGroupEvent;
import kd.occ.ocepfp.core.form.event.InitViewEvent;
import kd.occ.ocepfp.core.form.event.LevelClickEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.LoadPopPanelDataEvent;
import kd.occ.ocepfp.core.form.event.PayBackEvent;
import kd.occ.ocepfp.core.form.event.SearchEvent;
import kd.occ.ocepfp.core.form.event.SelectAllEvent;
import kd.occ.ocepfp.core.form.event.SelectionEvent;
import kd.occ.ocepfp.core.form.event.filter.QueryFilter;
import kd.occ.ocepfp.core.form.plugin.AbstractExtFormPlugin;
import kd.occ.ocepfp.core.form.view.base.AbstractExtView;
import kd.occ.ocepfp.core.form.view.base.AbstractFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.service.portal.DefaultMallPortal;

/**
 * Drives form plug-ins from text commands read from standard input, skipping blank lines and "#"
 * comments; exec returns every line the shared context wrote, headed by "> command". Open views
 * form a stack whose top receives each command. open resolves the id in forms.json without regard
 * to case and through aliases, then builds a list or bill view with its plug-in and fires the load
 * events. guarded runs plug-in calls, reports an exception as an "error" line and drops the view's
 * pending refresh, close and opens; otherwise settle carries them out. Entry rows print only when
 * they differ from the view's last snapshot.
 */
public class Runner {
    private static final String PLUGINS = "kd.occ.ocolsm.formplugin.";
    private static final int PAGE_SIZE = 10;

    private final List<String> out = new ArrayList<>();
    private final ExtWebContext ctx = new ExtWebContext();
    private final JSONObject forms;
    private final Map<String, MainEntityType> types = new LinkedHashMap<>();
    private final Deque<Page> pages = new ArrayDeque<>();
    private int pageIds;
    private int depth;

    /** An open view with what the runner keeps for it. */
    private static final class Page {
        final AbstractExtView view;
        final String plugin;
        final boolean list;
        Map<String, String> search = new LinkedHashMap<>();
        int page = 1;
        Map<String, List<Map<String, String>>> rows = new LinkedHashMap<>();

        Page(AbstractExtView view, String plugin, boolean list) {
            this.view = view;
            this.plugin = plugin;
            this.list = list;
        }
    }

    private interface Step {
        void run() throws Throwable;
    }

    public Runner(List<String> sqlFiles) {
        DB.start(sqlFiles);
        PageCache.clearAll();
        ctx.setOut(out::add);
        ExtWebContext.setCurrent(ctx);
        try (InputStream in = Runner.class.getClassLoader().getResourceAsStream("forms.json")) {
            if (in == null) {
                throw new IllegalStateException("forms.json is not on the classpath");
            }
            forms = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        PrintStream ps = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Runner runner = new Runner(Arrays.asList(args));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String s = line.trim();
            if (!s.isEmpty() && !s.startsWith("#")) {
                runner.exec(s).forEach(ps::println);
            }
        }
    }

    /** Runs one command; returns every line it printed, the first being "> command". */
    public List<String> exec(String line) {
        out.clear();
        ExtWebContext.setCurrent(ctx);
        out.add("> " + line);
        try {
            run(line.trim().split("\\s+"));
        } catch (Throwable e) {
            error(e);
        }
        pages.descendingIterator().forEachRemaining(this::flushRows);
        return new ArrayList<>(out);
    }

    private void run(String[] t) throws Throwable {
        switch (t[0]) {
            case "store" -> store(arg(t, 1));
            case "login" -> ctx.login(Long.parseLong(arg(t, 1)));
            case "logout" -> ctx.logout();
            case "open" -> open(arg(t, 1), new LinkedHashMap<>(params(t, 2)), null, null, null);
            case "click" -> click(t);
            case "change" -> change(t);
            case "select" -> select(t);
            case "selectall" -> selectAll("on".equals(arg(t, 1)));
            case "search" -> search(params(t, 1));
            case "levelclick" -> event("onLevelClick", new LevelClickEvent(arg(t, 1), arg(t, 2)));
            case "loadpop" -> event("onLoadPopPanelData", new LoadPopPanelDataEvent(arg(t, 1)));
            case "confirm" -> confirm(arg(t, 1));
            case "payback" -> event("onPayBack", new PayBackEvent());
            case "timeout" -> event("onCountTimeout", new CountTimeoutEvent(arg(t, 1)));
            case "spec" -> event("afterUpdateFlexGroup", new GetEnableGroupEvent(), Long.parseLong(arg(t, 1)),
                    Long.parseLong(arg(t, 2)));
            case "close" -> {
                ctx.fact("close");
                close(current());
            }
            case "page" -> page(Integer.parseInt(arg(t, 1)));
            case "show" -> show(current());
            case "back" -> {
                pages.remove(current());
                if (!pages.isEmpty()) {
                    ctx.fact("view " + current().view.getViewId() + " " + current().plugin);
                }
            }
            default -> throw new IllegalArgumentException("unknown command " + t[0]);
        }
    }

    // ---- commands ----

    private void store(String number) throws ReflectiveOperationException {
        DefaultMallPortal portal = (DefaultMallPortal) Class.forName(PLUGINS + forms.getString("$portal"))
                .getDeclaredConstructor().newInstance();
        ctx.getForm().setParam("store", number);
        portal.afterRoleChecked(ctx, new MainPortal());
        ctx.fact("storeid = " + ctx.getLoginContext().get("olsm", "storeid"));
        ctx.fact("appid = " + portal.getExtAppId(ctx));
        ctx.fact("appsecret = " + portal.getExtAppSecret(ctx));
    }

    private void open(String viewId, Map<String, Object> params, Object pk, AbstractExtFormPlugin parent, String auxptyId) {
        if (depth >= 20) {
            throw new IllegalStateException("views keep opening views: stopped at " + viewId);
        }
        String id = resolve(viewId);
        if (id == null) {
            ctx.fact("noview " + viewId);
            return;
        }
        JSONObject def = forms.getJSONObject(id);
        boolean list = def.getBooleanValue("list");
        SimpleMap<String, Object> cp = new SimpleMap<>(params);
        String pageId = id + "-" + (++pageIds);
        AbstractExtView view = list ? new ExtListView(id, pageId, type(id, def), cp, pk)
                : new ExtBillView(id, pageId, def.getJSONObject("controls"), type(id, def), cp, pk);
        view.setParentForm(parent);
        view.setAuxptyId(auxptyId);
        String plugin = def.getString("plugin");
        ctx.getForm().setCustomParam(cp);
        try {
            AbstractExtFormPlugin p = (AbstractExtFormPlugin) Class.forName(PLUGINS + plugin).getDeclaredConstructor().newInstance();
            p.attach(view);
            view.setPlugin(p);
        } catch (Throwable e) {
            error(e);
            return;
        }
        Page page = new Page(view, plugin, list);
        pages.push(page);
        ctx.fact("view " + id + " " + plugin);
        depth++;
        try {
            load(page, true);
        } finally {
            depth--;
        }
    }

    private void click(String[] t) {
        Page p = current();
        String id = arg(t, 1);
        Map<String, String> kv = params(t, 2);
        String row = kv.remove("row");
        String pk = kv.remove("pk");
        SelectedRow sr = null;
        if (row != null) {
            int n = Integer.parseInt(row);
            sr = p.view.selectedRow(entryWithRow(p, n), n);
        }
        ClickEvent e = new ClickEvent(id, new SimpleMap<>(kv), sr, pk != null ? pk : sr == null ? null : sr.getPkValue(),
                p.view.getAuxptyId(), new QueryFilter(p.search));
        AbstractExtFormPlugin pl = p.view.getPlugin();
        DynamicObject[] data = {p.view.getFormData().getDataObject()};
        if (guarded(p, () -> {
            pl.fireEvent("beforeOperation", new SelectionEvent(id), data);
            pl.fireEvent("onClick", e);
        })) {
            settle(p);
        }
    }

    private void change(String[] t) {
        Page p = current();
        String field = arg(t, 1);
        String value = "\"\"".equals(arg(t, 2)) ? "" : t[2];
        String row = params(t, 3).get("row");
        int r = row == null ? -1 : Integer.parseInt(row);
        AbstractFormData data = p.view.getFormData();
        if (guarded(p, () -> {
            if (r >= 0) {
                data.updateValue(field, r, value);
            } else {
                data.updateValue(field, value);
            }
            p.view.getPlugin().fireEvent("onDataChange", new DataChangeEvent(field, r, value, p.view.getSelections()));
        })) {
            settle(p);
        }
    }

    private void select(String[] t) {
        Page p = current();
        String entry = arg(t, 1);
        List<SelectedRow> rows = new ArrayList<>();
        for (int i = 2; i < t.length; i++) {
            rows.add(p.view.selectedRow(entry, Integer.parseInt(t[i])));
        }
        p.view.setSelection(entry, rows);
        SelectAllEvent e = new SelectAllEvent(entry, rows.isEmpty() ? null : rows.get(rows.size() - 1), p.view.getSelections());
        event("onRowSelected", e);
    }

    private void selectAll(boolean on) {
        Page p = current();
        if (guarded(p, () -> {
            p.view.getFormData().updateValue("allselect", on);
            p.view.clearSelections();
            for (Map.Entry<String, Object> e : p.view.getFormData().getDataObject().getValues().entrySet()) {
                if (on && e.getValue() instanceof DynamicObjectCollection) {
                    List<SelectedRow> rows = new ArrayList<>();
                    for (int i = 0; i < ((DynamicObjectCollection) e.getValue()).size(); i++) {
                        rows.add(p.view.selectedRow(e.getKey(), i));
                    }
                    p.view.setSelection(e.getKey(), rows);
                }
            }
            p.view.getPlugin().fireEvent("onRowSelectedAll", new SelectAllEvent("allselect", null, p.view.getSelections()));
        })) {
            settle(p);
        }
    }

    private void search(Map<String, String> params) {
        Page p = current();
        p.search = new LinkedHashMap<>(params);
        String id = params.isEmpty() ? null : params.keySet().iterator().next();
        if (guarded(p, () -> {
            if (p.list) {
                listLoad(p, 1, id);
            } else {
                p.view.getPlugin().fireEvent("onSearch", new SearchEvent(p.view.getCustomParams(), PAGE_SIZE,
                        orderBy(p.search), new QueryFilter(p.search), new LinkedHashMap<>(p.search)));
            }
        })) {
            settle(p);
        }
    }

    private void confirm(String panel) {
        Page p = current();
        ConfirmPopDataEvent e = new ConfirmPopDataEvent(panel);
        if (guarded(p, () -> p.view.getPlugin().fireEvent("onConfirmPopData", e))) {
            if (!e.isPreventDefault()) {
                ctx.fact("closepop " + panel);
            }
            settle(p);
        }
    }

    /** List views: load page n. Bill views: their data-load event for page n. */
    private void page(int n) {
        Page p = current();
        if (guarded(p, () -> {
            if (p.list) {
                listLoad(p, n, null);
            } else {
                p.view.getPlugin().fireEvent("onDataLoad", new LoadDataEvent(p.view.getCustomParams(), n, PAGE_SIZE,
                        orderBy(p.search), new QueryFilter(p.search)));
            }
        })) {
            settle(p);
        }
    }

    private void event(String hook, Object... args) {
        Page p = current();
        if (guarded(p, () -> p.view.getPlugin().fireEvent(hook, args))) {
            settle(p);
        }
    }

    private void show(Page p) {
        ctx.fact("view " + p.view.getViewId() + " " + p.plugin);
        p.view.getFormData().getDataObject().getValues().forEach((k, v) -> {
            if (!(v instanceof DynamicObjectCollection)) {
                ctx.fact("value " + k + " = " + ExtWebContext.text(v));
            }
        });
        snapshot(p).forEach((entry, rows) -> {
            for (int i = 0; i < rows.size(); i++) {
                ctx.fact(rowLine(entry, i, rows.get(i)));
            }
        });
    }

    // ---- the view life cycle ----

    private void load(Page p, boolean first) {
        AbstractExtFormPlugin pl = p.view.getPlugin();
        SimpleMap<String, Object> cp = p.view.getCustomParams();
        if (guarded(p, () -> {
            if (p.list) {
                listLoad(p, p.page, null);
                return;
            }
            if (first) {
                pl.fireEvent("initView", new InitViewEvent(cp));
                Object title = pl.fireEvent("initPageTitle", new InitViewEvent(cp));
                if (title != null) {
                    ctx.fact("title " + title);
                }
            }
            LoadDataEvent e = new LoadDataEvent(cp, 1, PAGE_SIZE, orderBy(p.search), new QueryFilter(p.search));
            pl.fireEvent("onDataLoad", e);
            pl.fireEvent("afterDataLoad", e);
            pl.fireEvent("afterBindData", e);
        })) {
            settle(p);
        }
    }

    /** Loads page n of a list view and prints its rows: "rows ENTRY = COUNT", then each row. */
    private void listLoad(Page p, int n, String eventId) {
        AbstractExtFormPlugin pl = p.view.getPlugin();
        QueryFilter qf = new QueryFilter(p.search);
        Object built = pl.fireEvent("buildQueryFilter", qf, new ClientEvent(eventId, null));
        if (built instanceof QueryFilter) {
            qf = (QueryFilter) built;
        }
        Object ds = pl.fireEvent("onDataLoad", new LoadDataEvent(p.view.getCustomParams(), n, PAGE_SIZE, orderBy(p.search), qf));
        p.page = n;
        DynamicObjectCollection rows = ds instanceof ListDataSet ? ((ListDataSet<?>) ds).getRows() : null;
        String entry = rows == null || rows.isEmpty() || rows.get(0).getDataEntityType() == null ? "goodslist"
                : rows.get(0).getDataEntityType().getName();
        p.view.getFormData().replaceEntry(entry, rows);
        Map<String, List<Map<String, String>>> now = snapshot(p);
        List<Map<String, String>> shown = now.getOrDefault(entry, new ArrayList<>());
        ctx.fact("rows " + entry + " = " + shown.size());
        for (int i = 0; i < shown.size(); i++) {
            ctx.fact(rowLine(entry, i, shown.get(i)));
        }
        p.rows = now;
    }

    /** Does what the view asked for during the event: reload, close, open. */
    private void settle(Page p) {
        if (p.view.takeRefresh()) {
            p.view.getFormData().reset();
            p.view.clearSelections();
            p.rows.clear();
            load(p, false);
        }
        if (p.view.takeClose()) {
            close(p);
        }
        for (AbstractExtView.PendingOpen o : p.view.takeOpens()) {
            open(o.param().getViewId(), o.param().getCustomParams(), o.param().getPkValue(), o.parent(), o.auxptyId());
        }
    }

    private void close(Page p) {
        guarded(p, () -> p.view.getPlugin().fireEvent("afterClose", new CloseEvent()));
        boolean wasCurrent = pages.peek() == p;
        pages.remove(p);
        if (wasCurrent && !pages.isEmpty()) {
            ctx.fact("view " + current().view.getViewId() + " " + current().plugin);
        }
        for (AbstractExtView.PendingOpen o : p.view.takeOpens()) {
            open(o.param().getViewId(), o.param().getCustomParams(), o.param().getPkValue(), o.parent(), o.auxptyId());
        }
    }

    /** Runs plug-in code for a view; an exception is printed, and what the view asked for is dropped. */
    private boolean guarded(Page p, Step step) {
        ctx.getForm().setCustomParam(p.view.getCustomParams());
        try {
            step.run();
            return true;
        } catch (Throwable e) {
            error(e);
            p.view.takeOpens();
            p.view.takeClose();
            p.view.takeRefresh();
            return false;
        } finally {
            flushRows(p);
        }
    }

    private void error(Throwable e) {
        Throwable c = e;
        while ((c instanceof InvocationTargetException || c instanceof ExceptionInInitializerError
                || c instanceof UndeclaredThrowableException) && c.getCause() != null) {
            c = c.getCause();
        }
        ctx.fact("error " + c.getClass().getSimpleName() + ": " + c.getMessage());
        StackTraceElement at = c.getStackTrace().length > 0 ? c.getStackTrace()[0] : null;
        for (StackTraceElement s : c.getStackTrace()) {
            if (s.getClassName().startsWith("kd.occ.ocolsm.")) {
                at = s;
                break;
            }
        }
        System.err.println("error " + c + (at == null ? "" : " at " + at));
    }

    // ---- rows ----

    /** Prints the entry rows that changed since last time: "row ENTRY[N] k=v ...", and "rows ENTRY = N" when fewer. */
    private void flushRows(Page p) {
        Map<String, List<Map<String, String>>> now = snapshot(p);
        now.forEach((entry, rows) -> {
            List<Map<String, String>> old = p.rows.getOrDefault(entry, new ArrayList<>());
            for (int i = 0; i < rows.size(); i++) {
                if (i >= old.size() || !old.get(i).equals(rows.get(i))) {
                    ctx.fact(rowLine(entry, i, rows.get(i)));
                }
            }
            if (rows.size() < old.size()) {
                ctx.fact("rows " + entry + " = " + rows.size());
            }
        });
        p.rows = now;
    }

    private static Map<String, List<Map<String, String>>> snapshot(Page p) {
        Map<String, List<Map<String, String>>> map = new LinkedHashMap<>();
        p.view.getFormData().getDataObject().getValues().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                List<Map<String, String>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    Map<String, String> cells = new LinkedHashMap<>();
                    row.getValues().forEach((f, x) -> cells.put(f, ExtWebContext.text(x)));
                    rows.add(cells);
                }
                map.put(k, rows);
            }
        });
        return map;
    }

    private static String rowLine(String entry, int i, Map<String, String> cells) {
        StringBuilder sb = new StringBuilder("row ").append(entry).append('[').append(i).append(']');
        cells.forEach((k, v) -> sb.append(' ').append(k).append('=').append(v));
        return sb.toString();
    }

    // ---- helpers ----

    private Page current() {
        if (pages.isEmpty()) {
            throw new IllegalStateException("no view is open");
        }
        return pages.peek();
    }

    /** The registry id for a view id, without regard to case and following "alias"; null when unknown. */
    private String resolve(String viewId) {
        for (String k : forms.keySet()) {
            if (!k.startsWith("$") && k.equalsIgnoreCase(viewId)) {
                String alias = forms.getJSONObject(k).getString("alias");
                return alias == null ? k : resolve(alias);
            }
        }
        return null;
    }

    /** The form's data type, named after the view id, with the registry's fields and entries. */
    private MainEntityType type(String id, JSONObject def) {
        return types.computeIfAbsent(id, k -> {
            MainEntityType t = new MainEntityType(k);
            EntityMetadataCache.fill(t, def);
            EntityMetadataCache.register(t);
            return t;
        });
    }

    /** The first entry (shown ones first) that has row n. */
    private static String entryWithRow(Page p, int n) {
        String any = null;
        for (Map.Entry<String, Object> e : p.view.getFormData().getDataObject().getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection && ((DynamicObjectCollection) e.getValue()).size() > n) {
                if (!p.view.isHidden(e.getKey())) {
                    return e.getKey();
                }
                any = any == null ? e.getKey() : any;
            }
        }
        return any;
    }

    /** Search values f (field) and m (asc or desc) give the list's order. */
    private static List<Map> orderBy(Map<String, String> search) {
        if (!search.containsKey("f")) {
            return null;
        }
        Map<String, String> o = new LinkedHashMap<>();
        o.put("f", search.get("f"));
        o.put("m", search.getOrDefault("m", "asc"));
        List<Map> list = new ArrayList<>();
        list.add(o);
        return list;
    }

    private static String arg(String[] t, int i) {
        if (i >= t.length) {
            throw new IllegalArgumentException(t[0] + ": argument " + i + " is missing");
        }
        return t[i];
    }

    private static Map<String, String> params(String[] t, int from) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = from; i < t.length; i++) {
            int eq = t[i].indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("expected key=value, got " + t[i]);
            }
            map.put(t[i].substring(0, eq), t[i].substring(eq + 1));
        }
        return map;
    }
}
