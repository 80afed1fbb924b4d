package kd.bos.archive.task;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.archive.ArchiveConfigUtil;
import kd.bos.archive.api.dto.ArchiveDatabase;
import kd.bos.archive.api.factory.ArchiveApiFactory;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.ArchiveService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.host.HostStart;
import kd.bos.id.ID;

/**
 * Shared helpers of the tests that run tasks through the archive service: boot the host and start the service once per
 * JVM (never stopped), store rules and schedules, wait for tasks with a bounded poll.
 */
public final class ArchiveTestSupport {

	public static final DBRoute BIZ = DBRoute.of("biz");
	public static final DBRoute ARC1 = DBRoute.of("arc1");
	/**
	 * The 240 s bound has to cover the 30 s delay before the first dispatch plus the run itself.
	 */
	public static final long WAIT_MS = 240_000L;

	/** Settings the tests need unless already set: a short dispatch interval and no idle parking of the dispatcher. */
	private static final String[][] DEFAULTS = { { "archive.moving.interval", "1000" }, { "archive.task.emptyloop.times", "100000000" } };

	/**
	 * Both flags are read and written only inside synchronized methods.
	 */
	private static boolean booted;
	private static boolean started;

	private ArchiveTestSupport() {
	}

	/**
	 * Boots the host once (settings with the ones above, schema, example tables and bill set, this node live in the
	 * configured ZooKeeper) and registers the MC archive databases; tasks left unfinished by earlier runs (untouched
	 * for 10 minutes) are terminated so they hold no entity.
	 */
	public static synchronized void boot() {
		if (booted) {
			return;
		}
		for (String[] s : DEFAULTS) {
			// Only unset keys are filled, so values given with -D win.
			if (System.getProperty(s[0]) == null) {
				System.setProperty(s[0], s[1]);
			}
		}
		HostStart.boot();
		// 600_000 ms is 10 minutes. coalesce falls back to fcreatetime for a task never modified,
		// and '4' is the status terminate() writes.
		DB.execute(DBRoute.base, "update t_cbs_archi_task set ftaskstatus = '4' where ftaskstatus in ('0','1','3','5','7') and coalesce(fmodifytime, fcreatetime) < ?",
				new Object[] { new Timestamp(System.currentTimeMillis() - 600_000L) });
		ArchiveService.initArchiveDB();
		booted = true;
	}

	/** boot() and ArchiveService.get().start(), once per JVM. The first dispatch comes 30 s after the start. */
	public static synchronized void bootAndStart() {
		boot();
		if (!started) {
			// The service is started once and never stopped; later calls only boot.
			ArchiveService.get().start();
			started = true;
		}
	}

	/** Sets the properties (settings[i] = {key, value}); returns their former values for restoreProperties. */
	public static List<String> setProperties(String[][] settings) {
		List<String> saved = new ArrayList<>();
		for (String[] s : settings) {
			// A null is saved for an unset key, and restoreProperties clears it.
			saved.add(System.getProperty(s[0]));
			System.setProperty(s[0], s[1]);
		}
		return saved;
	}

	/** Puts back the values setProperties returned (clearing those that were not set). */
	public static void restoreProperties(String[][] settings, List<String> saved) {
		// Walks saved, not settings, so it relies on saved coming from setProperties with the same
		// array.
		for (int i = 0; i < saved.size(); i++) {
			setProperty(settings[i][0], saved.get(i));
		}
	}

	/** Sets the property, or clears it when value is null. */
	public static void setProperty(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	/** Points the rule to a new archive database whose route has no database (route "nodb$aa"), so its tasks fail; returns the database id. */
	public static long pointRuleToMissingDatabase(long ruleId) {
		long dbId = ID.genLongId();
		// The route "nodb$aa" is the database "nodb" with logic suffix "$aa", the name the failure
		// log is expected to carry.
		DB.execute(DBRoute.base, "insert into t_cbs_archi_database (fid,fmasterid,fnumber,fname,fstatus,fenable,flogicsuffix,fdatabase,farchiveroute,fdatabase_type,fcreatetime,fmodifytime) values (?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { dbId, dbId, "NODB_" + dbId, "no database", "C", "1", "$aa", "nodb", "nodb$aa", "db", new Date(), new Date() });
		// fgroupid holds the archive database id, which moves the rule onto the new database.
		DB.execute(DBRoute.base, "update t_cbs_archi_config set fgroupid = ? where fid = ?", new Object[] { dbId, ruleId });
		return dbId;
	}

	/** The archive database with this logic route ("arc1$aa"). */
	public static ArchiveDatabase archiveDatabase(String archiveRouteKey) {
		for (ArchiveDatabase d : ArchiveApiFactory.getArchiveDatabaseApi().findAll()) {
			if (archiveRouteKey.equals(d.getArchiveRouteKey())) {
				return d;
			}
		}
		throw new AssertionError("no archive database " + archiveRouteKey);
	}

	/** An enabled bill rule of the entity into the database; filterJson is the FilterCondition JSON ({"filterRow":[...]}). */
	public static long rule(String entityNumber, ArchiveDatabase database, String filterJson) {
		long id = ArchiveApiFactory.getArchiveRuleApi().addByBill(entityNumber, database, filterJson).getId();
		// The rule is enabled here so that schedules can pick it up.
		ArchiveApiFactory.getArchiveRuleApi().enable(id);
		return id;
	}

	/** FilterCondition JSON of ex_bill: billno like prefix% and billdate before cutoff ("yyyy-MM-dd"). */
	public static String billFilter(String prefix, String cutoff) {
		// The JSON is built by concatenation, so prefix must hold no quote or backslash. % and _
		// in it act as like wildcards.
		return "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"like\",\"value\":\"" + prefix + "%\",\"logic\":\"and\"},"
				+ "{\"fieldName\":\"billdate\",\"compareType\":\"<\",\"value\":\"" + cutoff + " 00:00:00\"}]}";
	}

	/** Stores a schedule holding the rules and runs it once (ArchiveService.scheduleArchiveTask); returns its id. */
	public static long schedule(long... ruleIds) {
		long id = ID.genLongId();
		DB.execute(DBRoute.base, "insert into t_cbs_archi_schedule (fid,fnumber,fname,fenable,fcreatetime,fmodifytime) values (?,?,?,?,?,?)",
				new Object[] { id, "T-" + id, "test schedule", "1", new Date(), new Date() });
		for (int i = 0; i < ruleIds.length; i++) {
			// fseq counts from 1 in the order the rules are given.
			DB.execute(DBRoute.base, "insert into t_cbs_archi_scheduleentry (fentryid,fid,fseq,fconfigid) values (?,?,?,?)",
					new Object[] { ID.genLongId(), id, i + 1, ruleIds[i] });
		}
		ArchiveService.scheduleArchiveTask(id);
		return id;
	}

	public static boolean isEnded(ArchiveTaskEntity t) {
		return t.getTaskstatus() == ArchiveTaskStatusEnum.SUCCESS || t.getTaskstatus() == ArchiveTaskStatusEnum.FAILED
				|| t.getTaskstatus() == ArchiveTaskStatusEnum.TERMINATED;
	}

	/** Waits until the task is successful, failed or terminated. */
	public static ArchiveTaskEntity waitTask(long taskId, long timeoutMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		ArchiveTaskEntity t = null;
		while (System.currentTimeMillis() < deadline) {
			// Null while the task is not stored yet, so polling goes on.
			t = ArchiveTaskRepository.get().loadTask(taskId);
			if (t != null && isEnded(t)) {
				return t;
			}
			Thread.sleep(500);
		}
		// The message gives the last status and node seen.
		throw new AssertionError("task " + taskId + " did not end: " + (t == null ? null : t.getTaskstatus() + " at " + t.getTasknode()));
	}

	/** Waits until every task of the schedule (also the base data sync and cascade ones) has ended; returns them. */
	public static List<ArchiveTaskEntity> waitAll(long scheduleId, long timeoutMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		List<ArchiveTaskEntity> tasks = null;
		while (System.currentTimeMillis() < deadline) {
			tasks = ArchiveTaskRepository.get().loadTaskList(scheduleId);
			// An empty list is not ended, because the schedule's tasks may not be written yet.
			boolean ended = !tasks.isEmpty();
			for (ArchiveTaskEntity t : tasks) {
				ended &= isEnded(t);
			}
			if (ended) {
				return tasks;
			}
			Thread.sleep(500);
		}
		StringBuilder sb = new StringBuilder();
		for (ArchiveTaskEntity t : tasks) {
			sb.append(' ').append(t.getEntitynumber()).append('/').append(t.getTasktype()).append('/').append(t.getTaskstatus()).append('@').append(t.getTasknode());
		}
		throw new AssertionError("tasks of schedule " + scheduleId + " did not end:" + sb);
	}

	/** waitAll, then the schedule's task of the entity. */
	public static ArchiveTaskEntity waitEntityTask(long scheduleId, String entityNumber, long timeoutMs) throws InterruptedException {
		for (ArchiveTaskEntity t : waitAll(scheduleId, timeoutMs)) {
			if (entityNumber.equals(t.getEntitynumber())) {
				return t;
			}
		}
		throw new AssertionError("no " + entityNumber + " task in schedule " + scheduleId);
	}

	/** Terminates the schedule's tasks that did not succeed: a failed task past TASKSTART would hold its entity. */
	public static void terminate(long scheduleId) {
		// A status of '2' is success and is kept. Every other task of the schedule is set to '4'.
		DB.execute(DBRoute.base, "update t_cbs_archi_task set ftaskstatus = '4' where fscheduleid = ? and ftaskstatus <> '2'", new Object[] { scheduleId });
	}

	/** Terminates the task unless it succeeded (and its not successful descendants). */
	public static void terminateTask(long taskId) {
		// frootid picks up the task's descendants.
		DB.execute(DBRoute.base, "update t_cbs_archi_task set ftaskstatus = '4' where (fid = ? or frootid = ?) and ftaskstatus <> '2'", new Object[] { taskId, taskId });
	}

	/** n ex_bill bills with billno prefix + i, dated billdate ("yyyy-MM-dd HH:mm:ss"), each with 2 entries and a zh_CN row; returns the ids. */
	public static List<Long> insertBills(String prefix, int n, String billdate) {
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			long id = ID.genLongId();
			ids.add(id);
			DB.execute(BIZ, "insert into t_ex_bill (fid,fbillno,fbilldate,fname,fmaterialid,fmodifytime) values (?,?,?,?,?,?)",
					new Object[] { id, prefix + i, Timestamp.valueOf(billdate), "bill " + i, 0L, new Date() });
			DB.execute(BIZ, "insert into t_ex_bill_l (fpkid,fid,flocaleid,fname) values (?,?,?,?)", new Object[] { ID.genStringId(), id, "zh_CN", "单据" + i });
			for (int e = 1; e <= 2; e++) {
				// Entries get fseq 1 and 2 and quantities 10 and 20.
				DB.execute(BIZ, "insert into t_ex_billentry (fentryid,fid,fseq,fqty,fremark) values (?,?,?,?,?)",
						new Object[] { ID.genLongId(), id, e, e * 10, "entry " + e });
			}
		}
		return ids;
	}

	/** The logic table of one of the entity's tables in the archive route ("arc1$aa"). */
	public static String logicTable(String entityNumber, String archiveRoute, String table) {
		for (ArchiveConfig c : ArchiveConfigUtil.toArchiveConfigs(entityNumber, archiveRoute, null)) {
			// The table name is matched ignoring case.
			if (c.getTable().equalsIgnoreCase(table)) {
				return c.getLogicTable();
			}
		}
		throw new AssertionError(entityNumber + " has no table " + table);
	}

	/** Rows of the table whose column is one of the values. */
	public static int count(DBRoute route, String table, String column, Collection<?> values) {
		// a table not made yet (no archive run on that route) holds nothing
		if (values.isEmpty() || !DB.exitsTableForManager(route, table)) {
			return 0;
		}
		StringBuilder in = new StringBuilder();
		// One placeholder per value, so 3 values give "?,?,?". The table and column go into the
		// SQL as given.
		for (int i = 0; i < values.size(); i++) {
			in.append(i == 0 ? "?" : ",?");
		}
		return DB.query(route, "select count(*) from " + table + " where " + column + " in (" + in + ")", values.toArray(), rs -> {
			rs.next();
			return rs.getInt(1);
		});
	}
}
