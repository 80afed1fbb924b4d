// Stand-in for the host platform's ZKWatchValueNotifier: publishes a value of a watched key to the listeners in this process.
package kd.bos.db.sharding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

public class ZKWatchValueNotifier {

	protected static Log log = LogFactory.getLog(ZKWatchValueNotifier.class);

	private static final Map<String, Object> locks = new ConcurrentHashMap<>();

	/**
	 * Under the lock of lockKey, sets watcherKey to value and calls every listener registered with
	 * ConfigurationUtil.observeChange(watcherKey, ...) in this process, synchronously.
	 */
	public static void fireLimit(String lockKey, String watcherKey, String value) {
		Object lock = locks.computeIfAbsent(lockKey, k -> new Object());
		synchronized (lock) {
			ConfigurationUtil.fireChange(watcherKey, value);
		}
	}
}
