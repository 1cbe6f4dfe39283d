// Stand-in for the kd.bos host: localized texts; the given text is used, with {0} or %1$s arguments filled in.
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
		if (text == null || args == null || args.length == 0) {
			return text;
		}
		String s = text;
		for (int i = 0; i < args.length; i++) {
			s = s.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return s.contains("%") ? String.format(s, args) : s;
	}
}
