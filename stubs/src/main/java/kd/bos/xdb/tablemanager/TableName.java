// Stand-in for the host platform's xdb TableName: names of a table's shards ("<table>$<index>") and of its pk table ("<table>$pk").
package kd.bos.xdb.tablemanager;

public final class TableName {

	private final String name;
	private final String prototype;
	private final long shardingIndex;

	private TableName(String name) {
		this.name = name;
		int at = name.indexOf('$');
		this.prototype = at < 0 ? name : name.substring(0, at);
		long index = -1;
		if (at >= 0) {
			try {
				index = Long.parseLong(name.substring(at + 1));
			} catch (NumberFormatException e) {
				index = -1;
			}
		}
		this.shardingIndex = index;
	}

	public static TableName of(String name) {
		return new TableName(name);
	}

	/** The index of this shard table, -1 for a table that is not a shard. */
	public long getShardingIndex() {
		return shardingIndex;
	}

	public String getShardingTable(long index) {
		return prototype + "$" + index;
	}

	/** The table of the sharded table's pks (fpk, findex). */
	public String getPKTable() {
		return prototype + "$pk";
	}

	public String getPrototypeTable() {
		return prototype;
	}

	@Override
	public String toString() {
		return name;
	}
}
