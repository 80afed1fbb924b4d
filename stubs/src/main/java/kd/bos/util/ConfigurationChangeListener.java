// Stand-in for the host platform's ConfigurationChangeListener: told when a watched configuration key changes.
package kd.bos.util;

public interface ConfigurationChangeListener {
	void onChange(Object key, Object newValue);
}
