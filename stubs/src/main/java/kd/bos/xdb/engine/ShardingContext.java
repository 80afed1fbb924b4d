// Stand-in for the host platform's xdb ShardingContext: sharding statement settings of a scope; with sharding off nothing reads them.
package kd.bos.xdb.engine;

import kd.bos.xdb.sharding.sql.StatementType;

public class ShardingContext implements AutoCloseable {

	private ShardingContext() {
	}

	public static ShardingContext create() {
		return new ShardingContext();
	}

	public void setStatementType(StatementType statementType) {
		// sharding is off: nothing routes by statement type
	}

	@Override
	public void close() {
		// nothing was switched, nothing to restore
	}
}
