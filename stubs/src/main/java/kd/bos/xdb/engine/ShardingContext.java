// Stand-in for the host platform's xdb ShardingContext: per-thread sharding statement settings, kept until close.
package kd.bos.xdb.engine;

import kd.bos.xdb.sharding.sql.StatementType;

public class ShardingContext implements AutoCloseable {

	private static final ThreadLocal<ShardingContext> current = new ThreadLocal<>();

	private final ShardingContext previous;
	private StatementType statementType;

	private ShardingContext(ShardingContext previous) {
		this.previous = previous;
	}

	public static ShardingContext create() {
		ShardingContext ctx = new ShardingContext(current.get());
		current.set(ctx);
		return ctx;
	}

	public static ShardingContext get() {
		return current.get();
	}

	public StatementType getStatementType() {
		return statementType;
	}

	public void setStatementType(StatementType statementType) {
		this.statementType = statementType;
	}

	@Override
	public void close() {
		if (previous == null) {
			current.remove();
		} else {
			current.set(previous);
		}
	}
}
