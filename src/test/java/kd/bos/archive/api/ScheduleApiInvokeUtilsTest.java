/*
 * Runs an archive schedule end to end through the host scheduler. The test stores bills, a rule
 * and a schedule with one entry, makes a job and plans with ScheduleApiInvokeUtils, and polls the
 * schedule's records until they appear. It holds the entity's dispatch lock through both firings,
 * so the first task waits, and the task is only expected to archive the old bills after the lock
 * is released. The finally blocks unlock, terminate the schedule and delete its rows even when an
 * assertion fails.
 */
package kd.bos.archive.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.archive.api.dto.ArchivePlan;
import kd.bos.archive.api.util.ScheduleApiInvokeUtils;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.task.ArchiveTestSupport;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.id.ID;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/** An archive schedule run by the host scheduler: job and plan made through ScheduleApiInvokeUtils. */
public class ScheduleApiInvokeUtilsTest {

	/** Of the tests only this class starts the scheduler (the host's start does it outside them); stopping it ends the plans made here. */
	@BeforeClass
	public static void boot() {
		ArchiveTestSupport.bootAndStart();
		ScheduleServiceHelper.startScheduler();
	}

	@AfterClass
	public static void stop() {
		ScheduleServiceHelper.stopScheduler();
	}

	/**
	 * A plan starting now, every minute, fires on the next tick: a schedule record and a task that archives the 2 old
	 * bills. A second firing while the task waits (the test holds the entity's dispatch lock; a one-time plan of the same
	 * job) makes no task; updatePlan to a later start moves the next firing there.
	 */
	@Test
	public void planRunsScheduleAndUpdateDelaysIt() throws Exception {
		String prefix = "L" + ID.genLongId() + "-";
		// Two bills fall before the filter's cutoff and one after it, all under a fresh prefix, so
		// only the two old ones match the rule and the recent one checks that nothing else moves.
		List<Long> old = ArchiveTestSupport.insertBills(prefix, 2, "2019-06-01 00:00:00");
		List<Long> recent = ArchiveTestSupport.insertBills(prefix, 1, "2023-06-01 00:00:00");
		long ruleId = ArchiveTestSupport.rule("ex_bill", ArchiveTestSupport.archiveDatabase("arc1$aa"), ArchiveTestSupport.billFilter(prefix, "2021-01-01"));
		long scheduleId = ID.genLongId();
		DB.execute(DBRoute.base, "insert into t_cbs_archi_schedule (fid,fnumber,fname,fenable,fcreatetime,fmodifytime) values (?,?,?,?,?,?)",
				new Object[] { scheduleId, "L-" + scheduleId, "L schedule", "1", new Date(), new Date() });
		DB.execute(DBRoute.base, "insert into t_cbs_archi_scheduleentry (fentryid,fid,fseq,fconfigid) values (?,?,?,?)",
				new Object[] { ID.genLongId(), scheduleId, 1, ruleId });
		String jobNumber = "L-" + scheduleId;
		String jobId = ScheduleApiInvokeUtils.createJob(scheduleId, jobNumber);
		// The lock is held from before the first plan until the inner finally block, which keeps
		// the first task waiting while the second firing is checked.
		DLock hold = DLock.create(ArchiveService.getArchiveTaskLockKey(RequestContext.get().getAccountId(), "ex_bill"));
		assertTrue(hold.tryLock(ArchiveTestSupport.WAIT_MS));
		try {
			long start = System.currentTimeMillis();
			// The plan starts now, ends a day later (86,400,000 ms) and repeats every minute, so
			// after the first tick the next fire time is start + 60,000 ms.
			String planId = ScheduleApiInvokeUtils.createPlan(new ArchivePlan(new Date(start), new Date(start + 86_400_000L), ArchiveRepeatModeEnum.ByMinutes, 1),
					jobId, jobNumber);
			// Polls every 200 ms for up to 30 s; on timeout the assertion after the loop reports
			// the failure.
			long deadline = System.currentTimeMillis() + 30_000L;
			while (records(scheduleId).isEmpty() && System.currentTimeMillis() < deadline) {
				Thread.sleep(200);
			}
			assertEquals(Collections.singletonList(1), records(scheduleId));
			// start is read before createPlan, so the expected next firing is exactly one minute
			// after that millisecond.
			assertEquals(Long.valueOf(start + 60_000L), ScheduleServiceHelper.getNextFireTime(planId));
			// The task count after the first firing; after the second firing it must be unchanged.
			int tasks = ArchiveTaskRepository.get().loadTaskList(scheduleId).size();

			ScheduleApiInvokeUtils.createPlan(new ArchivePlan(new Date(), new Date(start + 86_400_000L), ArchiveRepeatModeEnum.NONE, 1),
					jobId, jobNumber);
			deadline = System.currentTimeMillis() + 30_000L;
			while (records(scheduleId).size() < 2 && System.currentTimeMillis() < deadline) {
				Thread.sleep(200);
			}
			// Oldest first: the first firing recorded 1 task, and the one-time firing recorded 0.
			assertEquals(Arrays.asList(1, 0), records(scheduleId));
			assertEquals(tasks, ArchiveTaskRepository.get().loadTaskList(scheduleId).size());

			Date later = new Date(start + 7_200_000L);
			// The plan record is built in memory with the number jobNumber + "_SKDP_S"; moving the
			// start two hours later (7,200,000 ms) makes the next fire time that instant.
			ScheduleApiInvokeUtils.updatePlan(planRecord(planId, jobNumber + "_SKDP_S", jobId),
					new ArchivePlan(later, new Date(start + 86_400_000L), ArchiveRepeatModeEnum.ByMinutes, 1));
			assertEquals(Long.valueOf(later.getTime()), ScheduleServiceHelper.getNextFireTime(planId));
		} finally {
			hold.unlock();
		}
		// After unlock, the task from the first firing can run: it must end SUCCESS with the 2 old
		// bills in the arc1$aa logic table, none of them left in the business table, and the
		// recent bill still there.
		try {
			ArchiveTaskEntity task = ArchiveTestSupport.waitEntityTask(scheduleId, "ex_bill", ArchiveTestSupport.WAIT_MS);
			assertEquals(ArchiveTaskStatusEnum.SUCCESS, task.getTaskstatus());
			assertEquals(2, ArchiveTestSupport.count(ArchiveTestSupport.ARC1, ArchiveTestSupport.logicTable("ex_bill", "arc1$aa", "t_ex_bill"), "fid", old));
			assertEquals(0, ArchiveTestSupport.count(ArchiveTestSupport.BIZ, "t_ex_bill", "fid", old));
			assertEquals(1, ArchiveTestSupport.count(ArchiveTestSupport.BIZ, "t_ex_bill", "fid", recent));
		} finally {
			// Cleanup runs whatever the assertions did: terminate first, then delete the records,
			// the entry and the schedule head.
			ArchiveTestSupport.terminate(scheduleId);
			DB.execute(DBRoute.base, "delete from t_cbs_archi_schedulercd where fscheduleid = ?", new Object[] { scheduleId });
			DB.execute(DBRoute.base, "delete from t_cbs_archi_scheduleentry where fid = ?", new Object[] { scheduleId });
			DB.execute(DBRoute.base, "delete from t_cbs_archi_schedule where fid = ?", new Object[] { scheduleId });
		}
	}

	/** Task counts of the schedule's records, oldest first. */
	private static List<Integer> records(long scheduleId) {
		// Ordered by create time with fid breaking ties, so two records of the same instant keep a
		// stable order.
		return DB.query(DBRoute.base, "select ftaskcount from t_cbs_archi_schedulercd where fscheduleid = ? order by fcreatetime, fid",
				new Object[] { scheduleId }, rs -> {
					List<Integer> list = new ArrayList<>();
					while (rs.next()) {
						list.add(rs.getInt(1));
					}
					return list;
				});
	}

	/** The scheduler's stored plan record as updatePlan reads it: id (the plan's), number, job (with id), txthost. */
	private static DynamicObject planRecord(String planId, String number, String jobId) {
		// Only the properties that updatePlan reads are declared; txthost is declared but left
		// unset, and job carries only its id.
		DynamicObjectType jobType = new DynamicObjectType("sch_job", "t_sch_job", "base");
		jobType.setPrimaryKey(new DynamicSimpleProperty("id", "fid", "string", null));
		DynamicObjectType planType = new DynamicObjectType("sch_plan", "t_sch_plan", "base");
		planType.setPrimaryKey(new DynamicSimpleProperty("id", "fid", "string", null));
		planType.addProperty(new DynamicSimpleProperty("number", "fnumber", "string", null));
		planType.addProperty(new DynamicSimpleProperty("txthost", "ftxthost", "string", null));
		planType.addProperty(new DynamicComplexProperty("job", "fjobid", "basedata", null, jobType));
		DynamicObject job = new DynamicObject(jobType);
		job.set("id", jobId);
		DynamicObject plan = new DynamicObject(planType);
		plan.set("id", planId);
		plan.set("number", number);
		plan.set("job", job);
		return plan;
	}
}
