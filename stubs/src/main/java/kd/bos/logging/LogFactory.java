// Stand-in for the kd.bos host: loggers that write to standard error.
package kd.bos.logging;

public class LogFactory {
	public static Log getLog(final Class<?> cls) {
		final String name = cls.getSimpleName();
		return new Log() {
			public void info(String msg) {
				System.err.println("[INFO] " + name + ": " + msg);
			}

			// The arguments are appended after the unchanged format here, not put into its "{}"
			// placeholders as the host logger does.
			public void info(String format, Object... args) {
				System.err.println("[INFO] " + name + ": " + format + " " + java.util.Arrays.toString(args));
			}

			public void error(String msg) {
				System.err.println("[ERROR] " + name + ": " + msg);
			}

			public void error(Throwable e) {
				System.err.println("[ERROR] " + name + ": " + e);
			}

			public void error(String msg, Throwable e) {
				System.err.println("[ERROR] " + name + ": " + msg + " " + e);
			}
		};
	}
}
