// Stand-in for the host platform's xdb TableManager: the shard tables of a logical table.
package kd.bos.xdb.tablemanager;

public interface TableManager {

	String[] getShardingTable(String logicTable);

	boolean existTable(String table);

	void createShardingTable(String table, long index);
}
