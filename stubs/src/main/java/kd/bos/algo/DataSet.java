// Stand-in for the host platform's data set (kd.bos): rows of a raw SQL query held in memory, with the
// grouping, ordering and filtering the callers use. Filter expressions: "col op number" joined by "and".
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DataConvert;

public class DataSet implements AutoCloseable {
    private static final Pattern CONDITION = Pattern.compile("\\s*(\\w+)\\s*(>=|<=|!=|<>|=|>|<)\\s*(\\S+)\\s*");
    private final List<Map<String, Object>> rows;
    private int next;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return new Row(rows.get(next++));
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows));
    }

    /** Distinct values of the given columns; finish() gives the grouped data set. */
    public GroupbyDataSet groupBy(String[] cols) {
        Set<Map<String, Object>> groups = new LinkedHashSet<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> g = new LinkedHashMap<>();
            for (String c : cols) {
                g.put(c.toLowerCase(), row.get(c.toLowerCase()));
            }
            groups.add(g);
        }
        return new GroupbyDataSet(new DataSet(new ArrayList<>(groups)));
    }

    public DataSet orderBy(String[] exprs) {
        Comparator<Map<String, Object>> cmp = null;
        for (String e : exprs) {
            String[] p = e.trim().split("\\s+");
            String col = p[0].toLowerCase();
            Comparator<Map<String, Object>> c = Comparator.comparing(r -> DataConvert.toDecimal(r.get(col)),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        List<Map<String, Object>> sorted = new ArrayList<>(rows);
        if (cmp != null) {
            sorted.sort(cmp);
        }
        return new DataSet(sorted);
    }

    public DataSet where(String expr) {
        return filter(expr);
    }

    /**
     * Each condition must be a column, an operator and a value, compared as numbers and joined
     * only by and; anything else throws, and a null or non-numeric value drops the row. The
     * platform's filter also takes text comparisons and or.
     */
    public DataSet filter(String expr) {
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (matches(row, expr)) {
                kept.add(row);
            }
        }
        return new DataSet(kept);
    }

    private static boolean matches(Map<String, Object> row, String expr) {
        for (String cond : expr.split("(?i)\\s+and\\s+")) {
            Matcher m = CONDITION.matcher(cond);
            if (!m.matches()) {
                throw new IllegalArgumentException("unsupported filter: " + cond);
            }
            String op = m.group(2);
            BigDecimal left = DataConvert.toDecimal(row.get(m.group(1).toLowerCase()));
            BigDecimal right = DataConvert.toDecimal(m.group(3));
            if (left == null || right == null) {
                return false;
            }
            int c = left.compareTo(right);
            boolean ok;
            switch (op) {
                case ">=": ok = c >= 0; break;
                case "<=": ok = c <= 0; break;
                case ">": ok = c > 0; break;
                case "<": ok = c < 0; break;
                case "!=": case "<>": ok = c != 0; break;
                default: ok = c == 0;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void close() {
        rows.clear();
    }
}
