// Stand-in for the kd.bos host: a logger.
package kd.bos.logging;

public interface Log {
	void info(String msg);

	void info(String format, Object... args);

	void error(String msg);

	void error(Throwable e);

	void error(String msg, Throwable e);
}
