// Stand-in for the host platform's LogFactory: hands out Log instances backed by java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> clazz) {
		return getLog(clazz.getName());
	}

	public static Log getLog(String name) {
		return new JulLog(Logger.getLogger(name));
	}

	private static final class JulLog implements Log {
		private final Logger logger;

		JulLog(Logger logger) {
			this.logger = logger;
		}

		@Override
		public boolean isInfoEnabled() {
			return logger.isLoggable(Level.INFO);
		}

		@Override
		public void info(String msg) {
			log(Level.INFO, msg, null);
		}

		@Override
		public void info(String format, Object... args) {
			logFormat(Level.INFO, format, args);
		}

		@Override
		public void warn(String msg) {
			log(Level.WARNING, msg, null);
		}

		@Override
		public void warn(String msg, Throwable t) {
			log(Level.WARNING, msg, t);
		}

		@Override
		public void error(String msg, Throwable t) {
			log(Level.SEVERE, msg, t);
		}

		private void log(Level level, String msg, Throwable t) {
			if (!logger.isLoggable(level)) {
				return;
			}
			// the logger's name as the source, instead of this wrapper
			logger.logp(level, logger.getName(), null, msg, t);
		}

		private void logFormat(Level level, String format, Object[] args) {
			if (!logger.isLoggable(level)) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			int argIndex = 0;
			int n = args == null ? 0 : args.length;
			String f = String.valueOf(format);
			int from = 0;
			int at;
			while ((at = f.indexOf("{}", from)) >= 0 && argIndex < n) {
				sb.append(f, from, at).append(args[argIndex++]);
				from = at + 2;
			}
			sb.append(f.substring(from));
			// an unused trailing Throwable is logged with its stack trace, as SLF4J does
			Throwable t = null;
			if (argIndex < n && args[n - 1] instanceof Throwable) {
				t = (Throwable) args[n - 1];
			}
			log(level, sb.toString(), t);
		}
	}
}
