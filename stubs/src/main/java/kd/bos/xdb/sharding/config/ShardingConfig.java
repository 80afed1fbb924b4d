// Stand-in for the host platform's xdb ShardingConfig: how one table is sharded.
package kd.bos.xdb.sharding.config;

import kd.bos.xdb.sharding.strategy.ShardingStrategy;

public interface ShardingConfig {

	boolean isEnabled();

	String[] getShardingFields();

	ShardingStrategy getShardingStrategy();
}
