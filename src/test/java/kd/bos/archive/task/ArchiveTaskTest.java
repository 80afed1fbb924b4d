/*
 * Runs the archive pipeline end to end against the started archive service, each test inserting
 * its own ex_bill bills under a billno prefix made unique by a generated id, so rows from other
 * runs do not match its rule. A test stores a rule filtering that prefix and bill dates before
 * CUTOFF, schedules it, waits for the entity's task to end, then counts rows by id on the business
 * route and the archive route. Tests that change shared configuration rows or tables undo that in
 * finally blocks and terminate unfinished tasks so they hold no entity. The logic table names and
 * the archive database are looked up once in boot and shared by all tests.
 */
package kd.bos.archive.task;

import static kd.bos.archive.task.ArchiveTestSupport.ARC1;
import static kd.bos.archive.task.ArchiveTestSupport.BIZ;
import static kd.bos.archive.task.ArchiveTestSupport.WAIT_MS;
import static kd.bos.archive.task.ArchiveTestSupport.billFilter;
import static kd.bos.archive.task.ArchiveTestSupport.count;
import static kd.bos.archive.task.ArchiveTestSupport.insertBills;
import static kd.bos.archive.task.ArchiveTestSupport.schedule;
import static kd.bos.archive.task.ArchiveTestSupport.waitEntityTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.archive.api.dto.ArchiveDatabase;
import kd.bos.archive.api.dto.ScheduleResultInfo;
import kd.bos.archive.api.dto.TaskResultInfo;
import kd.bos.archive.api.service.impl.ArchiveResultApiImpl;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.id.ID;

/**
 * The archive pipeline end to end: a schedule of an ex_bill rule gives tasks that the running service dispatches to
 * TaskContainer (ARCHIVE, DATACLEAN, UNARCHIVE through ArchiveResultApi.reverse, and a failing archive route).
 */
public class ArchiveTaskTest {

	/**
	 * OLD lies before CUTOFF and RECENT after it, so only bills dated OLD match a rule.
	 */
	private static final String OLD = "2019-06-01 00:00:00";
	private static final String RECENT = "2023-06-01 00:00:00";
	private static final String CUTOFF = "2021-01-01";
	/**
	 * Filled once in boot and read by every test.
	 */
	private static ArchiveDatabase arc1aa;
	private static String bill;
	private static String entry;
	private static String lang;

	@BeforeClass
	public static void boot() {
		ArchiveTestSupport.bootAndStart();
		// Logic names of the bill, entry and multi-language tables under the arc1$aa archive
		// route.
		arc1aa = ArchiveTestSupport.archiveDatabase("arc1$aa");
		bill = ArchiveTestSupport.logicTable("ex_bill", "arc1$aa", "t_ex_bill");
		entry = ArchiveTestSupport.logicTable("ex_bill", "arc1$aa", "t_ex_billentry");
		lang = ArchiveTestSupport.logicTable("ex_bill", "arc1$aa", "t_ex_bill_l");
	}

	private static long rule(String prefix) {
		// Rule over ex_bill into arc1$aa, restricted to this prefix and to dates before CUTOFF.
		return ArchiveTestSupport.rule("ex_bill", arc1aa, billFilter(prefix, CUTOFF));
	}

	/** Archives the 3 of 5 bills dated before the cut-off, with their entries and multi-language rows. */
	@Test
	public void archivesMatchingBills() throws Exception {
		String prefix = "F2A" + ID.genLongId() + "-";
		List<Long> old = insertBills(prefix, 3, OLD);
		List<Long> recent = insertBills(prefix + "R", 2, RECENT);
		// Taken before scheduling, so the result count below covers this archive run.
		Date start = new Date();
		long scheduleId = schedule(rule(prefix));

		ArchiveTaskEntity task = waitEntityTask(scheduleId, "ex_bill", WAIT_MS);
		assertEquals(ArchiveTaskStatusEnum.SUCCESS, task.getTaskstatus());
		assertEquals(ArchiveTaskNodeEnum.TASKEND, task.getTasknode());
		// 3 OLD bills with 2 entries each give 6 archived entry rows and 3 multi-language rows.
		assertEquals(3L, task.getTotalcount());
		assertEquals(3, count(ARC1, bill, "fid", old));
		assertEquals(6, count(ARC1, entry, "fid", old));
		assertEquals(3, count(ARC1, lang, "fid", old));
		// The sum is 0 only if every source row of the archived bills was deleted.
		assertEquals(0, count(BIZ, "t_ex_bill", "fid", old) + count(BIZ, "t_ex_billentry", "fid", old) + count(BIZ, "t_ex_bill_l", "fid", old));
		// The 2 RECENT bills and their 4 entries stay in the business database and none reach the
		// archive.
		assertEquals(2, count(BIZ, "t_ex_bill", "fid", recent));
		assertEquals(4, count(BIZ, "t_ex_billentry", "fid", recent));
		assertEquals(0, count(ARC1, bill, "fid", recent));

		assertEquals(3L, ArchiveResultApiImpl.get().count("ex_bill", "arc1$aa", start));
		List<ScheduleResultInfo> results = ArchiveResultApiImpl.get().findScheduleResultInfo(Collections.singletonList(scheduleId));
		TaskResultInfo info = null;
		// The schedule's results can hold other entities' tasks, so the ex_bill one is picked out.
		for (TaskResultInfo i : results.get(0).getTaskResultInfoList()) {
			info = "ex_bill".equals(i.getEntityName()) ? i : info;
		}
		assertEquals("SUCCESS", info.getResult());
		assertEquals(3L, info.getCount());
		assertEquals("arc1$aa", info.getArchiveRoute());
	}

	/** With an index config, the archived bills stand in the index table with their route, also where farchiveroute is its last column. */
	@Test
	public void indexTableGetsArchivedBills() throws Exception {
		String prefix = "F2I" + ID.genLongId() + "-";
		List<Long> old = insertBills(prefix, 2, OLD);
		String apk = ArchiveName.of("t_ex_bill").getArchivePkTable();
		DB.execute(BIZ, "drop table if exists " + apk);
		// The pk table is recreated with farchiveroute as its last column before the run.
		DB.execute(BIZ, "create table " + apk + " (fpk bigint, fbillno varchar(255) default ' ', farchiveroute varchar(50) default ' ')");
		// Deleted first so exactly one index config row exists for ex_bill.
		DB.execute(DBRoute.base, "delete from t_cbs_archi_indexconfig where fentitynumber = ?", new Object[] { "ex_bill" });
		DB.execute(DBRoute.base, "insert into t_cbs_archi_indexconfig (fid, fentitynumber, findicesproperties, findicesfields, fcreatetime) values (?,?,?,?,?)",
				new Object[] { ID.genLongId(), "ex_bill", "billno", "fbillno", new Date() });
		long scheduleId = 0;
		try {
			scheduleId = schedule(rule(prefix));
			assertEquals(ArchiveTaskStatusEnum.SUCCESS, waitEntityTask(scheduleId, "ex_bill", WAIT_MS).getTaskstatus());
			assertEquals(2, count(BIZ, apk, "fpk", old));
			// The first bill, billno prefix plus "0", must carry the route arc1$aa.
			assertEquals("arc1$aa/" + prefix + "0", DB.query(BIZ, "select farchiveroute, fbillno from " + apk + " where fpk = ?", new Object[] { old.get(0) },
					rs -> rs.next() ? rs.getString(1) + "/" + rs.getString(2) : null));
		} finally {
			// Cleans up so later tests archive without this index config or pk table.
			ArchiveTestSupport.terminate(scheduleId);
			DB.execute(DBRoute.base, "delete from t_cbs_archi_indexconfig where fentitynumber = ?", new Object[] { "ex_bill" });
			DB.execute(BIZ, "drop table " + apk);
		}
	}

	/** A rule matching nothing ends successful with 0 rows. */
	@Test
	public void ruleMatchingNothingEndsWithZero() throws Exception {
		String prefix = "F2E" + ID.genLongId() + "-";
		// Only a RECENT bill exists under this prefix, so the rule matches nothing.
		List<Long> recent = insertBills(prefix, 1, RECENT);
		ArchiveTaskEntity task = waitEntityTask(schedule(rule(prefix)), "ex_bill", WAIT_MS);
		assertEquals(ArchiveTaskStatusEnum.SUCCESS, task.getTaskstatus());
		assertEquals(0L, task.getTotalcount());
		assertEquals(1, count(BIZ, "t_ex_bill", "fid", recent));
	}

	/** An archive route without a database fails the task, logs the error and loses no source row. */
	@Test
	public void archiveRouteWithoutDatabaseFails() throws Exception {
		String prefix = "F2F" + ID.genLongId() + "-";
		List<Long> old = insertBills(prefix, 2, OLD);
		long ruleId = rule(prefix);
		// The rule now targets the route nodb$aa, which has no database.
		long dbId = ArchiveTestSupport.pointRuleToMissingDatabase(ruleId);
		long scheduleId = 0;
		try {
			scheduleId = schedule(ruleId);
			ArchiveTaskEntity task = waitEntityTask(scheduleId, "ex_bill", WAIT_MS);
			assertEquals(ArchiveTaskStatusEnum.FAILED, task.getTaskstatus());
			String log = DB.query(DBRoute.base, "select fmessage from t_cbs_archi_log where ftaskid = ? and fmessage like ?",
					new Object[] { task.getId(), "%TaskContainer error%" }, rs -> rs.next() ? rs.getString(1) : null);
			// The log message is the assertion message, and it must name nodb.
			assertTrue(log, log != null && log.contains("nodb"));
			// 2 bills, 4 entries and 2 multi-language rows all remain in the source.
			assertEquals(2, count(BIZ, "t_ex_bill", "fid", old));
			assertEquals(4, count(BIZ, "t_ex_billentry", "fid", old));
			assertEquals(2, count(BIZ, "t_ex_bill_l", "fid", old));
		} finally {
			ArchiveTestSupport.terminate(scheduleId);
			// Removes the extra archive database row so it does not stay configured.
			DB.execute(DBRoute.base, "delete from t_cbs_archi_database where fid = ?", new Object[] { dbId });
		}
	}

	/** A CLEAR rule deletes the 2 matching of 4 bills (with entries and multi-language rows) and keeps nothing. */
	@Test
	public void clearRuleDeletesMatchingBills() throws Exception {
		String prefix = "F2C" + ID.genLongId() + "-";
		List<Long> old = insertBills(prefix, 2, OLD);
		List<Long> recent = insertBills(prefix + "R", 2, RECENT);
		long ruleId = rule(prefix);
		// Set directly on the stored rule; the DATACLEAN task type asserted below follows from it.
		DB.execute(DBRoute.base, "update t_cbs_archi_config set fmovingtype = '1' where fid = ?", new Object[] { ruleId });
		long scheduleId = schedule(ruleId);
		ArchiveTaskEntity task = waitEntityTask(scheduleId, "ex_bill", WAIT_MS);
		assertEquals(ArchiveTaskTypeEnum.DATACLEAN, task.getTasktype());
		assertEquals(ArchiveTaskStatusEnum.SUCCESS, task.getTaskstatus());
		assertEquals(2L, task.getTotalcount());
		assertEquals(0, count(BIZ, "t_ex_bill", "fid", old) + count(BIZ, "t_ex_billentry", "fid", old) + count(BIZ, "t_ex_bill_l", "fid", old));
		assertEquals(2, count(BIZ, "t_ex_bill", "fid", recent));
		assertEquals(4, count(BIZ, "t_ex_billentry", "fid", recent));
		assertEquals(0, count(ARC1, bill, "fid", old));
		// no base data sync for a clear rule
		assertEquals(1, ArchiveTaskRepository.get().loadTaskList(scheduleId).size());
	}

	/** reverse brings 2 of 3 archived bills back to the business database; the third stays archived. */
	@Test
	public void reverseBringsBillsBack() throws Exception {
		String prefix = "F2R" + ID.genLongId() + "-";
		List<Long> old = insertBills(prefix, 3, OLD);
		Date start = new Date();
		assertEquals(ArchiveTaskStatusEnum.SUCCESS, waitEntityTask(schedule(rule(prefix)), "ex_bill", WAIT_MS).getTaskstatus());
		assertEquals(3, count(ARC1, bill, "fid", old));

		// The first 2 of the 3 archived bills are reversed; the third stays archived.
		List<Long> back = old.subList(0, 2);
		// reverse returns a task id outside any schedule, so waitTask is used instead of
		// waitEntityTask.
		long taskId = ArchiveResultApiImpl.get().reverse("ex_bill", "arc1$aa", new ArrayList<Object>(back));
		ArchiveTaskEntity task;
		try {
			task = ArchiveTestSupport.waitTask(taskId, WAIT_MS);
		} finally {
			// Runs even when the wait fails, so an unfinished task holds no entity.
			ArchiveTestSupport.terminateTask(taskId);
		}
		assertEquals(ArchiveTaskTypeEnum.UNARCHIVE, task.getTasktype());
		assertEquals(ArchiveTaskStatusEnum.SUCCESS, task.getTaskstatus());
		assertEquals(2, count(BIZ, "t_ex_bill", "fid", back));
		assertEquals(4, count(BIZ, "t_ex_billentry", "fid", back));
		assertEquals(2, count(BIZ, "t_ex_bill_l", "fid", back));
		assertEquals(0, count(ARC1, bill, "fid", back) + count(ARC1, entry, "fid", back) + count(ARC1, lang, "fid", back));
		assertEquals(1, count(ARC1, bill, "fid", old.subList(2, 3)));
		// Of 3 archived since start, 2 came back, leaving 1.
		assertEquals(1L, ArchiveResultApiImpl.get().count("ex_bill", "arc1$aa", start));
		// ex_material has nothing archived: no task
		assertEquals(0L, ArchiveResultApiImpl.get().reverse("ex_material", "arc1$aa", new ArrayList<Object>(back)));
		// No unarchive task row may exist for ex_material; -1 would mean the count query returned
		// no row.
		assertEquals(0, (int) DB.query(DBRoute.base, "select count(*) from t_cbs_archi_task where fentitynumber = ? and ftasktype = ?",
				new Object[] { "ex_material", "unarchive" }, rs -> rs.next() ? rs.getInt(1) : -1));
	}
}
