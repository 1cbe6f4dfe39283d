// Stand-in for the kd.bos host: value kinds (conversion, defaults, printing) shared by the store and the data objects.
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {
	private Values() {
	}

	public static Object defaultOf(String kind) {
		switch (kind) {
		case "decimal":
			return BigDecimal.ZERO;
		case "int":
			return 0;
		case "long":
			return 0L;
		case "boolean":
			return Boolean.FALSE;
		case "text":
			return "";
		default:
			return null;
		}
	}

	/** Converts a value to a kind: text, int, long, decimal, date, boolean (ref and any pass as they are). */
	public static Object coerce(String kind, Object v) {
		if (v == null) {
			return defaultOf(kind);
		}
		switch (kind) {
		case "text":
			return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
		case "decimal":
			return toDecimal(v);
		case "int":
			return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : toDecimal(v).intValue();
		case "long":
			return v instanceof Boolean ? ((Boolean) v ? 1L : 0L) : toLong(v);
		case "boolean":
			return toBoolean(v);
		case "date":
			return toDate(v);
		default:
			return v;
		}
	}

	public static BigDecimal toDecimal(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Double || v instanceof Float) {
			return BigDecimal.valueOf(((Number) v).doubleValue());
		}
		if (v instanceof Number) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = v.toString().trim();
		return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
	}

	/**
	 * A record key: the Long id, or the text of a non-numeric text id (the host keys some of its own
	 * entities, such as bos_entityobject, by their number); null for an empty id.
	 */
	public static Object key(Object v) {
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v instanceof String && !((String) v).trim().isEmpty() && !((String) v).trim().matches("[-+]?[0-9.]+")) {
			return ((String) v).trim();
		}
		long id = toLong(v);
		return id == 0L ? null : Long.valueOf(id);
	}

	public static long toLong(Object v) {
		if (v == null) {
			return 0L;
		}
		if (v instanceof DynamicObject) {
			return toLong(((DynamicObject) v).getPkValue());
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		String s = v.toString().trim();
		return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
	}

	public static Boolean toBoolean(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		String s = v.toString().trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	public static Date toDate(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof Date) {
			return new Date(((Date) v).getTime());
		}
		if (v instanceof Calendar) {
			return ((Calendar) v).getTime();
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		String s = v.toString().trim();
		return s.isEmpty() ? null : parseDate(s);
	}

	public static Date parseDate(String s) {
		String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss",
				"yyyy/MM/dd" };
		for (String p : patterns) {
			SimpleDateFormat f = new SimpleDateFormat(p);
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(s, pos);
			if (d != null && pos.getIndex() == s.length()) {
				return d;
			}
		}
		throw new IllegalArgumentException("not a date: " + s);
	}

	/** True for the values a field holds when nothing was set (null, "", 0, false, empty). */
	public static boolean isDefault(Object v) {
		if (v == null || "".equals(v) || Boolean.FALSE.equals(v)) {
			return true;
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).signum() == 0;
		}
		if (v instanceof Integer || v instanceof Long) {
			return ((Number) v).longValue() == 0;
		}
		return v instanceof Collection && ((Collection<?>) v).isEmpty();
	}

	/** The text with each '?' outside quotes replaced by the literal of the next parameter, while there are any. */
	public static String bind(String text, Object[] params, Function<Object, String> literal) {
		if (params == null || params.length == 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		int k = 0;
		boolean quoted = false;
		for (char c : text.toCharArray()) {
			quoted ^= c == '\'';
			if (c == '?' && !quoted && k < params.length) {
				sb.append(literal.apply(params[k++]));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Printable form: dates as yyyy-MM-dd[ HH:mm:ss], decimals without trailing zeros. */
	public static String format(Object v) {
		if (v instanceof Date) {
			Calendar c = Calendar.getInstance();
			c.setTime((Date) v);
			boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0;
			return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) v);
		}
		if (v instanceof BigDecimal) {
			BigDecimal d = (BigDecimal) v;
			return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
		}
		if (v instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) v).getPkValue());
		}
		return String.valueOf(v);
	}
}
