// Stand-in for the kd.bos host: string helpers.
package kd.bos.util;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isBlank(Object o) {
		return o == null || isBlank(o.toString());
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static String join(Object[] items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			sb.append(i == 0 ? "" : separator).append(items[i] == null ? "" : items[i]);
		}
		return sb.toString();
	}
}
