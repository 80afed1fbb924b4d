// Stand-in for the host platform's ConfigurationUtil: configuration keys are system properties; listeners hear changes fired in this process.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ConfigurationUtil {

	private static final Log log = LogFactory.getLog(ConfigurationUtil.class);

	private static final Map<String, List<ConfigurationChangeListener>> listeners = new ConcurrentHashMap<>();

	private ConfigurationUtil() {
	}

	public static void observeChange(String key, ConfigurationChangeListener listener) {
		listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	/**
	 * Sets the key to the value and calls its listeners in registration order; a listener that
	 * fails is logged and the others are still called.
	 */
	public static void fireChange(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
		List<ConfigurationChangeListener> list = listeners.get(key);
		if (list == null) {
			return;
		}
		for (ConfigurationChangeListener l : list) {
			try {
				l.onChange(key, value);
			} catch (RuntimeException e) {
				log.error("Configuration listener of " + key + " failed", e);
			}
		}
	}
}
