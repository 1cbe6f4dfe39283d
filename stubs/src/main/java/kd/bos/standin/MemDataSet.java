// Stand-in for the kd.bos host: the in-memory DataSet, an internal of the kd.bos host stand-in.
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.standin.expr.Expr;

/**
 * Rows held in a list with a cursor. Only reading rows moves the cursor; every operation reads the
 * rows after the cursor and builds a new set. Values are Long, Integer, BigDecimal, Date, String,
 * Boolean or null; they carry their own kind.
 */
public class MemDataSet implements DataSet {
    private final Fields fields;
    private final List<Object[]> rows;
    private int pos;

    public MemDataSet(String[] fieldNames, List<Object[]> rows) {
        this.fields = new Fields(fieldNames);
        this.rows = rows;
        for (Object[] r : rows)
            if (r.length != fieldNames.length)
                throw new IllegalArgumentException("row of " + r.length + " values for fields " + Arrays.toString(fieldNames));
    }

    private static MemDataSet of(List<String> names, List<Object[]> rows) {
        return new MemDataSet(names.toArray(new String[0]), rows);
    }

    /** The field names, in order. */
    public String[] fieldNames() {
        return fields.names.clone();
    }

    private List<Object[]> rest() {
        return rows.subList(pos, rows.size());
    }

    // ------------------------------------------------------------ reading

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) throw new NoSuchElementException();
        return new MemRow(fields, rows.get(pos++));
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(fields.names, new ArrayList<>(rest()));
    }

    @Override
    public void print(boolean withMeta) {
        if (withMeta) System.err.println(Arrays.toString(fields.names));
        for (Object[] r : rest()) System.err.println(Arrays.toString(r));
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    // ------------------------------------------------------------ row-wise operations

    @Override
    public DataSet select(String... items) {
        List<Expr> exprs = new ArrayList<>();
        for (String item : items) exprs.addAll(Expr.parseList(item));
        List<String> names = new ArrayList<>();
        for (Expr e : exprs) names.add(e.alias());
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] v = new Object[exprs.size()];
            for (int i = 0; i < v.length; i++) v[i] = exprs.get(i).eval(fields.resolver(r));
            out.add(v);
        }
        return of(names, out);
    }

    @Override
    public DataSet filter(String expr) {
        Expr e = Expr.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) if (Expr.truthy(e.eval(fields.resolver(r)))) out.add(r);
        return new MemDataSet(fields.names, out);
    }

    @Override
    public DataSet where(String expr) {
        return filter(expr);
    }

    @Override
    public DataSet addField(String expr, String name) {
        Expr e = Expr.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] v = Arrays.copyOf(r, r.length + 1);
            v[r.length] = e.eval(fields.resolver(r));
            out.add(v);
        }
        List<String> names = new ArrayList<>(Arrays.asList(fields.names));
        names.add(name);
        return of(names, out);
    }

    @Override
    public DataSet addNullField(String... names) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) out.add(Arrays.copyOf(r, r.length + names.length));
        List<String> all = new ArrayList<>(Arrays.asList(fields.names));
        all.addAll(Arrays.asList(names));
        return of(all, out);
    }

    @Override
    public DataSet union(DataSet other) {
        MemDataSet o = (MemDataSet) other;
        if (o.fields.names.length != fields.names.length)
            throw new IllegalArgumentException("union of " + Arrays.toString(fields.names) + " and " + Arrays.toString(o.fields.names));
        List<Object[]> out = new ArrayList<>(rest());
        out.addAll(o.rest());
        return new MemDataSet(fields.names, out);
    }

    @Override
    public DataSet orderBy(String[] specs) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String spec : specs) {
            String[] w = spec.trim().split("\\s+");
            int col = fields.col(w[0]);
            boolean desc = false, collate = false;
            for (int i = 1; i < w.length; i++) {
                if (w[i].equalsIgnoreCase("desc")) desc = true;
                else if (w[i].equalsIgnoreCase("collate")) collate = true;
            }
            Collator zh = Collator.getInstance(Locale.CHINA);
            final boolean byCollator = collate;
            Comparator<Object[]> one = (a, b) -> {
                Object x = a[col], y = b[col];
                if (byCollator && x instanceof String && y instanceof String) return zh.compare(x, y);
                return Expr.compare(x, y);
            };
            cmp = cmp.thenComparing(desc ? one.reversed() : one);
        }
        List<Object[]> out = new ArrayList<>(rest());
        Collections.sort(out, cmp);
        return new MemDataSet(fields.names, out);
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : rest()) seen.putIfAbsent(key(r, null), r);
        return new MemDataSet(fields.names, new ArrayList<>(seen.values()));
    }

    /** Hashable form of the chosen values (all when cols is null): 5, 5L and 5.00 are one key. */
    private static List<Object> key(Object[] r, int[] cols) {
        List<Object> k = new ArrayList<>();
        int n = cols == null ? r.length : cols.length;
        for (int i = 0; i < n; i++) {
            Object v = r[cols == null ? i : cols[i]];
            if (v instanceof Number) k.add("n" + Expr.toNumber(v).stripTrailingZeros().toPlainString());
            else if (v instanceof Date) k.add("d" + ((Date) v).getTime());
            else k.add(v == null ? null : "s" + v);
        }
        return k;
    }

    // ------------------------------------------------------------ grouping

    @Override
    public GroupbyDataSet groupBy(String... keys) {
        return new Grouping(keys == null ? new String[0] : keys);
    }

    private final class Grouping implements GroupbyDataSet {
        final String[] keys;
        final List<Object[]> aggs = new ArrayList<>(); // {kind, field, output name, function}

        Grouping(String[] keys) {
            this.keys = keys;
        }

        private GroupbyDataSet add(String kind, String field, String alias, CustomAggFunction<?> f) {
            aggs.add(new Object[]{kind, field, alias, f});
            return this;
        }

        public GroupbyDataSet sum(String field) {
            return add("sum", field, field, null);
        }

        public GroupbyDataSet sum(String field, String alias) {
            return add("sum", field, alias, null);
        }

        public GroupbyDataSet max(String field) {
            return add("max", field, field, null);
        }

        public GroupbyDataSet avg(String field) {
            return add("avg", field, field, null);
        }

        public GroupbyDataSet agg(CustomAggFunction<?> function, String field, String alias) {
            return add("agg", field, alias, function);
        }

        public DataSet finish() {
            int[] keyCols = new int[keys.length];
            for (int i = 0; i < keys.length; i++) keyCols[i] = fields.col(keys[i]);
            int[] aggCols = new int[aggs.size()];
            for (int i = 0; i < aggCols.length; i++) aggCols[i] = fields.col((String) aggs.get(i)[1]);
            Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
            for (Object[] r : rest()) groups.computeIfAbsent(key(r, keyCols), k -> new ArrayList<>()).add(r);
            List<Object[]> out = new ArrayList<>();
            for (List<Object[]> g : groups.values()) {
                Object[] v = new Object[keys.length + aggs.size()];
                for (int i = 0; i < keys.length; i++) v[i] = g.get(0)[keyCols[i]];
                for (int i = 0; i < aggCols.length; i++) {
                    List<Object> values = new ArrayList<>();
                    for (Object[] r : g) if (r[aggCols[i]] != null) values.add(r[aggCols[i]]);
                    v[keys.length + i] = aggregate(aggs.get(i), values);
                }
                out.add(v);
            }
            List<String> names = new ArrayList<>(Arrays.asList(keys));
            for (Object[] a : aggs) names.add((String) a[2]);
            return of(names, out);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private Object aggregate(Object[] agg, List<Object> values) {
            String kind = (String) agg[0];
            if (kind.equals("agg")) {
                CustomAggFunction f = (CustomAggFunction) agg[3];
                Object acc = f.newAggValue();
                for (Object x : values) acc = f.addValue(acc, x);
                return f.getResult(acc);
            }
            if (kind.equals("max")) {
                Object best = null;
                for (Object x : values) if (best == null || Expr.compare(x, best) > 0) best = x;
                return best;
            }
            BigDecimal total = null;
            boolean integral = true;
            int n = 0;
            for (Object x : values) {
                BigDecimal d = Expr.toNumber(x);
                if (d == null) continue;
                integral &= x instanceof Long || x instanceof Integer;
                total = total == null ? d : total.add(d);
                n++;
            }
            if (total == null) return null;
            if (kind.equals("avg")) return Expr.divide(total, BigDecimal.valueOf(n));
            return integral ? (Object) total.longValueExact() : total;
        }
    }

    // ------------------------------------------------------------ joining

    @Override
    public JoinDataSet join(DataSet other) {
        return new Join("inner", (MemDataSet) other);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return new Join("left", (MemDataSet) other);
    }

    @Override
    public JoinDataSet fullJoin(DataSet other) {
        return new Join("full", (MemDataSet) other);
    }

    private final class Join implements JoinDataSet {
        final String kind;
        final MemDataSet right;
        final List<String[]> on = new ArrayList<>();
        List<Expr> both, leftItems, rightItems;

        Join(String kind, MemDataSet right) {
            this.kind = kind;
            this.right = right;
        }

        public JoinDataSet on(String leftField, String rightField) {
            on.add(new String[]{leftField, rightField});
            return this;
        }

        public JoinDataSet select(String... items) {
            both = parse(items);
            return this;
        }

        public JoinDataSet select(String[] leftItems, String[] rightItems) {
            this.leftItems = parse(leftItems);
            this.rightItems = parse(rightItems);
            return this;
        }

        private List<Expr> parse(String[] items) {
            List<Expr> out = new ArrayList<>();
            for (String item : items) out.addAll(Expr.parseList(item));
            return out;
        }

        public DataSet finish() {
            Fields lf = fields, rf = right.fields;
            int[] lk = new int[on.size()], rk = new int[on.size()];
            for (int i = 0; i < lk.length; i++) {
                lk[i] = lf.col(on.get(i)[0]);
                rk[i] = rf.col(on.get(i)[1]);
            }
            List<Object[]> rrows = right.rest();
            Map<List<Object>, List<Integer>> index = new HashMap<>();
            for (int j = 0; j < rrows.size(); j++) {
                List<Object> k = key(rrows.get(j), rk);
                if (!k.contains(null)) index.computeIfAbsent(k, x -> new ArrayList<>()).add(j);
            }
            List<Object[][]> pairs = new ArrayList<>();
            Set<Integer> matched = new LinkedHashSet<>();
            for (Object[] l : rest()) {
                List<Object> k = key(l, lk);
                List<Integer> hits = k.contains(null) ? null : index.get(k);
                if (hits == null) {
                    if (!kind.equals("inner")) pairs.add(new Object[][]{l, null});
                    continue;
                }
                for (int j : hits) {
                    pairs.add(new Object[][]{l, rrows.get(j)});
                    matched.add(j);
                }
            }
            if (kind.equals("full"))
                for (int j = 0; j < rrows.size(); j++) if (!matched.contains(j)) pairs.add(new Object[][]{null, rrows.get(j)});

            List<String> names = new ArrayList<>();
            List<Expr> items = new ArrayList<>();
            List<Boolean> fromLeft = new ArrayList<>();
            if (both != null) {
                for (Expr e : both) add(names, items, fromLeft, e, null);
            } else if (leftItems != null) {
                for (Expr e : leftItems) add(names, items, fromLeft, e, true);
                for (Expr e : rightItems) add(names, items, fromLeft, e, false);
            } else {
                for (String n : lf.names) add(names, items, fromLeft, Expr.parse(n), true);
                for (String n : rf.names) add(names, items, fromLeft, Expr.parse(n), false);
            }
            List<Object[]> out = new ArrayList<>();
            for (Object[][] p : pairs) {
                Object[] v = new Object[items.size()];
                for (int i = 0; i < v.length; i++) {
                    Boolean side = fromLeft.get(i);
                    Function<String, Object> r = side == null
                            ? name -> lf.has(name) ? lf.value(p[0], name) : rf.value(p[1], name)
                            : side ? lf.resolver(p[0]) : rf.resolver(p[1]);
                    v[i] = items.get(i).eval(r);
                }
                out.add(v);
            }
            return of(names, out);
        }

        private void add(List<String> names, List<Expr> items, List<Boolean> fromLeft, Expr e, Boolean side) {
            names.add(e.alias());
            items.add(e);
            fromLeft.add(side);
        }
    }

    // ------------------------------------------------------------ fields and rows

    /** Field names and their positions; names match without regard to case, the first one wins. */
    private static final class Fields {
        final String[] names;
        final Map<String, Integer> index = new HashMap<>();

        Fields(String[] names) {
            this.names = names.clone();
            for (int i = 0; i < names.length; i++) index.putIfAbsent(names[i].toLowerCase(Locale.ROOT), i);
        }

        boolean has(String name) {
            return index.containsKey(name.trim().toLowerCase(Locale.ROOT));
        }

        int col(String name) {
            Integer i = index.get(name.trim().toLowerCase(Locale.ROOT));
            if (i == null) throw new IllegalArgumentException("no field '" + name + "' in " + Arrays.toString(names));
            return i;
        }

        /** The named value of row, null for a missing (outer-join) row. */
        Object value(Object[] row, String name) {
            int i = col(name);
            return row == null ? null : row[i];
        }

        Function<String, Object> resolver(Object[] row) {
            return name -> value(row, name);
        }
    }

    private static final class MemRow implements Row {
        final Fields fields;
        final Object[] values;

        MemRow(Fields fields, Object[] values) {
            this.fields = fields;
            this.values = values;
        }

        public Object get(String field) {
            return values[fields.col(field)];
        }

        public String getString(String field) {
            return Expr.toText(get(field));
        }

        public Long getLong(String field) {
            Object v = get(field);
            return v instanceof Long ? (Long) v : v == null ? null : toLong(v);
        }

        private static Long toLong(Object v) {
            BigDecimal d = Expr.toNumber(v);
            return d == null ? null : d.longValue();
        }

        public Integer getInteger(String field) {
            Long l = toLong(get(field));
            return l == null ? null : l.intValue();
        }

        public BigDecimal getBigDecimal(String field) {
            return Expr.toNumber(get(field));
        }

        public Date getDate(String field) {
            return Expr.toDate(get(field));
        }

        public Double getDouble(String field) {
            BigDecimal d = Expr.toNumber(get(field));
            return d == null ? null : d.doubleValue();
        }
    }
}
