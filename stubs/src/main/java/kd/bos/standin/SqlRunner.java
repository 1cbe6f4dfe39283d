// Stand-in for the kd.bos host: runs the given SQL statements against the store. Tables map to
// entities through the metadata key "table"; columns: fid = id, forgid = org, fk_<field> = field,
// f<field> = field, or the field name itself. Statements: truncate table, delete/update with an
// optional WHERE, insert ... values, and select [where] [group by] [order by].
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.standin.expr.Expr;

public final class SqlRunner {
	private static final Pattern TRUNCATE = Pattern.compile("(?is)^truncate\\s+table\\s+(\\w+)$");
	private static final Pattern DELETE = Pattern.compile("(?is)^delete\\s+from\\s+(\\w+)(?:\\s+where\\s+(.*))?$");
	private static final Pattern UPDATE = Pattern.compile("(?is)^update\\s+(\\w+)\\s+set\\s+(.*?)(?:\\s+where\\s+(.*))?$");
	private static final Pattern INSERT = Pattern.compile("(?is)^insert\\s+into\\s+(\\w+)\\s*\\((.*?)\\)\\s*values\\s*\\((.*)\\)$");
	private static final Pattern SELECT = Pattern.compile(
			"(?is)^select\\s+(.*?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.*?))?(?:\\s+group\\s+by\\s+(.*?))?(?:\\s+order\\s+by\\s+(.*?))?$");
	private static final Pattern AGG = Pattern.compile("(?is)^(sum|count|max|min|avg)\\s*\\((.*)\\)$");

	private SqlRunner() {
	}

	/** Runs truncate / delete / update / insert; returns the number of records written or removed. */
	public static int execute(String sql, Object[] params) {
		String s = clean(sql, params);
		Matcher m;
		if ((m = TRUNCATE.matcher(s)).matches()) {
			String entity = entity(m.group(1));
			return Store.get().delete(entity, Query.ids(entity, null, null, 0));
		}
		if ((m = DELETE.matcher(s)).matches()) {
			String entity = entity(m.group(1));
			List<Long> ids = new ArrayList<>();
			for (Map<String, Object> rec : where(entity, m.group(2))) {
				ids.add((Long) rec.get("id"));
			}
			return Store.get().delete(entity, ids);
		}
		if ((m = UPDATE.matcher(s)).matches()) {
			String entity = entity(m.group(1));
			MainEntityType t = Meta.type(entity);
			List<String> sets = Query.splitTop(m.group(2));
			List<Map<String, Object>> hits = where(entity, m.group(3));
			for (Map<String, Object> rec : hits) {
				Map<String, Object> copy = new LinkedHashMap<>(rec);
				for (String set : sets) {
					int eq = set.indexOf('=');
					String field = field(t, set.substring(0, eq).trim());
					Object v = Expr.parse(set.substring(eq + 1).trim()).eval(column(t, rec));
					copy.put(field, convert(t, field, v));
				}
				Store.get().put(entity, (Long) rec.get("id"), copy);
			}
			return hits.size();
		}
		if ((m = INSERT.matcher(s)).matches()) {
			String entity = entity(m.group(1));
			MainEntityType t = Meta.type(entity);
			List<String> cols = Query.splitTop(m.group(2));
			List<String> vals = Query.splitTop(m.group(3));
			Map<String, Object> rec = new LinkedHashMap<>();
			for (IDataEntityProperty p : t.getProperties()) {
				rec.put(p.getName(), p instanceof DynamicCollectionProperty ? new ArrayList<Object>()
						: p instanceof BasedataProp ? null : ((DynamicProperty) p).defaultValue());
			}
			for (int i = 0; i < cols.size(); i++) {
				String field = field(t, cols.get(i));
				rec.put(field, convert(t, field, Expr.parse(vals.get(i)).eval(column(t, rec))));
			}
			long id = Values.toLong(rec.get("id"));
			Store.get().put(entity, id == 0L ? Store.get().newId() : id, rec);
			return 1;
		}
		throw new IllegalArgumentException("unsupported SQL: " + sql);
	}

	/** Runs a select; group by with sum/count/max/min/avg; the columns are named by alias or as written. */
	public static DataSet query(String sql, Object[] params) {
		String s = clean(sql, params);
		Matcher m = SELECT.matcher(s);
		if (!m.matches()) {
			throw new IllegalArgumentException("unsupported SQL: " + sql);
		}
		String entity = entity(m.group(2));
		MainEntityType t = Meta.type(entity);
		List<String[]> items = Query.selectItems(m.group(1));
		String[] names = new String[items.size()];
		boolean grouped = m.group(4) != null;
		for (int k = 0; k < items.size(); k++) {
			names[k] = items.get(k)[1] != null ? items.get(k)[1] : items.get(k)[0];
			grouped |= AGG.matcher(items.get(k)[0]).matches();
		}
		List<String> keys = Query.splitTop(m.group(4));
		Map<List<Object>, List<Map<String, Object>>> groups = new LinkedHashMap<>();
		for (Map<String, Object> rec : where(entity, m.group(3))) {
			List<Object> key = new ArrayList<>();
			if (grouped) {
				for (String k : keys) {
					key.add(Expr.parse(k).eval(column(t, rec)));
				}
			} else {
				key.add(rec.get("id"));
			}
			List<Map<String, Object>> g = groups.get(key);
			if (g == null) {
				groups.put(key, g = new ArrayList<>());
			}
			g.add(rec);
		}
		List<Object[]> rows = new ArrayList<>();
		// An aggregate query with no GROUP BY gets one group only when at least one record passes
		// the WHERE, so no records give no row at all; standard SQL returns exactly one row in
		// that case, with count giving 0 and sum, max, min and avg giving null.
		for (List<Map<String, Object>> g : groups.values()) {
			Object[] row = new Object[items.size()];
			for (int k = 0; k < items.size(); k++) {
				Matcher agg = AGG.matcher(items.get(k)[0]);
				row[k] = agg.matches() ? aggregate(t, agg.group(1).toLowerCase(), agg.group(2).trim(), g)
						: Expr.parse(items.get(k)[0]).eval(column(t, g.get(0)));
			}
			rows.add(row);
		}
		if (m.group(5) != null) {
			final List<String> order = Query.splitTop(m.group(5));
			final String[] cols = names;
			rows.sort((a, b) -> {
				for (String o : order) {
					boolean desc = o.toLowerCase().endsWith(" desc");
					String col = o.replaceAll("(?i)\\s+(asc|desc)$", "").trim();
					// An ORDER BY item is matched only against the output column names, by alias
					// or as written, so an item naming a column that is not selected, or a
					// position such as 1, matches nothing and is silently ignored; standard SQL
					// sorts by a non-selected column of a query without GROUP BY and accepts
					// positions.
					for (int k = 0; k < cols.length; k++) {
						if (cols[k].equalsIgnoreCase(col)) {
							int c = Query.compareValues(a[k], b[k]);
							if (c != 0) {
								return desc ? -c : c;
							}
						}
					}
				}
				return 0;
			});
		}
		return new MemDataSet(names, rows);
	}

	private static Object aggregate(MainEntityType t, String fn, String arg, List<Map<String, Object>> g) {
		if ("count".equals(fn)) {
			if ("*".equals(arg)) {
				return (long) g.size();
			}
			long n = 0;
			for (Map<String, Object> rec : g) {
				n += Expr.parse(arg).eval(column(t, rec)) == null ? 0 : 1;
			}
			return n;
		}
		Object acc = null;
		int n = 0;
		for (Map<String, Object> rec : g) {
			Object v = Expr.parse(arg).eval(column(t, rec));
			if (v == null) {
				continue;
			}
			n++;
			if (acc == null) {
				acc = "sum".equals(fn) || "avg".equals(fn) ? Values.toDecimal(v) : v;
			} else if ("sum".equals(fn) || "avg".equals(fn)) {
				acc = ((BigDecimal) acc).add(Values.toDecimal(v));
			} else {
				int c = Query.compareValues(v, acc);
				acc = "max".equals(fn) && c > 0 || "min".equals(fn) && c < 0 ? v : acc;
			}
		}
		return "avg".equals(fn) && acc != null ? ((BigDecimal) acc).divide(BigDecimal.valueOf(n), 10, BigDecimal.ROUND_HALF_UP) : acc;
	}

	private static List<Map<String, Object>> where(String entity, String where) {
		MainEntityType t = Meta.type(entity);
		Expr e = where == null ? null : Expr.parse(where);
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> rec : Store.get().records(entity)) {
			if (e == null || Expr.truthy(e.eval(column(t, rec)))) {
				out.add(rec);
			}
		}
		return out;
	}

	/** Column values of a record: a base-data column gives its id, 0 when empty. */
	private static Function<String, Object> column(final MainEntityType t, final Map<String, Object> rec) {
		return name -> {
			String field = field(t, name);
			Object v = rec.get(field);
			return v == null && t.getProperty(field) instanceof BasedataProp ? Long.valueOf(0L) : v;
		};
	}

	private static String field(MainEntityType t, String column) {
		String c = column.trim().toLowerCase();
		String[] candidates = { "fid".equals(c) ? "id" : null, "forgid".equals(c) ? "org" : null,
				c.startsWith("fk_") ? c.substring(3) : null, c.startsWith("f") ? c.substring(1) : null, c };
		for (String name : candidates) {
			if (name != null && t.getProperty(name) != null) {
				return t.getProperty(name).getName();
			}
		}
		throw new IllegalArgumentException("unknown column " + column + " of table " + t.getAlias() + " (" + t.getName() + ")");
	}

	private static Object convert(MainEntityType t, String field, Object v) {
		IDataEntityProperty p = t.getProperty(field);
		if (p instanceof BasedataProp) {
			long id = Values.toLong(v);
			return id == 0L ? null : Long.valueOf(id);
		}
		return ((DynamicProperty) p).convert(v);
	}

	private static String entity(String table) {
		String entity = Meta.entityOfTable(table);
		if (entity == null) {
			throw new IllegalArgumentException("no entity has table " + table + " (metadata key \"table\")");
		}
		return entity;
	}

	/** Drops comments and the closing ';', and binds '?' parameters as literals. */
	private static String clean(String sql, Object[] params) {
		String s = sql.replaceAll("(?s)/\\*.*?\\*/", " ").trim();
		while (s.endsWith(";")) {
			s = s.substring(0, s.length() - 1).trim();
		}
		return Values.bind(s, params,
				p -> p == null ? "null" : p instanceof Number ? Values.format(p) : "'" + Values.format(p).replace("'", "''") + "'");
	}
}
