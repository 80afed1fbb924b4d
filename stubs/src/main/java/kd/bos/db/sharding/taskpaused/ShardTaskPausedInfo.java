// Stand-in for the host platform's ShardTaskPausedInfo: which table of which tenant/account was paused or resumed.
package kd.bos.db.sharding.taskpaused;

public class ShardTaskPausedInfo {
	private final String tenantId;
	private final String accountId;
	private final String tableName;
	private final boolean paused;

	public ShardTaskPausedInfo(String tenantId, String accountId, String tableName, boolean paused) {
		this.tenantId = tenantId;
		this.accountId = accountId;
		this.tableName = tableName;
		this.paused = paused;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getTableName() {
		return tableName;
	}

	public boolean isPaused() {
		return paused;
	}

	@Override
	public String toString() {
		return tenantId + "#" + accountId + "#" + tableName + "#" + paused;
	}
}
