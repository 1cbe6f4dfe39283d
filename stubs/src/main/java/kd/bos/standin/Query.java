// Stand-in for the kd.bos host: the ORM query over the store. An entity's records are flattened to
// rows: one per combination of the rows of the entries a query names (left join: a bill without
// entry rows still gives one row, with null entry values). Paths go through base data
// ("org.number"), entries ("entryentity.yrpg_qty") and multi base data; a bare reference gives its id
// (0 when empty).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.expr.Expr;

public final class Query {
	private static final Pattern PATH = Pattern.compile("[A-Za-z_][\\w]*(\\.[A-Za-z_][\\w]*)*");
	private static final Pattern AS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([A-Za-z_][\\w.]*)$");
	private static final Pattern TAIL = Pattern.compile("(?s)^(.*\\S)\\s+([A-Za-z_][\\w.]*)$");
	private static final Set<String> KEYWORDS = new java.util.HashSet<>(java.util.Arrays.asList("and", "or", "not", "is", "null", "in",
			"like", "case", "when", "then", "else", "end", "as", "asc", "desc", "between"));

	private Query() {
	}

	/** A result: column names and rows of values. */
	public static final class Result {
		public final String[] names;
		public final List<Object[]> rows;

		Result(String[] names, List<Object[]> rows) {
			this.names = names;
			this.rows = rows;
		}
	}

	/** One flattened row: the header record and the current row of each entry in use. */
	static final class Ctx {
		final MainEntityType type;
		final Map<String, Object> head;
		final Map<String, Map<String, Object>> rows;

		Ctx(MainEntityType type, Map<String, Object> head, Map<String, Map<String, Object>> rows) {
			this.type = type;
			this.head = head;
			this.rows = rows;
		}

		Object resolve(String path) {
			return walk(type, head, path.trim().split("\\."), 0, true);
		}

		private Object walk(DynamicObjectType t, Map<String, Object> rec, String[] segs, int i, boolean own) {
			String seg = segs[i];
			boolean last = i == segs.length - 1;
			IDataEntityProperty p = t.getProperty(seg);
			if (p == null && own) {
				p = findCollection(type, seg);
			}
			if (p == null) {
				IDataEntityProperty base = seg.toLowerCase().endsWith("_id") ? t.getProperty(seg.substring(0, seg.length() - 3)) : null;
				if (base instanceof BasedataProp && last) {
					Object v = rec == null ? null : rec.get(base.getName());
					return v == null ? Long.valueOf(0L) : v;
				}
				throw new IllegalArgumentException("unknown property " + seg + " of " + t.getName());
			}
			if (p instanceof DynamicCollectionProperty) {
				Map<String, Object> row = own ? rows.get(p.getName().toLowerCase()) : null;
				boolean mul = p instanceof MulBasedataProp;
				if (row == null) {
					return null;
				}
				if (last) {
					return mul ? row.get("fbasedataid") : row.get("id");
				}
				DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
				if (mul && item.getProperty(segs[i + 1]) == null && !segs[i + 1].equalsIgnoreCase("fbasedataid_id")) {
					String ref = ((MulBasedataProp) p).getBaseEntityId();
					Map<String, Object> target = Store.get().record(ref, row.get("fbasedataid"));
					return target == null ? null : walk(Meta.type(ref), target, segs, i + 1, false);
				}
				return walk(item, row, segs, i + 1, own);
			}
			if (rec == null) {
				return null;
			}
			Object v = rec.get(p.getName());
			if (p instanceof BasedataProp) {
				if (last) {
					return v == null ? Long.valueOf(0L) : v;
				}
				if (i + 2 == segs.length && "id".equalsIgnoreCase(segs[i + 1])) {
					return v == null ? Long.valueOf(0L) : v; // "<ref>.id" is the stored id
				}
				if (v == null) {
					return null;
				}
				String ref = ((BasedataProp) p).getBaseEntityId();
				Map<String, Object> target = Store.get().record(ref, v);
				return target == null ? null : walk(Meta.type(ref), target, segs, i + 1, false);
			}
			if (!last) {
				throw new IllegalArgumentException("cannot read " + segs[i + 1] + " through " + seg + " of " + t.getName());
			}
			return v;
		}
	}

	/** An entry (or multi base data) of that name anywhere in the entity, or null. */
	private static DynamicCollectionProperty findCollection(DynamicObjectType t, String name) {
		for (IDataEntityProperty p : t.getProperties()) {
			if (p instanceof DynamicCollectionProperty) {
				if (p.getName().equalsIgnoreCase(name)) {
					return (DynamicCollectionProperty) p;
				}
				if (p instanceof EntryProp) {
					DynamicCollectionProperty q = findCollection(((EntryProp) p).getItemType(), name);
					if (q != null) {
						return q;
					}
				}
			}
		}
		return null;
	}

	/** The entries a path goes through, outermost first (parents before their sub-entries). */
	private static void collections(MainEntityType t, String path, Map<String, DynamicCollectionProperty> out) {
		DynamicObjectType cur = t;
		for (String seg : path.trim().split("\\.")) {
			IDataEntityProperty p = cur.getProperty(seg);
			if (p == null) {
				p = findCollection(t, seg); // a sub-entry may be named without its parent entry
			}
			if (!(p instanceof DynamicCollectionProperty)) {
				return;
			}
			addWithParents(t, (DynamicCollectionProperty) p, out);
			if (p instanceof MulBasedataProp) {
				return;
			}
			cur = ((DynamicCollectionProperty) p).getItemType();
		}
	}

	private static void addWithParents(MainEntityType t, DynamicCollectionProperty p, Map<String, DynamicCollectionProperty> out) {
		if (p.getParent() != t) {
			DynamicCollectionProperty parent = findCollection(t, p.getParent().getName());
			if (parent != null) {
				addWithParents(t, parent, out);
			}
		}
		out.putIfAbsent(p.getName().toLowerCase(), p);
	}

	/** The flattened rows of every record of the entity, for the entries the paths use. */
	private static List<Ctx> flatten(MainEntityType t, Map<String, Object> head, Set<String> paths) {
		Map<String, DynamicCollectionProperty> cols = new LinkedHashMap<>();
		for (String path : paths) {
			collections(t, path, cols);
		}
		List<Ctx> out = new ArrayList<>();
		expand(t, head, new ArrayList<>(cols.values()), 0, new HashMap<String, Map<String, Object>>(), out);
		return out;
	}

	@SuppressWarnings("unchecked")
	private static void expand(MainEntityType t, Map<String, Object> head, List<DynamicCollectionProperty> cols, int i,
			Map<String, Map<String, Object>> current, List<Ctx> out) {
		if (i == cols.size()) {
			out.add(new Ctx(t, head, new HashMap<>(current)));
			return;
		}
		DynamicCollectionProperty c = cols.get(i);
		String key = c.getName().toLowerCase();
		Map<String, Object> parent = c.getParent() == t ? head : current.get(c.getParent().getName().toLowerCase());
		List<?> items = parent == null ? null : (List<?>) parent.get(c.getName());
		if (items == null || items.isEmpty()) {
			current.put(key, null);
			expand(t, head, cols, i + 1, current, out);
			return;
		}
		for (Object item : items) {
			Map<String, Object> row;
			if (c instanceof MulBasedataProp) {
				row = new HashMap<>();
				row.put("fbasedataid", item);
			} else {
				row = (Map<String, Object>) item;
			}
			current.put(key, row);
			expand(t, head, cols, i + 1, current, out);
		}
		current.remove(key);
	}

	private static boolean passes(Ctx ctx, QFilter[] filters) {
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null && !f.test(ctx::resolve)) {
					return false;
				}
			}
		}
		return true;
	}

	private static Set<String> filterPaths(QFilter[] filters) {
		Set<String> paths = new LinkedHashSet<>();
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null) {
					paths.addAll(f.paths());
				}
			}
		}
		return paths;
	}

	/** {path, "desc"|"asc"} pairs of an order-by text such as "billno desc, id". */
	private static List<String[]> orderItems(String orderBy) {
		List<String[]> out = new ArrayList<>();
		if (orderBy != null) {
			for (String item : splitTop(orderBy)) {
				Matcher m = Pattern.compile("(?i)^(.*?)\\s+(asc|desc)$").matcher(item);
				out.add(m.matches() ? new String[] { m.group(1).trim(), m.group(2).toLowerCase() } : new String[] { item, "asc" });
			}
		}
		return out;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	static int compareValues(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(Values.toBoolean(a), Values.toBoolean(b));
		}
		try {
			return Expr.compare(a, b);
		} catch (RuntimeException e) {
			return ((Comparable) String.valueOf(a)).compareTo(String.valueOf(b));
		}
	}

	/** Ids (record keys: Long, or text for text-keyed entities) of the records that match all filters (a filter on an entry field matches when any entry row does). */
	public static List<Object> ids(String entity, QFilter[] filters, String orderBy, int top) {
		MainEntityType t = Meta.type(entity);
		Set<String> paths = filterPaths(filters);
		List<String[]> order = orderItems(orderBy);
		List<Object[]> hits = new ArrayList<>(); // {id, order keys...}
		// Every stored record of the entity is scanned in memory, and each of its flattened rows
		// is tested against the filters in Java. The real ORM instead sends the query to the
		// database as SQL.
		for (Map<String, Object> head : Store.get().records(entity)) {
			for (Ctx ctx : flatten(t, head, paths)) {
				if (passes(ctx, filters)) {
					Object[] hit = new Object[order.size() + 1];
					hit[0] = head.get("id");
					for (int k = 0; k < order.size(); k++) {
						hit[k + 1] = ctx.resolve(order.get(k)[0]);
					}
					hits.add(hit);
					break;
				}
			}
		}
		sort(hits, order, 1);
		List<Object> ids = new ArrayList<>();
		for (Object[] hit : hits) {
			if (top > 0 && ids.size() >= top) {
				break;
			}
			ids.add(hit[0]);
		}
		return ids;
	}

	private static void sort(List<Object[]> rows, final List<String[]> order, final int offset) {
		if (order.isEmpty()) {
			return;
		}
		Collections.sort(rows, new Comparator<Object[]>() {
			@Override
			public int compare(Object[] a, Object[] b) {
				for (int k = 0; k < order.size(); k++) {
					int c = compareValues(a[k + offset], b[k + offset]);
					if (c != 0) {
						return "desc".equals(order.get(k)[1]) ? -c : c;
					}
				}
				return 0;
			}
		});
	}

	/** Runs a query: select items "path [[as] alias]" or "expression [as] alias", filters, order by, top (<= 0: all). */
	public static Result select(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
		MainEntityType t = Meta.type(entity);
		List<Expr> items = Expr.parseList(selectFields);
		String[] names = new String[items.size()];
		Set<String> paths = filterPaths(filters);
		for (int k = 0; k < items.size(); k++) {
			names[k] = items.get(k).alias();
			paths.addAll(items.get(k).names());
		}
		List<String[]> order = orderItems(orderBy);
		int[] orderCol = new int[order.size()];
		for (int k = 0; k < order.size(); k++) {
			orderCol[k] = -1;
			for (int j = 0; j < names.length; j++) {
				if (names[j].equalsIgnoreCase(order.get(k)[0])) {
					orderCol[k] = j;
				}
			}
			if (orderCol[k] < 0) {
				paths.add(order.get(k)[0]);
			}
		}
		List<Object[]> rows = new ArrayList<>();
		for (Map<String, Object> head : Store.get().records(entity)) {
			for (final Ctx ctx : flatten(t, head, paths)) {
				if (!passes(ctx, filters)) {
					continue;
				}
				Object[] row = new Object[names.length + order.size()];
				for (int k = 0; k < names.length; k++) {
					row[k] = items.get(k).eval(ctx::resolve);
				}
				for (int k = 0; k < order.size(); k++) {
					row[names.length + k] = orderCol[k] >= 0 ? row[orderCol[k]] : ctx.resolve(order.get(k)[0]);
				}
				rows.add(row);
			}
		}
		sort(rows, order, names.length);
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : rows) {
			if (top > 0 && out.size() >= top) {
				break;
			}
			out.add(java.util.Arrays.copyOf(row, names.length));
		}
		return new Result(names, out);
	}

	/** The query result as DynamicObject rows (property names are the column names). */
	public static DynamicObjectCollection collection(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
		Result r = select(entity, selectFields, filters, orderBy, top);
		DynamicObjectType rowType = new DynamicObjectType(Meta.type(entity).getName());
		for (String name : r.names) {
			if (rowType.getProperty(name) == null) {
				rowType.addProperty(new DynamicProperty(name, "any"));
			}
		}
		DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
		for (Object[] values : r.rows) {
			DynamicObject row = new DynamicObject(rowType);
			for (int k = 0; k < values.length; k++) {
				row.__setRaw(rowType.indexOf(r.names[k]), values[k]);
			}
			out.add(row);
		}
		return out;
	}

	/** Select items as {expression text, alias or null}. */
	static List<String[]> selectItems(String select) {
		List<String[]> out = new ArrayList<>();
		for (String item : splitTop(select)) {
			Matcher as = AS.matcher(item);
			if (as.matches()) {
				out.add(new String[] { as.group(1).trim(), as.group(2) });
				continue;
			}
			Matcher tail = TAIL.matcher(item);
			if (!PATH.matcher(item).matches() && tail.matches() && !KEYWORDS.contains(tail.group(2).toLowerCase())) {
				String prefix = tail.group(1).trim();
				char c = prefix.charAt(prefix.length() - 1);
				String[] words = prefix.split("[^\\w]+");
				String lastWord = words.length == 0 ? "" : words[words.length - 1].toLowerCase();
				if ((Character.isLetterOrDigit(c) || c == '_' || c == ')' || c == '\'') && !KEYWORDS.contains(lastWord)) {
					out.add(new String[] { prefix, tail.group(2) });
					continue;
				}
			}
			out.add(new String[] { item, null });
		}
		return out;
	}

	/** Splits on commas outside parentheses and quotes; trims; drops empty items. */
	static List<String> splitTop(String text) {
		List<String> out = new ArrayList<>();
		if (text == null) {
			return out;
		}
		int depth = 0;
		boolean quoted = false;
		StringBuilder cur = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			}
			if (c == ',' && depth == 0 && !quoted) {
				add(out, cur);
				cur.setLength(0);
			} else {
				cur.append(c);
			}
		}
		add(out, cur);
		return out;
	}

	private static void add(List<String> out, StringBuilder cur) {
		String s = cur.toString().trim();
		if (!s.isEmpty()) {
			out.add(s);
		}
	}
}
