// Stand-in for the host platform's xdb AbstractShardingStrategy: maps sharding field values to shard indexes.
package kd.bos.xdb.sharding.strategy;

import kd.bos.xdb.sharding.sql.FilterType;

public abstract class AbstractShardingStrategy implements ShardingStrategy {

	public abstract void ensureTableInited();

	public abstract long[] shardingIndex(FilterType[] types, Object[] values);
}
