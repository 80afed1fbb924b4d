// Stand-in for the host platform's ShardTaskPausedListener: receives pause changes of sharded tables.
package kd.bos.db.sharding.taskpaused;

@FunctionalInterface
public interface ShardTaskPausedListener {

	void onReceiveChangeTableMV(ShardTaskPausedInfo info);

	/** Decodes a key "tenantId#accountId#tableName#paused" (paused is true or false). */
	static ShardTaskPausedInfo fromKey(String key) {
		int first = key == null ? -1 : key.indexOf('#');
		int second = first < 0 ? -1 : key.indexOf('#', first + 1);
		int last = key == null ? -1 : key.lastIndexOf('#');
		if (second < 0 || last <= second) {
			throw new IllegalArgumentException("Not a task paused key: " + key);
		}
		return new ShardTaskPausedInfo(key.substring(0, first), key.substring(first + 1, second),
				key.substring(second + 1, last), Boolean.parseBoolean(key.substring(last + 1).trim()));
	}
}
