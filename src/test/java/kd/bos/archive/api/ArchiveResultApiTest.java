/*
 * Integration tests of the archive result API over rows stored directly through the repositories.
 * They count archived rows of an entity and route since a time, read a schedule's task results,
 * and reverse archived pks into an unarchive task. Each test uses a freshly generated route and
 * ids, so reruns and other tests do not see each other's rows.
 */
package kd.bos.archive.api;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.archive.ArchiveManager;
import kd.bos.archive.api.dto.ScheduleResultInfo;
import kd.bos.archive.api.dto.TaskResultInfo;
import kd.bos.archive.api.factory.ArchiveApiFactory;
import kd.bos.archive.api.service.ArchiveResultApi;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveCrossInfoRepository;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostStart;
import kd.bos.id.ID;

public class ArchiveResultApiTest {

	@BeforeClass
	public static void boot() {
		HostStart.boot();
	}

	@Test
	public void countAndScheduleResultsComeFromStoredTasks() {
		ArchiveTaskRepository tasks = ArchiveTaskRepository.get();
		ArchiveConfigEntity config = new ArchiveConfigEntity();
		config.setId(ID.genLongId());
		config.setEntitynumber("ex_bill");
		config.setMovingType(ArchiveConfigMovingTypeEnum.ARCHIVE);
		long scheduleId = ID.genLongId();
		long recordId = ID.genLongId();
		tasks.insertTask(recordId, ID.longTo36Radix(recordId), scheduleId, Collections.singletonList(config));
		ArchiveTaskEntity task = tasks.loadTaskList(scheduleId).get(0);
		// Moving the task from UNEXECUTED to TERMINATED keeps a dispatcher from taking it and
		// gives the "TERMINATED" result checked below.
		tasks.setNextTaskstatus(task.getId(), ArchiveTaskStatusEnum.UNEXECUTED, ArchiveTaskStatusEnum.TERMINATED);
		String route = "arc1$" + ID.genStringId();
		// One second before now, so the cross info saved next falls after it and counts 3; with a
		// time a minute ahead the same row is not counted and the result is 0.
		Date before = new Date(System.currentTimeMillis() - 1000);
		ArchiveCrossInfoRepository.get().saveCrossInfo(task.getId(), "ex_bill", route, 3);

		ArchiveResultApi api = ArchiveApiFactory.getArchiveResultApi();
		assertEquals(3, api.count("ex_bill", route, before));
		assertEquals(0, api.count("ex_bill", route, new Date(System.currentTimeMillis() + 60000)));

		// The null id in the list is accepted and adds no entry, so the single real schedule id
		// gives exactly one result.
		List<ScheduleResultInfo> infos = api.findScheduleResultInfo(Arrays.asList(scheduleId, null));
		assertEquals(1, infos.size());
		assertEquals(scheduleId, infos.get(0).getScheduleId());
		TaskResultInfo info = infos.get(0).getTaskResultInfoList().get(0);
		assertEquals(task.getId(), info.getTaskId());
		assertEquals("TERMINATED", info.getResult());
		assertEquals("ex_bill", info.getRootEntityName());
		assertEquals(route, info.getArchiveRoute());
		assertEquals(recordId, info.getScheduleRcdId());
	}

	@Test
	public void reverseStoresAnUnarchiveTaskWithItsPks() {
		String route = "arc1$" + ID.genStringId();
		ArchiveResultApi api = ArchiveApiFactory.getArchiveResultApi();
		// Before any archive entity exists for this route, reverse stores nothing and returns 0
		// instead of a task id.
		assertEquals(0, api.reverse("ex_bill", route, Arrays.asList(1L, 2L)));

		long entityId = ArchiveEntityRepository.get().saveArchiveEntity("ex_bill", route);
		long taskId = api.reverse("ex_bill", route, Arrays.asList(7L, 5L));
		ArchiveTaskEntity task = ArchiveTaskRepository.get().loadTask(taskId);
		// the pks are kept, the task is not left for a running dispatcher
		ArchiveTaskRepository.get().setNextTaskstatus(taskId, ArchiveTaskStatusEnum.UNEXECUTED, ArchiveTaskStatusEnum.TERMINATED);
		assertEquals(ArchiveTaskTypeEnum.UNARCHIVE, task.getTasktype());
		assertEquals(entityId, task.getConfigid());
		assertEquals(taskId, task.getRootid());
		// The pks come back as strings in the order they were given, 7 then 5, not sorted.
		assertEquals(Arrays.asList("7", "5"), ArchiveManager.get().loadReversePkList(taskId));
		// Only the entity row is removed here; the terminated task row stays.
		DB.execute(DBRoute.base, "delete from t_cbs_archi_entity where fid = ?", new Object[] { entityId });
	}
}
