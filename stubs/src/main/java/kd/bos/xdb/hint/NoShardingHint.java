// Stand-in for the host platform's xdb NoShardingHint: marks SQL to bypass sharding.
package kd.bos.xdb.hint;

public final class NoShardingHint {

	public static final String HINT = "/*XDB:NO_SHARDING*/";

	private NoShardingHint() {
	}

	public static String genNoShardingSQL(String sql) {
		return sql.contains(HINT) ? sql : HINT + sql;
	}
}
