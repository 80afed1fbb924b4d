// Stand-in for the host platform's XDBConfig: sharding configuration; the stand-in host shards no table.
package kd.bos.xdb;

import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.tablemanager.TableManager;

public final class XDBConfig {

	private static final ShardingConfigProvider provider = table -> null;

	private static final TableManager tableManager = new TableManager() {
		@Override
		public String[] getShardingTable(String logicTable) {
			throw notEnabled();
		}

		@Override
		public boolean existTable(String table) {
			throw notEnabled();
		}

		@Override
		public void createShardingTable(String table, long index) {
			throw notEnabled();
		}
	};

	private XDBConfig() {
	}

	/** The provider of sharding configs; no table has one here. */
	public static ShardingConfigProvider getShardingConfigProvider() {
		return provider;
	}

	public static TableManager getTableManager() {
		return tableManager;
	}

	private static UnsupportedOperationException notEnabled() {
		return new UnsupportedOperationException("XDB sharding is not enabled in this host (DB.isXDBEnable() is false).");
	}
}
