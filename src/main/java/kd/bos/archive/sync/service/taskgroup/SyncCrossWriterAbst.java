/*
 * Base for writers that send batches to the external destination over a single JDBC connection.
 * The connection is built from the destination's JDBC URL, user name and password, using the
 * connection type from the configuration. Subclasses implement the two-argument doBatchInsert with
 * the actual SQL. destroy closes the connection and clears it.
 */
package kd.bos.archive.sync.service.taskgroup;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import kd.bos.archive.progress.IProgress;
import kd.bos.archive.sync.DBUtil;
import kd.bos.archive.sync.DestinationConfig;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.transport.record.RowRecord;

/**
 * 写目标库的写入者基类：作业组开始前连上目标库，每批交给doBatchInsert(Connection, List)，结束（含失败）后关闭连接。
 * 连接自动提交：每条语句各自生效，进度在批次写完后才记录，中断后从上次记录的pk重写（先删后插或replace，可重复执行）。
 */
public abstract class SyncCrossWriterAbst extends SyncWriterAbst {

	/**
	 * Held between batches of one job group; null before prepare and after destroy.
	 */
	private Connection connection;

	public SyncCrossWriterAbst(WriterConfiguration configuration, IProgress progress) {
		super(configuration, progress);
	}

	public abstract void doBatchInsert(Connection connection, List<RowRecord> writerBuffer) throws SQLException;

	@Override
	public void prepare() {
		DestinationConfig dc = configuration.getDestinationConfig();
		connection = DBUtil.getConnection(configuration.getConnectionType(), dc.getJdbcUrl(), dc.getUsername(), dc.getPassword());
	}

	@Override
	public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
		// If a batch arrives before prepare or after destroy, the writer connects here instead of
		// failing with a null connection.
		if (connection == null) {
			prepare();
		}
		doBatchInsert(connection, writerBuffer);
	}

	@Override
	public void destroy() {
		DBUtil.closeDBResources(null, null, connection);
		// Clearing the field lets a later batch reconnect through the null check in doBatchInsert.
		connection = null;
	}
}
