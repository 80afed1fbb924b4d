/*
 * Runs the archive service for real and watches how it treats its tasks: retries, recovery of a
 * task left by a vanished instance, paused tables, disabled accounts, waking on a heartbeat, and
 * stopping. boot overrides five settings and starts the service. Each test inserts uniquely
 * prefixed bills, makes a rule and a schedule, and then polls the stored task rows through await
 * or ArchiveTestSupport until the expected state appears. cleanup terminates each schedule so that
 * no leftover task holds ex_bill for a later test. Some checks read the live stack of the
 * dispatcher timer thread to tell whether it is idle or inside a dispatch.
 */
package kd.bos.archive.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.archive.ArchiveManager;
import kd.bos.archive.api.dto.ArchiveDatabase;
import kd.bos.archive.config.AccountEnable;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.task.ArchiveTestSupport;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostStart;
import kd.bos.id.ID;

/**
 * The running service's care of its tasks: retry, recovery of abandoned tasks, pause, account switch, heartbeat, stop.
 */
public class ArchiveServiceCareTest {

	/**
	 * The route of the business tables holding the bills being moved.
	 */
	private static final DBRoute BIZ = ArchiveTestSupport.BIZ;

	/**
	 * Key/value pairs applied in boot and put back in restore from saved: retry limit 2, retry
	 * delay 2000 ms, retry interval 0, abort retry on, running timeout 0. Tests that change one of
	 * these set it back in their finally blocks.
	 */
	private static final String[][] SETTINGS = { { "archive.task.retry.limit", "2" }, { "archive.task.retry.delay", "2000" },
			{ "archive.task.retry.interval", "0" }, { "archive.task.abortretry.enable", "true" }, { "archive.task.running.timeout", "0" } };
	private static List<String> saved;
	/**
	 * The thread name that timerFrames matches to find dispatcher timers.
	 */
	private static final String TIMER = "ARCHIVE-MOVE-TASK";
	/**
	 * A bill date earlier than the 2021-01-01 cutoff used by billRule, so these bills match.
	 */
	private static final String OLD = "2019-06-01 00:00:00";
	private static ArchiveDatabase arc1aa;

	@BeforeClass
	public static void boot() {
		saved = ArchiveTestSupport.setProperties(SETTINGS);
		ArchiveTestSupport.bootAndStart();
		// ex_billchild is set up on the host with a display name for the abandoned-task test,
		// which archives that entity.
		HostStart.billSet("ex_billchild", "示例下游单据");
		arc1aa = ArchiveTestSupport.archiveDatabase("arc1$aa");
	}

	@AfterClass
	public static void restore() {
		ArchiveTestSupport.restoreProperties(SETTINGS, saved);
	}

	/** Only FAILED tasks retry (the retry limit is tested through the schedule below). */
	@Test
	public void onlyFailedTasksRetry() {
		// A task that is still EXECUTING does not qualify, even with zero retries.
		assertFalse(ArchiveService.isCanRetry(task(ArchiveTaskStatusEnum.EXECUTING, 0, null)));
	}

	/** The retry interval: a second retry waits until the interval (ms) since the last retry has passed. */
	@Test
	public void retryIntervalRule() {
		// With a 60000 ms interval, a retry made 1000 ms ago is too recent, while one made 61000
		// ms ago qualifies. The finally block puts the value back to 0, as in SETTINGS.
		ArchiveTestSupport.setProperty("archive.task.retry.interval", "60000");
		try {
			long now = System.currentTimeMillis();
			assertFalse(ArchiveService.isCanRetry(task(ArchiveTaskStatusEnum.FAILED, 1, new Date(now - 1000))));
			assertTrue(ArchiveService.isCanRetry(task(ArchiveTaskStatusEnum.FAILED, 1, new Date(now - 61000))));
		} finally {
			ArchiveTestSupport.setProperty("archive.task.retry.interval", "0");
		}
	}

	/** A task failing once (its rule names a database that does not exist) runs again after the retry delay and ends successful. */
	@Test
	public void failedTaskRunsAgainAfterRetryDelay() throws Exception {
		// The fresh id in the prefix keeps these bills apart from rows left by other tests or
		// runs.
		String prefix = "I11R" + ID.genLongId() + "-";
		List<Long> bills = ArchiveTestSupport.insertBills(prefix, 2, OLD);
		long ruleId = billRule(prefix);
		// This returns the id of the database record it creates, which cleanup deletes.
		long dbId = ArchiveTestSupport.pointRuleToMissingDatabase(ruleId);
		long scheduleId = ArchiveTestSupport.schedule(ruleId);
		try {
			ArchiveTaskEntity failed = await(scheduleId, "ex_bill", t -> t.getTaskstatus() == ArchiveTaskStatusEnum.FAILED, 60_000);
			long seen = System.currentTimeMillis();
			assertEquals(0, failed.getRetrytimes());
			// The rule now points back at arc1$aa, so the retry can succeed.
			DB.execute(DBRoute.base, "update t_cbs_archi_config set fgroupid = ? where fid = ?", new Object[] { arc1aa.getId(), ruleId });

			ArchiveTaskEntity t = await(scheduleId, "ex_bill", x -> x.getTaskstatus() == ArchiveTaskStatusEnum.SUCCESS, 90_000);
			assertEquals(1, t.getRetrytimes());
			// seen is taken only after polling noticed the failure, so the gap is measured against
			// 1000 ms rather than the full 2000 ms delay.
			assertTrue(t.getLastretrytime().getTime() - seen >= 1000);
			// No bill is left in the source table, which shows the rows were moved.
			assertEquals(0, ArchiveTestSupport.count(BIZ, "t_ex_bill", "fid", bills));
		} finally {
			cleanup(scheduleId, dbId);
		}
	}

	/** A schedule firing while its last run is unfinished retries the failed task instead of making new ones; past the limit it stays FAILED. */
	@Test
	public void scheduleRetriesFailedTaskUntilRetryLimit() throws Exception {
		// A limit of 1 and a ten-minute delay keep any timed retry from firing during the test, so
		// the schedule firings below are what retry the task.
		ArchiveTestSupport.setProperty("archive.task.retry.limit", "1");
		ArchiveTestSupport.setProperty("archive.task.retry.delay", "600000");
		String prefix = "I11L" + ID.genLongId() + "-";
		ArchiveTestSupport.insertBills(prefix, 1, OLD);
		long ruleId = billRule(prefix);
		long dbId = ArchiveTestSupport.pointRuleToMissingDatabase(ruleId);
		long scheduleId = ArchiveTestSupport.schedule(ruleId);
		try {
			await(scheduleId, "ex_bill", t -> t.getTaskstatus() == ArchiveTaskStatusEnum.FAILED, 60_000);
			// The task count before the firings; the final assert shows that firings create no new
			// tasks.
			int tasks = ArchiveTaskRepository.get().loadTaskList(scheduleId).size();

			// At most 30 firings, one second apart, stopping as soon as the first retry is
			// recorded.
			for (int i = 0; i < 30 && bill(scheduleId).getRetrytimes() == 0; i++) {
				// a firing while a dispatch pass holds the entity's lock skips the retry; the next firing retries
				ArchiveService.scheduleArchiveTask(scheduleId);
				Thread.sleep(1000);
			}
			ArchiveTaskEntity t = await(scheduleId, "ex_bill", x -> x.getRetrytimes() == 1 && x.getTaskstatus() == ArchiveTaskStatusEnum.FAILED, 60_000);
			// One more firing after the limit is reached; two seconds later the task must be
			// unchanged.
			ArchiveService.scheduleArchiveTask(scheduleId);
			Thread.sleep(2000);
			t = ArchiveTaskRepository.get().loadTask(t.getId());
			assertEquals(ArchiveTaskStatusEnum.FAILED, t.getTaskstatus());
			assertEquals(1, t.getRetrytimes());
			assertEquals(tasks, ArchiveTaskRepository.get().loadTaskList(scheduleId).size());
		} finally {
			ArchiveTestSupport.setProperty("archive.task.retry.limit", "2");
			ArchiveTestSupport.setProperty("archive.task.retry.delay", "2000");
			cleanup(scheduleId, dbId);
		}
	}

	/** An executing task of an instance missing from the ZooKeeper node list, whose latest log is old, is reset, logged and run. */
	@Test
	public void abandonedExecutingTaskIsResetAndRun() throws Exception {
		String prefix = "I11A" + ID.genLongId() + "-";
		List<Long> rows = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			rows.add(ID.genLongId());
			DB.execute(BIZ, "insert into t_ex_billchild (fid,fbillno,fsrcbillid,fqty,fremark,fmodifytime) values (?,?,?,?,?,?)",
					new Object[] { rows.get(i), prefix + i, 0L, 1, "r", new Date() });
		}
		long ruleId = ArchiveTestSupport.rule("ex_billchild", arc1aa,
				"{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"like\",\"value\":\"" + prefix + "%\"}]}");
		// The task is its own root (frootid takes taskId) and has schedule id 0, so only the
		// recovery of abandoned tasks can pick it up.
		long taskId = ID.genLongId();
		// Two hours ago, used for both the task row and its only log row, so the latest log is
		// old.
		Date old = new Date(System.currentTimeMillis() - 2 * 3600_000L);
		// Marked EXECUTING by instance i11gone on gonehost, which is not a running node.
		DB.execute(DBRoute.base, "insert into t_cbs_archi_task (fid,fentitynumber,ftasktype,ftasknode,ftaskstatus,fconfigid,fscheduleid,fschedulercdid,"
				+ "fbatchnum,fparentid,frootid,fbarriercount,fretrytimes,ftotalcount,fpendingcount,frunnode,fhost,fruninstance,fcreatetime,fmodifytime)"
				+ " values (?,?,?,?,?,?,0,0,' ',0,?,0,0,0,0,?,?,?,?,?)",
				new Object[] { taskId, "ex_billchild", ArchiveTaskTypeEnum.ARCHIVE.getKey(), ArchiveTaskNodeEnum.TASKSTART.getKey(),
						ArchiveTaskStatusEnum.EXECUTING.getKey(), ruleId, taskId, "instance=i11gone@gonehost", "gonehost", "i11gone", old, old });
		// The task's only log row, dated at the same old time.
		DB.execute(DBRoute.base, "insert into t_cbs_archi_log (fid,ftaskid,fentitynumber,fmessage,ftype,fcreatetime) values (?,?,?,?,?,?)",
				new Object[] { ID.genLongId(), taskId, "ex_billchild", "last sign of the lost node", "MOVINGHANDLER", old });
		try {
			ArchiveTaskEntity t = ArchiveTestSupport.waitTask(taskId, 90_000);
			assertEquals(ArchiveTaskStatusEnum.SUCCESS, t.getTaskstatus());
			assertEquals(2L, t.getTotalcount());
			assertEquals(0, ArchiveTestSupport.count(BIZ, "t_ex_billchild", "fid", rows));
			// Recovery must have written a log whose message begins with this prefix.
			assertTrue(DB.query(DBRoute.base, "select 1 from t_cbs_archi_log where ftaskid = ? and fmessage like ?",
					new Object[] { taskId, "后台任务重试操作%" }, rs -> rs.next()));
		} finally {
			DB.execute(DBRoute.base, "update t_cbs_archi_task set ftaskstatus = '4' where fid = ? and ftaskstatus <> '2'", new Object[] { taskId });
		}
	}

	/** While the main table is paused the dispatched task moves nothing; it finishes once unpaused. */
	@Test
	public void pausedTableTaskWaitsUntilUnpaused() throws Exception {
		String prefix = "I11P" + ID.genLongId() + "-";
		List<Long> bills = ArchiveTestSupport.insertBills(prefix, 2, OLD);
		// The table is paused under its upper-case name and released below under the lower-case
		// one, so the test relies on both naming the same table.
		ArchiveManager.get().notifyTaskPaused(true, "T_EX_BILL");
		long scheduleId = 0;
		try {
			scheduleId = ArchiveTestSupport.schedule(billRule(prefix));
			ArchiveTaskEntity t = await(scheduleId, "ex_bill", x -> x.getTaskstatus() != ArchiveTaskStatusEnum.UNEXECUTED, 60_000);
			// Three more seconds after dispatch: the task must still be EXECUTING and both bills
			// still in place.
			Thread.sleep(3000);
			t = ArchiveTaskRepository.get().loadTask(t.getId());
			assertEquals(ArchiveTaskStatusEnum.EXECUTING, t.getTaskstatus());
			assertEquals(2, ArchiveTestSupport.count(BIZ, "t_ex_bill", "fid", bills));
			ArchiveManager.get().notifyTaskPaused(false, "t_ex_bill");
			assertEquals(ArchiveTaskStatusEnum.SUCCESS, ArchiveTestSupport.waitEntityTask(scheduleId, "ex_bill", 90_000).getTaskstatus());
			assertEquals(0, ArchiveTestSupport.count(BIZ, "t_ex_bill", "fid", bills));
		} finally {
			// Unpausing again in finally keeps a failed assertion from leaving the table paused
			// for later tests.
			ArchiveManager.get().notifyTaskPaused(false, "t_ex_bill");
			cleanup(scheduleId, 0);
		}
	}

	/** A disabled account gets no dispatch; its task runs once the account is enabled again. */
	@Test
	public void disabledAccountTasksWaitUntilEnabled() throws Exception {
		String prefix = "I11E" + ID.genLongId() + "-";
		ArchiveTestSupport.insertBills(prefix, 1, OLD);
		long ruleId = billRule(prefix);
		// The account is disabled before the schedule exists, so no task can be dispatched between
		// the two steps.
		AccountEnable.setAccountEnable(false);
		long scheduleId = 0;
		try {
			// a pass that began before the switch may still dispatch: wait until the dispatcher is between passes
			waitFor(() -> timerFrames().stream().allMatch(f -> !hasServiceFrame(f)), 30_000);
			scheduleId = ArchiveTestSupport.schedule(ruleId);
			Thread.sleep(3000);
			// Three seconds after scheduling, the task is still waiting.
			assertEquals(ArchiveTaskStatusEnum.UNEXECUTED, bill(scheduleId).getTaskstatus());
			AccountEnable.setAccountEnable(true);
			assertEquals(ArchiveTaskStatusEnum.SUCCESS, ArchiveTestSupport.waitEntityTask(scheduleId, "ex_bill", 90_000).getTaskstatus());
		} finally {
			AccountEnable.setAccountEnable(true);
			cleanup(scheduleId, 0);
		}
	}

	/** A dispatcher parked because every account was empty wakes at once on a heartbeat and dispatches the new task. */
	@Test
	public void heartbeatWakesIdleDispatcherAtOnce() throws Exception {
		String prefix = "I11H" + ID.genLongId() + "-";
		ArchiveTestSupport.insertBills(prefix, 1, OLD);
		long ruleId = billRule(prefix);
		// The setting is 0 during this test and is set to 100000000 afterwards; the test only goes
		// on once dispatcherParked sees the dispatcher in its idle wait.
		ArchiveTestSupport.setProperty("archive.task.emptyloop.times", "0");
		long scheduleId = 0;
		try {
			waitFor(ArchiveServiceCareTest::dispatcherParked, 30_000);
			scheduleId = ArchiveTestSupport.schedule(ruleId);
			// This heartbeat for ex_bill is what must wake the parked dispatcher.
			ArchiveService.get().submitChangeTask("ex_bill");
			long woken = System.currentTimeMillis();
			await(scheduleId, "ex_bill", x -> x.getTaskstatus() != ArchiveTaskStatusEnum.UNEXECUTED, 5_000);
			// The task left UNEXECUTED within 5 s of the heartbeat.
			assertTrue(System.currentTimeMillis() - woken < 5_000);
		} finally {
			// After restoring the setting, a second heartbeat wakes the dispatcher again, and the
			// scheduled task must finish before cleanup terminates the schedule.
			ArchiveTestSupport.setProperty("archive.task.emptyloop.times", "100000000");
			ArchiveService.get().submitChangeTask("ex_bill");
			if (scheduleId != 0) {
				assertEquals(ArchiveTaskStatusEnum.SUCCESS, ArchiveTestSupport.waitEntityTask(scheduleId, "ex_bill", 90_000).getTaskstatus());
			}
			cleanup(scheduleId, 0);
		}
	}

	/** stop() ends the timer of a started service; a stopped service does not start again. */
	@Test
	public void stopEndsTheService() throws Exception {
		// Timer threads of the service already started in boot are counted, so only this new
		// instance's thread is measured.
		int before = timerFrames().size();
		ArchiveService s = new ArchiveService();
		s.start();
		assertEquals(before + 1, timerFrames().size());
		s.stop();
		waitFor(() -> timerFrames().size() == before, 10_000);
		// Starting a stopped service adds no timer thread.
		s.start();
		assertEquals(before, timerFrames().size());
	}

	/** isLogEntity follows the metadata, loadArchivePlanName and loadHasArchiveEntity the stored records. */
	@Test
	public void publicHelpersAnswerFromRecordsAndMetadata() {
		assertTrue(ArchiveService.isLogEntity("ex_log"));
		assertFalse(ArchiveService.isLogEntity("ex_bill"));
		assertEquals(arc1aa.getName(), ArchiveService.loadArchivePlanName("arc1$aa"));
		assertNull(ArchiveService.loadArchivePlanName("i11none$aa"));
		// A fresh entity name, so no archived-entity record can exist for it yet.
		String entity = "i11_" + ID.genLongId();
		assertNull(ArchiveService.loadHasArchiveEntity(entity));
		ArchiveEntityRepository.get().saveArchiveEntity(entity, "arc2$aa");
		try {
			assertEquals(Collections.singletonList("arc2$aa"), ArchiveService.loadHasArchiveEntity(entity));
		} finally {
			DB.execute(DBRoute.base, "delete from t_cbs_archi_entity where fentitynumber = ?", new Object[] { entity });
		}
	}

	// ---- helpers

	private static ArchiveTaskEntity task(ArchiveTaskStatusEnum status, int retrytimes, Date lastRetry) {
		// An unsaved task with only status, retry count and last retry time set, for the
		// isCanRetry checks.
		ArchiveTaskEntity t = new ArchiveTaskEntity();
		t.setTaskstatus(status);
		t.setRetrytimes(retrytimes);
		t.setLastretrytime(lastRetry);
		return t;
	}

	/** An enabled ex_bill rule into arc1$aa: billno like prefix% and billdate before 2021. */
	private static long billRule(String prefix) {
		return ArchiveTestSupport.rule("ex_bill", arc1aa, ArchiveTestSupport.billFilter(prefix, "2021-01-01"));
	}

	/** Unfinished tasks of the schedule would hold their entities: terminate them; drop the test database record. */
	private static void cleanup(long scheduleId, long dbId) {
		if (scheduleId != 0) {
			ArchiveTestSupport.terminate(scheduleId);
		}
		if (dbId != 0) {
			DB.execute(DBRoute.base, "delete from t_cbs_archi_database where fid = ?", new Object[] { dbId });
		}
	}

	/**
	 * Returns the first ex_bill task of the schedule, or null when there is none yet.
	 */
	private static ArchiveTaskEntity bill(long scheduleId) {
		for (ArchiveTaskEntity t : ArchiveTaskRepository.get().loadTaskList(scheduleId)) {
			if ("ex_bill".equals(t.getEntitynumber())) {
				return t;
			}
		}
		return null;
	}

	private interface TaskCheck {
		boolean test(ArchiveTaskEntity t);
	}

	/**
	 * Reloads the schedule's tasks every 100 ms until one of the given entity passes the check. On
	 * timeout it throws, showing the last list it loaded.
	 */
	private static ArchiveTaskEntity await(long scheduleId, String entity, TaskCheck check, long timeoutMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		List<ArchiveTaskEntity> last = null;
		while (System.currentTimeMillis() < deadline) {
			last = ArchiveTaskRepository.get().loadTaskList(scheduleId);
			for (ArchiveTaskEntity t : last) {
				if (entity.equals(t.getEntitynumber()) && check.test(t)) {
					return t;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError(entity + " task of schedule " + scheduleId + " not as expected: " + last);
	}

	private static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		// The condition is tested before the deadline, so a condition already true returns at
		// once, and the wait may run one 20 ms sleep past timeoutMs.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("condition not reached in " + timeoutMs + " ms");
			}
			Thread.sleep(20);
		}
	}

	/** Stacks of the live dispatcher timer threads. */
	private static List<StackTraceElement[]> timerFrames() {
		List<StackTraceElement[]> list = new ArrayList<>();
		// A snapshot of every live thread's stack; only the threads named ARCHIVE-MOVE-TASK are
		// kept.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (TIMER.equals(e.getKey().getName()) && e.getKey().isAlive()) {
				list.add(e.getValue());
			}
		}
		return list;
	}

	/**
	 * True when any frame of the stack belongs to ArchiveService, meaning that thread is inside a
	 * dispatch pass.
	 */
	private static boolean hasServiceFrame(StackTraceElement[] frames) {
		for (StackTraceElement f : frames) {
			if (f.getClassName().equals(ArchiveService.class.getName())) {
				return true;
			}
		}
		return false;
	}

	/** Some dispatcher waits in the start loop itself (the long idle wait), not in a dispatch. */
	private static boolean dispatcherParked() {
		for (StackTraceElement[] frames : timerFrames()) {
			int i = 0;
			// Leading Object frames (the wait itself) are skipped. For [Object.wait, Object.wait,
			// ArchiveService.lambda$start..., ...], i stops at 2, and that frame makes the thread
			// count as parked.
			while (i < frames.length && frames[i].getClassName().equals(Object.class.getName())) {
				i++;
			}
			// i > 0 requires the thread to be waiting in Object, and i < frames.length keeps the
			// index inside the array.
			if (i > 0 && i < frames.length && frames[i].getClassName().equals(ArchiveService.class.getName())
					&& frames[i].getMethodName().startsWith("lambda$start")) {
				return true;
			}
		}
		return false;
	}
}
