/*
 * Makes sure each configured table exists on the destination database with the source table's
 * columns. doArchive opens one JDBC connection from the destination config, passes it to every
 * helper and closes it in finally. A missing table is created from the source's columns and
 * primary key, plus its indexes when source and destination are the same. An existing table gets
 * ALTER TABLE ADD for each column the source has and the destination lacks. Creation runs inside
 * ArchiveLockCreateCall.lockAndCall, keyed by table name, and existence is checked again inside
 * it; when every table is handled, progress is stored and false is returned.
 */
package kd.bos.archive.sync.service;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.sync.DBUtil;
import kd.bos.archive.sync.DestinationConfig;
import kd.bos.archive.sync.spi.destination.Destination;
import kd.bos.archive.tablemanager.ArchiveLockCreateCall;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.tablemanager.meta.Column;
import kd.bos.archive.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.archive.tablemanager.meta.Imeta;
import kd.bos.archive.tablemanager.meta.MetaFactory;
import kd.bos.archive.tablemanager.meta.PkInfo;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.util.DisCardUtil;
import kd.bos.util.JSONUtils;

/**
 * 全量同步，结构迁移
 */
public class SyncStructureCheckService extends TaskServiceAbst {

	/**
	 * Route of the source database; TableManager and MetaFactory use it to read source columns,
	 * the primary key and indexes.
	 */
	private final DBRoute route;

	private WriterConfiguration configuration;

	/**
	 * Supplies destination-dialect SQL: existence and column queries, column descriptions, primary
	 * key statements and default-value decoration.
	 */
	private Destination destination;

	public SyncStructureCheckService(ArchiveTaskEntity taskEntity, WriterConfiguration configuration) {
		super(taskEntity, ArchiveTaskNodeEnum.TBSTRUCTCHK);
		this.configuration = configuration;
		route = this.configuration.getRoute();
		destination = configuration.getDestination();
	}

	/**
	 * 结构同步
	 */
	@Override
	public boolean doArchive() throws Exception {
		DestinationConfig destinationConfig = configuration.getDestinationConfig();
		// This single destination connection is shared by every table in the loop and closed only
		// in the finally block below.
		Connection connection = DBUtil.getConnection(configuration.getConnectionType(), destinationConfig.getJdbcUrl(),
				destinationConfig.getUsername(), destinationConfig.getPassword());
		try {
			for (ArchiveConfig archiveConfig : configuration.getConfigs()) {
				String oriTable = archiveConfig.getTable();
				// A table that was just created skips the column comparison, because it was built
				// from the same source columns.
				boolean isExist = existTable(connection, oriTable);
				if (!isExist) {
					createCrossTable(connection, oriTable);
					continue;
				}
				// 已存在的表要检查字段是否符合
				checkColumnSame(connection, oriTable);
			}
			mp.setProgressDesc_1(BosRes.get("bos-archive", "TbStructureCheckService_0", "结构迁移完成"));
			// Clearing the resume pk stores progress with no pk position set.
			mp.setToPk(null);
			mp.store();
			return false;
		} finally {
			DBUtil.closeDBResources(null, null, connection);
		}

	}

	/*---字段同步处理---*/

	/**
	 * 判断字段同步
	 */
	private void checkColumnSame(Connection connection, String oriTable) throws SQLException {
		// 源表字段
		List<Column> oriColumns = TableManager.get().getColumns(this.route, oriTable);
		// 归档表字段
		List<Column> archiColumns = getColumns(connection, oriTable);
		// 缺失字段
		List<Column> lackedColumns = TableManager.get().findLackedColumn(oriColumns, archiColumns);
		// Each missing column gets its own ALTER statement. If one fails, the columns added before
		// it stay on the destination.
		if (lackedColumns.size() > 0) {
			// 源库多余字段(目标库缺失的字段)，进行字段同步
			for (Column column : lackedColumns) {
				// 执行加列
				addColumn(connection, oriTable, column);
			}
		}
		// 多余字段
		List<Column> surplusColumn = TableManager.get().findSurplusColumn(oriColumns, archiColumns);
		// Columns that exist only on the destination are logged and never dropped.
		if (surplusColumn.size() > 0 && log.isInfoEnabled()) {
			try {
				log.warn(MessageFormat.format(
						"SyncStructureCheckService checkCloumnSame destination:{0},oriTable,{1},surplusColumn:{2}",
						configuration.getDestinationConfig().getJdbcUrl(), oriTable, JSONUtils.toString(surplusColumn)));
			} catch (IOException e) {
				// A failure to serialize the column list to JSON only skips the log message; the
				// check still succeeds.
				DisCardUtil.discard();
			}
		}
	}

	/**
	 * 判断表是否存在
	 */
	public boolean existTable(Connection connection, String tableName) throws SQLException {
		// The destination dialect builds the existence query. Closing the ResultSet and its
		// Statement through try-with-resources leaves the shared connection open.
		String existTableSql = configuration.getDestination().getExistTableSql(tableName);
		// True when the existence query returns at least one row.
		try (ResultSet resultSet = DBUtil.query(connection, existTableSql); Statement statement = resultSet.getStatement()) {
			return resultSet.next();
		}
	}

	/**
	 * 创建表
	 */
	public void createCrossTable(Connection connection, String oriTable) throws SQLException {
        Callable<?> call = () -> {
	        __docreateCrossTableLike(connection, oriTable);
	        return null;
	    };
		// Existence is checked again inside the locked call, so a table that appeared after the
		// check in doArchive is not created a second time.
		ArchiveLockCreateCall.lockAndCall(oriTable, ()->{
			if(!existTable(connection, oriTable))
				try {
					call.call();
				} catch (Exception e) {
					// SQLException passes through unchanged so the caller's throws clause holds;
					// any other checked exception is wrapped.
					if(e instanceof SQLException)
						throw (SQLException)e;
					throw ExceptionUtil.wrap(e);
				}
		});	
	}

	// 拷贝数据库表 包含表结构，默认值，索引
	private void __docreateCrossTableLike(Connection connection, String oriTable) throws SQLException {
		// 目标表不存在，进行创建
		if (!existTable(connection, oriTable)) {
			// For a sharding table, metadata is read from the snap table name that the DB call
			// returns, while the destination table is still created under oriTable.
			String snapTable = DB.getOriginalsnapTableNameIfShardingTable(oriTable);
			final Imeta meta = MetaFactory.getMeta(route);
			// 查询原始表的所有字段
			List<Column> columnList = meta.queryColumns(route, snapTable);
			// When source and destination match, the source meta writes the DDL directly.
			// Otherwise each column is converted to KSQL types first, and createTableSql renders
			// it in the destination dialect.
			if (configuration.isSourceDestinationSame()) {
				// 源数据库与目标数据库相同 创建表
				String createTableSQL = meta.createTableSql(oriTable, columnList);
				DBUtil.execute(connection, createTableSQL, null);
			}else {
				columnList.forEach(item -> meta.convertDialectToKsqlDataType(item));
				String createTableSQL = createTableSql(oriTable, columnList);
				DBUtil.execute(connection, createTableSQL, null);
			}
			// The primary key info read from the snap table is reused below for both the key DDL
			// and index generation.
			PkInfo pkInfo = meta.queryPkInfo(route, snapTable);
			// 创建表主键
			if (configuration.isSourceDestinationSame()) {
				// 源数据库与目标数据库相同 创建主键
				String createTablePK = meta.createPkIndexSql(oriTable, pkInfo, "", "");
				DBUtil.execute(connection, createTablePK, null);
			} else {
				String createTablePK = destination.getCreatePkIndexSql(oriTable, pkInfo);
				DBUtil.execute(connection, createTablePK, null);
			}

			// 创建索引
			List<CreateIndexSqlInfo> createIndexSqlInfoList = meta.createIndexSql(route, oriTable, snapTable, pkInfo, "", "");
			// Index SQL is always generated but only executed when the databases match. For a
			// different destination, only the table and its primary key are created.
			if (configuration.isSourceDestinationSame()) {
				// 源数据库与目标数据库相同 创建索引
				for (CreateIndexSqlInfo indexInfo : createIndexSqlInfoList) {
					String createIndexSql = indexInfo.getCreateIndexSql();
					DBUtil.execute(connection, createIndexSql, null);
				}
			}
		}
	}

	/**
	 * Joins the destination-dialect column descriptions with commas. For two columns a and b this
	 * gives "CREATE TABLE t(" + desc(a) + "," + desc(b) + ")". An empty list gives "CREATE TABLE
	 * t()".
	 */
	public String createTableSql(String table, List<Column> columnList) {
		StringBuilder createTableSQL = new StringBuilder(1024);
		createTableSQL.append("CREATE TABLE ").append(table).append("(");
		int n = columnList.size();
		for (int i = 0; i < n; ++i) {
			Column column = columnList.get(i);
			if (i > 0)
				createTableSQL.append(",");
			createTableSQL.append(destination.getDialectColumnDesc(column));
		}
		createTableSQL.append(")");
		return createTableSQL.toString();
	}
	
	/**
	 * When the databases differ, the Column passed in is converted to KSQL types first, so the
	 * caller's object is changed. The statement runs at once on the shared connection.
	 */
	public void addColumn(Connection connection, String table, Column column) {
		StringBuilder addColumnSql = new StringBuilder(1024);
		if (configuration.isSourceDestinationSame()) {
			// 源库与新库 类型相同
			Imeta meta = MetaFactory.getMeta(route);
			addColumnSql.append("alter table ").append(table).append(" add ").append(meta.getColumnDesc(column, true));
		} else {
			Imeta meta = MetaFactory.getMeta(route);
			// 源库转换成KSQL方言类型
			meta.convertDialectToKsqlDataType(column);
			addColumnSql.append("alter table ").append(table).append(" add ").append(destination.getDialectColumnDesc(column));
		}
		DBUtil.execute(connection, addColumnSql.toString(), null);
	}

	/**
	 * Reads rows by fixed labels (column_id, column_name, data_type, data_length, data_precision,
	 * data_scale, data_default), so the destination's query must return those names. A null
	 * length, precision or scale becomes 0. Any failure, including a non-numeric string, is
	 * rethrown as a runtime exception.
	 */
	public List<Column> getColumns(Connection connection, String table) {
		try {
			String sql = destination.getQueryColumnsSql(table);
			try (ResultSet resultSet = DBUtil.query(connection, sql); Statement statement = resultSet.getStatement()) {
				List<Column> columnList = new ArrayList<>(50);
				while (resultSet.next()) {
					Column column = new Column();
					int column_id = resultSet.getInt("column_id");
					String data_default = resultSet.getString("data_default");
					String column_name = resultSet.getString("column_name");
					String data_type = resultSet.getString("data_type");
					long data_length = parseLongNullAsZero(resultSet.getString("data_length"));
					int data_precision = parseIntNullAsZero(resultSet.getString("data_precision"));
					int data_scale = parseIntNullAsZero(resultSet.getString("data_scale"));
					column.setColumnId(column_id);
					column.setColumnName(column_name);
					column.setDataType(data_type);
					column.setDataLength(data_length);
					column.setDataPrecision(data_precision);
					column.setDataScale(data_scale);
					column.setDataDefault(destination.decorateDataDefault(data_default));
					columnList.add(column);
				}
				return columnList;
			}
		} catch (Exception e) {
			throw ExceptionUtil.asRuntimeException(e);
		}
	}

	/**
	 * Null means the database reported no value, for example no precision on a text column, and
	 * gives 0. A non-numeric string throws NumberFormatException.
	 */
	private int parseIntNullAsZero(String s) {
		return s == null ? 0 : Integer.parseInt(s);
	}

	private long parseLongNullAsZero(String s) {
		return s == null ? 0 : Long.parseLong(s);
	}
	
}
