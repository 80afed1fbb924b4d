package kd.bos.archive.sync;

import static kd.bos.archive.task.ArchiveTestSupport.BIZ;
import static kd.bos.archive.task.ArchiveTestSupport.WAIT_MS;
import static kd.bos.archive.task.ArchiveTestSupport.count;
import static kd.bos.archive.task.ArchiveTestSupport.insertBills;
import static kd.bos.archive.task.ArchiveTestSupport.schedule;
import static kd.bos.archive.task.ArchiveTestSupport.waitEntityTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.progress.MainTaskProgress;
import kd.bos.archive.sync.service.taskgroup.split.SyncPkSplitWriter;
import kd.bos.archive.sync.spi.connection.ConnectionType;
import kd.bos.archive.sync.spi.destination.DestinationFactory;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.tablemanager.meta.Column;
import kd.bos.archive.task.ArchiveTestSupport;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.task.taskgroup.pk.PkSplitWriter;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.id.ID;
import kd.bos.xdb.tablemanager.PkTypeEnum;

/**
 * Full sync of ex_bill to an outside database: a SYNC rule whose archive database names the region, scheduled and run
 * by the running service, creates the tables at the region's destination and copies the matching bills; a second run
 * after a column was added to the source adds it there and brings the changed rows.
 */
public class SyncTest {

	/**
	 * Dropped at the destination before each sync, so the run has to create them.
	 */
	private static final String[] TABLES = { "t_ex_bill", "t_ex_billentry", "t_ex_bill_l" };

	@BeforeClass
	public static void boot() {
		// the settings name the destinations of the regions syncmy and syncpg (tenant1_archive.sync.destination.*)
		ArchiveTestSupport.bootAndStart();
	}

	@Test
	public void syncsToMariaDB() throws Exception {
		// Region, and the name of the column added before the second run.
		syncTwice("syncmy", "fsyncmy");
	}

	/** A table of the same name in another schema of the destination does not count as the table. */
	@Test
	public void syncsToPostgreSQL() throws Exception {
		DBRoute dest = DBRoute.of("syncpg");
		// A one-column t_ex_bill in the schema other. The sync must still create and fill the
		// table in the destination's own schema.
		DB.execute(dest, "create schema if not exists other");
		DB.execute(dest, "create table if not exists other.t_ex_bill (fid bigint)");
		try {
			syncTwice("syncpg", "fsyncpg");
		} finally {
			// Cascade drops the decoy table together with the schema.
			DB.execute(dest, "drop schema other cascade");
		}
	}

	/** A region without a destination setting fails the task with the "not configured" message. */
	@Test
	public void regionWithoutSettingFails() throws Exception {
		String prefix = "HN" + ID.genLongId() + "-";
		insertBills(prefix, 1, "2020-06-01 10:20:30");
		long scheduleId = schedule(syncRule(prefix, "syncnone"));
		try {
			ArchiveTaskEntity task = waitEntityTask(scheduleId, "ex_bill", WAIT_MS);
			assertEquals(ArchiveTaskStatusEnum.FAILED, task.getTaskstatus());
			String log = DB.query(DBRoute.base, "select fmessage from t_cbs_archi_log where ftaskid = ? and fmessage like ?",
					new Object[] { task.getId(), "%TaskContainer error%" }, rs -> rs.next() ? rs.getString(1) : null);
			// The message names the setting key ending in the region.
			assertTrue(log, log != null && log.contains("_archive.sync.destination.syncnone]同步配置目的地址未配置"));
		} finally {
			ArchiveTestSupport.terminate(scheduleId);
		}
	}

	/**
	 * Each connection type finds its registered Destination; Oracle and Hana query upper-case names; an unconstrained
	 * DECIMAL is a bare NUMERIC on PostgreSQL, and Hana keeps its own large-object types.
	 */
	@Test
	public void destinationsByConnectionType() {
		// The URL prefix decides the connection type.
		String[][] cases = { { "jdbc:mariadb://h/db", "MysqlDestinationImpl" }, { "jdbc:postgresql://h/db", "PostgresqlDestinationImpl" },
				{ "jdbc:oracle:thin:@h:1521/db", "OracleDestinationImpl" }, { "jdbc:sap://h:30015", "HanaDestinationImpl" } };
		for (String[] c : cases) {
			assertEquals(c[1], DestinationFactory.getDestination(ConnectionType.fromJdbcUrl(c[0])).getClass().getSimpleName());
		}
		// Oracle and Hana look the name up in upper case: t_ex_bill becomes T_EX_BILL.
		assertTrue(DestinationFactory.getDestination(ConnectionType.ORACLE).getExistTableSql("t_ex_bill").contains("TABLE_NAME='T_EX_BILL'"));
		assertTrue(DestinationFactory.getDestination(ConnectionType.HANA).getQueryColumnsSql("t_ex_bill").contains("table_name = 'T_EX_BILL'"));
		Column column = new Column();
		column.setColumnName("fcol");
		column.setNullable(true);
		column.setDataType("DECIMAL");
		// DECIMAL without precision becomes a bare NUMERIC.
		assertEquals("fcol NUMERIC NULL", DestinationFactory.getDestination(ConnectionType.POSTGRESQL).getDialectColumnDesc(column));
		for (String lob : new String[] { "NCLOB", "CLOB", "BLOB" }) {
			column.setDataType(lob);
			assertEquals("fcol " + lob + " NULL", DestinationFactory.getDestination(ConnectionType.HANA).getDialectColumnDesc(column));
		}
		try {
			// A SQL Server URL is rejected with a RuntimeException.
			ConnectionType.fromJdbcUrl("jdbc:sqlserver://h");
			fail("accepted");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("不支持"));
		}
	}

	/**
	 * A split's key batch written again after a restart (its progress then deletes what the interrupted run wrote)
	 * holds each child key once, in the sync and in the archive key tables.
	 */
	@Test
	public void resumedSplitBatchWritesChildKeysOnce() throws Exception {
		String prefix = "HK" + ID.genLongId() + "-";
		List<Long> ids = insertBills(prefix, 2, "2020-06-01 10:20:30");
		// The seq names the per-split key tables, such as the entry table checked below.
		int seq = 9999;
		ArchiveSplitTaskEntity split = new ArchiveSplitTaskEntity();
		split.setSeq(seq);
		List<RowRecord> batch = new ArrayList<>();
		for (Long id : ids) {
			batch.add(new RowRecord(id, 0));
		}
		ArchiveTaskEntity task = new ArchiveTaskEntity();
		task.setEntitynumber("ex_bill");
		task.setConfigid(syncRule(prefix, "syncpg"));
		String entryPkm = ArchiveName.of("t_ex_billentry").getArchivePkmTable(seq);
		// The same batch goes through the sync writer and then the archive writer, each twice.
		for (ArchiveTaskTypeEnum type : new ArchiveTaskTypeEnum[] { ArchiveTaskTypeEnum.DATASYNC, ArchiveTaskTypeEnum.ARCHIVE }) {
			task.setTasktype(type);
			WriterConfiguration configuration = new WriterConfiguration(task);
			for (ArchiveConfig c : configuration.getSortKey()) {
				// Each type starts from freshly created key tables; only the main config is
				// created as the main table.
				DB.execute(BIZ, "drop table if exists " + ArchiveName.of(c.getTable()).getArchivePkmTable(seq));
				TableManager.get().createTranMvTable(BIZ, c.getTable(), c == configuration.getMainArchiveConfig(), seq, PkTypeEnum.pk_long);
			}
			for (boolean resumed : new boolean[] { false, true }) {
				IProgress progress = MainTaskProgress.of(0L, "ex_bill", null);
				// The second pass runs as resumed, so the writer deletes what the first pass wrote
				// before writing again.
				progress.setNeedDel(resumed);
				Writer writer = type == ArchiveTaskTypeEnum.DATASYNC ? new SyncPkSplitWriter(split, configuration, progress)
						: new PkSplitWriter(split, new DBConfiguration(task), progress);
				writer.doBatchInsert(batch);
			}
			// 2 bills with 2 entries each give 4 keys; a duplicate from the resumed pass would
			// make it 8.
			assertEquals(4, count(BIZ, entryPkm, "fbillid", ids));
		}
	}

	private void syncTwice(String region, String newColumn) throws Exception {
		DBRoute dest = DBRoute.of(region);
		for (String t : TABLES) {
			DB.execute(dest, "drop table if exists " + t);
		}
		String prefix = "H" + region + ID.genLongId() + "-";
		List<Long> ids = insertBills(prefix, 3, "2020-06-01 10:20:30");
		// The "X" prefix does not match the rule's prefix, so this bill must not reach the
		// destination.
		List<Long> other = insertBills("X" + prefix, 1, "2020-06-01 10:20:30");
		// an int entry column keeps values beyond smallint
		DB.execute(BIZ, "update t_ex_billentry set fqty = 40000 where fid = ?", new Object[] { ids.get(0) });
		long ruleId = syncRule(prefix, region);

		ArchiveTaskEntity task = waitEntityTask(schedule(ruleId), "ex_bill", WAIT_MS);
		assertEquals(ArchiveTaskTypeEnum.DATASYNC, task.getTasktype());
		assertEquals(ArchiveTaskStatusEnum.SUCCESS, task.getTaskstatus());
		// The total counts main rows only: 3 bills.
		assertEquals(3L, task.getTotalcount());
		assertEquals(3, count(dest, "t_ex_bill", "fid", ids));
		// Two entries per bill.
		assertEquals(6, count(dest, "t_ex_billentry", "fid", ids));
		// Both entries of the first bill hold 40000: 2 * 40000 = 80000.
		assertEquals(80000, (int) DB.query(dest, "select sum(fqty) from t_ex_billentry where fid = ?", new Object[] { ids.get(0) }, rs -> rs.next() ? rs.getInt(1) : 0));
		assertEquals(3, count(dest, "t_ex_bill_l", "fid", ids));
		assertEquals(0, count(dest, "t_ex_bill", "fid", other));
		// the source keeps its rows
		assertEquals(3, count(BIZ, "t_ex_bill", "fid", ids));

		// "not null default ' '" gives the existing rows a value. The column is dropped in
		// finally, so the next region starts from the same source.
		DB.execute(BIZ, "alter table t_ex_bill add " + newColumn + " varchar(20) not null default ' '");
		try {
			// fname changes too, so the second run has to bring the changed row, not just the new
			// column.
			DB.execute(BIZ, "update t_ex_bill set fname = ?, " + newColumn + " = ? where fid = ?", new Object[] { "changed", "v2", ids.get(0) });
			task = waitEntityTask(schedule(ruleId), "ex_bill", WAIT_MS);
			assertEquals(ArchiveTaskStatusEnum.SUCCESS, task.getTaskstatus());
			String row = DB.query(dest, "select fname, " + newColumn + " from t_ex_bill where fid = ?", new Object[] { ids.get(0) },
					rs -> rs.next() ? rs.getString(1) + "/" + rs.getString(2) : null);
			assertEquals("changed/v2", row);
			// The second run updates in place; the counts stay as after the first.
			assertEquals(3, count(dest, "t_ex_bill", "fid", ids));
			assertEquals(6, count(dest, "t_ex_billentry", "fid", ids));
		} finally {
			DB.execute(BIZ, "alter table t_ex_bill drop column " + newColumn);
		}
	}

	/** An enabled SYNC rule of ex_bill (billno like prefix%) whose archive database is the region. */
	private static long syncRule(String prefix, String region) {
		String filter = "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"like\",\"value\":\"" + prefix + "%\"}]}";
		// The rule is made against arc1$aa, then pointed at a new database record whose database
		// and route are the region.
		long id = ArchiveTestSupport.rule("ex_bill", ArchiveTestSupport.archiveDatabase("arc1$aa"), filter);
		long dbId = ID.genLongId();
		DB.execute(DBRoute.base, "insert into t_cbs_archi_database (fid,fmasterid,fnumber,fname,fstatus,fenable,flogicsuffix,fdatabase,farchiveroute,fdatabase_type,fcreatetime,fmodifytime) values (?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { dbId, dbId, "SYNC_" + dbId, "sync " + region, "C", "1", "", region, region, "db", new Date(), new Date() });
		DB.execute(DBRoute.base, "update t_cbs_archi_config set fmovingtype = '2', fgroupid = ? where fid = ?", new Object[] { dbId, id });
		return id;
	}
}
