// Stand-in for the host platform's xdb sharding config provider: the sharding config of a table, or null.
package kd.bos.xdb.sharding.config;

@FunctionalInterface
public interface ShardingConfigProvider {
	ShardingConfig getConfig(String table);
}
