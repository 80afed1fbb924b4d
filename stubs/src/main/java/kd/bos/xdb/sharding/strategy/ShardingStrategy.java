// Stand-in for the host platform's xdb sharding strategy type: the declared type of ShardingConfig.getShardingStrategy().
package kd.bos.xdb.sharding.strategy;

public interface ShardingStrategy {
}
