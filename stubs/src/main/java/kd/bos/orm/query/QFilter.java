// Stand-in for the kd.bos host: a query condition "property operator value" (or an expression, QFilter.of),
// with and/or conditions appended in place. Property paths may go through base data and entries
// ("org.number", "entryentity.yrpg_material.number"); the store resolves them when it tests the filter.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.standin.Values;
import kd.bos.standin.expr.Expr;

public class QFilter implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String property;
	private final String cp;
	private Object value;
	private final String exprText;
	private final transient Expr expr;
	private final List<Object[]> nests = new ArrayList<>(); // {"and"|"or", QFilter}
	private final transient Expr propertyExpr; // a property written as an expression, e.g. "year(yrpg_year)"

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
		this.value = value;
		this.exprText = null;
		this.expr = null;
		this.propertyExpr = property != null && property.indexOf('(') >= 0 ? Expr.parse(property) : null;
	}

	private QFilter(String exprText, Object[] params) {
		this.property = null;
		this.cp = null;
		this.exprText = Values.bind(exprText, params, QFilter::literal);
		this.expr = Expr.parse(exprText, params == null ? new Object[0] : params);
		this.propertyExpr = null;
	}

	/** A filter from an expression ("1 = 1", "a > ? and b = ?" with params bound in order). */
	public static QFilter of(String expression, Object... params) {
		return new QFilter(expression, params);
	}

	public QFilter and(QFilter filter) {
		if (filter != null) {
			nests.add(new Object[] { "and", filter });
		}
		return this;
	}

	public QFilter or(QFilter filter) {
		if (filter != null) {
			nests.add(new Object[] { "or", filter });
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public String getProperty() {
		return property;
	}

	public Object getValue() {
		return value;
	}

	public void __setValue(Object value) {
		this.value = value;
	}

	/** Every property path this filter (and its appended filters) reads. */
	public Set<String> paths() {
		Set<String> out = new LinkedHashSet<>();
		if (propertyExpr != null) {
			out.addAll(propertyExpr.names());
		} else if (property != null) {
			out.add(property);
		}
		if (expr != null) {
			out.addAll(expr.names());
		}
		for (Object[] n : nests) {
			out.addAll(((QFilter) n[1]).paths());
		}
		return out;
	}

	/** Tests the filter; the resolver gives the value of a property path. */
	public boolean test(Function<String, Object> resolver) {
		boolean r = expr != null ? Expr.truthy(expr.eval(resolver))
				: compare(propertyExpr != null ? propertyExpr.eval(resolver) : resolver.apply(property));
		for (Object[] n : nests) {
			boolean next = ((QFilter) n[1]).test(resolver);
			r = "and".equals(n[0]) ? r && next : r || next;
		}
		return r;
	}

	private boolean compare(Object v) {
		switch (cp) {
		case "=":
		case "==":
			return value == null ? v == null : v != null && cmp(v, value) == 0;
		case "!=":
		case "<>":
			return value == null ? v != null : v != null && cmp(v, value) != 0;
		case ">":
			return v != null && value != null && cmp(v, value) > 0;
		case ">=":
			return v != null && value != null && cmp(v, value) >= 0;
		case "<":
			return v != null && value != null && cmp(v, value) < 0;
		case "<=":
			return v != null && value != null && cmp(v, value) <= 0;
		case "in":
			return v != null && in(v);
		case "not in":
			return v != null && !in(v);
		case "like":
			return v != null && like(v);
		case "not like":
			return v != null && !like(v);
		case "is null":
			return v == null;
		case "is not null":
			return v != null;
		default:
			throw new IllegalArgumentException("unsupported QFilter operator: " + cp);
		}
	}

	private boolean in(Object v) {
		for (Object item : items(value)) {
			if (item != null && cmp(v, item) == 0) {
				return true;
			}
		}
		return false;
	}

	private boolean like(Object v) {
		return Expr.like(String.valueOf(plain(v)), String.valueOf(plain(value)));
	}

	private static List<Object> items(Object value) {
		List<Object> out = new ArrayList<>();
		if (value instanceof Collection) {
			out.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				out.add(Array.get(value, i));
			}
		} else {
			out.add(value);
		}
		return out;
	}

	private static Object plain(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		if (v instanceof ILocaleString) {
			return ((ILocaleString) v).getLocaleValue();
		}
		if (v instanceof Character) {
			return v.toString();
		}
		return v;
	}

	/** Compares a field value with a filter value (booleans also against "1"/"true", the rest as Expr.compare). */
	static int cmp(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(Values.toBoolean(a), Values.toBoolean(b));
		}
		if (a instanceof String && b instanceof String && ((String) a).trim().isEmpty() && ((String) b).trim().isEmpty()) {
			return 0; // the host keeps an empty text field as ' ': "" and " " are the same value
		}
		return Expr.compare(a, b);
	}

	private static String literal(Object v) {
		v = plain(v);
		if (v == null) {
			return "null";
		}
		if (v instanceof Number) {
			return Values.format(v);
		}
		if (v instanceof Date) {
			return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? "1" : "0";
		}
		return "'" + v.toString().replace("'", "''") + "'";
	}

	/** The filter as an expression text ("a = 1", "b in ('x','y')", "(a = 1) and (b > 2)"). */
	@Override
	public String toString() {
		String s;
		if (exprText != null) {
			s = exprText;
		} else if ("in".equals(cp) || "not in".equals(cp)) {
			StringBuilder sb = new StringBuilder();
			for (Object item : items(value)) {
				sb.append(sb.length() == 0 ? "" : ",").append(literal(item));
			}
			s = property + " " + cp + " (" + sb + ")";
		} else if (cp.startsWith("is ")) {
			s = property + " " + cp;
		} else if (value == null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
			s = property + ("=".equals(cp) ? " is null" : " is not null");
		} else {
			s = property + " " + cp + " " + literal(value);
		}
		for (Object[] n : nests) {
			s = "(" + s + ") " + n[0] + " (" + n[1] + ")";
		}
		return s;
	}
}
