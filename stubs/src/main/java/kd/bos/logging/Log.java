// Stand-in for the host platform's Log: a logger with SLF4J-style {} placeholders.
package kd.bos.logging;

public interface Log {

	boolean isInfoEnabled();

	void info(String msg);

	void info(String format, Object... args);

	void warn(String msg);

	void warn(String msg, Throwable t);

	void error(String msg, Throwable t);
}
