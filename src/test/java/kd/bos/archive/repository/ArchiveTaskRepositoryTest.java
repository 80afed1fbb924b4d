/*
 * Drives ArchiveTaskRepository and ArchiveSplitTaskRepository against real task tables. Each test
 * first makes one task through newTask, which records the task id so dropTasks can delete it and
 * its split rows after the class. The tests check that a claim changes a row only once, that a
 * reset makes the task claimable again, and how split tasks are numbered and closed.
 */
package kd.bos.archive.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.task.service.db.split.entity.PairPk;
import kd.bos.archive.task.service.db.split.entity.SplitInfo;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostStart;
import kd.bos.id.ID;

public class ArchiveTaskRepositoryTest {

	/**
	 * Ids of every task made by newTask, gathered across all tests so that dropTasks can remove
	 * them.
	 */
	private static final List<Long> taskIds = new ArrayList<>();

	@BeforeClass
	public static void boot() {
		HostStart.boot();
	}

	/** The tasks made here are never run: they go, so a running dispatcher does not meet them. */
	@AfterClass
	public static void dropTasks() {
		// Split rows are deleted by their task id before the task row itself.
		for (Long id : taskIds) {
			DB.execute(DBRoute.base, "delete from t_cbs_archi_splittask where ftaskid = ?", new Object[] { id });
			DB.execute(DBRoute.base, "delete from t_cbs_archi_task where fid = ?", new Object[] { id });
		}
	}

	/**
	 * Makes one unsaved rule with a fresh id and inserts its task under fresh schedule and record
	 * ids; the record id's base-36 form goes in as the second argument. Because the schedule id is
	 * new, loadTaskList must find exactly the one task just inserted.
	 */
	private static ArchiveTaskEntity newTask(ArchiveConfigMovingTypeEnum movingType) {
		ArchiveConfigEntity config = new ArchiveConfigEntity();
		config.setId(ID.genLongId());
		config.setEntitynumber("ex_bill");
		config.setMovingType(movingType);
		long scheduleId = ID.genLongId();
		long recordId = ID.genLongId();
		ArchiveTaskRepository repo = ArchiveTaskRepository.get();
		assertEquals(1, repo.insertTask(recordId, ID.longTo36Radix(recordId), scheduleId, Collections.singletonList(config)));
		List<ArchiveTaskEntity> tasks = repo.loadTaskList(scheduleId);
		assertEquals(1, tasks.size());
		taskIds.add(tasks.get(0).getId());
		return tasks.get(0);
	}

	@Test
	public void aTaskIsClaimedOnceAndAResetReleasesIt() {
		ArchiveTaskRepository repo = ArchiveTaskRepository.get();
		ArchiveTaskEntity task = newTask(ArchiveConfigMovingTypeEnum.CLEAR);
		// A CLEAR rule yields a DATACLEAN task that starts at TASKSTART, UNEXECUTED, and is its
		// own root.
		assertEquals(ArchiveTaskTypeEnum.DATACLEAN, task.getTasktype());
		assertEquals(ArchiveTaskNodeEnum.TASKSTART, task.getTasknode());
		assertEquals(ArchiveTaskStatusEnum.UNEXECUTED, task.getTaskstatus());
		assertEquals(task.getId(), task.getRootid());

		// The second claim finds the task taken; a CASCADE claim does not apply to an UNEXECUTED task.
		assertEquals(0, repo.updateCascadeExecuting(task.getId(), "n2", "h2", "i2"));
		// Each update returns the number of rows it changed, so 1 means this call won the claim
		// and 0 means it did not.
		assertEquals(1, repo.updateExecuting(task.getId(), "instance=i1@h1", "h1", "i1"));
		assertEquals(0, repo.updateExecuting(task.getId(), "instance=i2@h2", "h2", "i2"));
		// Once the task is claimed, it is no longer offered as unexecuted, and the run instance
		// records the claimant i1.
		assertNull(repo.loadUnexecutedTask(task.getId()));
		assertEquals("i1", repo.loadTask(task.getId()).getRuninstance());

		// Failed and reset: unexecuted again, no run instance, the node kept for the resume.
		assertEquals(1, repo.setNextTaskNode(task.getId(), ArchiveTaskNodeEnum.TASKSTART, ArchiveTaskNodeEnum.PKINSERT));
		assertEquals(1, repo.setNextTaskstatus(task.getId(), ArchiveTaskStatusEnum.EXECUTING, ArchiveTaskStatusEnum.FAILED));
		assertEquals(1, repo.setTaskUnexecuted(task.getId()));
		ArchiveTaskEntity reset = repo.loadTask(task.getId());
		assertEquals(ArchiveTaskStatusEnum.UNEXECUTED, reset.getTaskstatus());
		assertEquals(ArchiveTaskNodeEnum.PKINSERT, reset.getTasknode());
		assertNull(reset.getRuninstance());
		// With the run instance cleared, another instance can now claim the task.
		assertEquals(1, repo.updateExecuting(task.getId(), "instance=i2@h2", "h2", "i2"));
	}

	@Test
	public void splitTasksAreNumberedAndClaimedOnce() {
		ArchiveTaskEntity task = newTask(ArchiveConfigMovingTypeEnum.ARCHIVE);
		// Two splits with pages 1 and 2, each of size 10: i=0 gives keys 1..10 and i=1 gives
		// 101..110.
		List<SplitInfo> splits = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			SplitInfo s = new SplitInfo();
			s.setPageNum(i + 1);
			s.setPageSize(10);
			s.setPairPk(new PairPk());
			s.getPairPk().setHeadPk(100L * i + 1);
			s.getPairPk().setTailPk(100L * i + 10);
			splits.add(s);
		}
		ArchiveSplitTaskRepository repo = ArchiveSplitTaskRepository.get();
		repo.insertSplitTask(task.getId(), task.getEntitynumber(), ArchiveTaskNodeEnum.PKINSERT, splits);
		List<ArchiveSplitTaskEntity> list = repo.loadUnexecutedSplitTaskList(task.getId());
		assertEquals(2, list.size());
		// Seq follows the page numbers, and the head key comes back as the string "101".
		assertEquals(1, list.get(0).getSeq());
		assertEquals(2, list.get(1).getSeq());
		assertEquals("101", list.get(1).getHeadpk());

		long first = list.get(0).getId();
		assertEquals(1, repo.updateSplitTaskExecuting(first));
		// A second claim of the same split changes nothing.
		assertEquals(0, repo.updateSplitTaskExecuting(first));
		assertEquals(1, repo.loadUnexecutedSplitTaskList(task.getId()).size());
		repo.updateSplitTaskSuccess(first);
		// One split remains unclosed: the second, still unexecuted.
		assertEquals(1, repo.countSplitTaskUnclosed(task.getId()));
		// A reset leaves the successful split alone.
		repo.setSplitTaskUnexecuted(task.getId());
		assertEquals(ArchiveTaskStatusEnum.SUCCESS, repo.loadSplitTask(first).getTaskstatus());
	}
}
