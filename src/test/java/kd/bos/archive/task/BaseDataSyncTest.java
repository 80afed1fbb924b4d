/*
 * Checks, through the running archive service and the BIZ and ARC1 databases, that a scheduled
 * ex_bill rule whose filter archives no bill still copies both seeded materials and their
 * localized rows to ARC1. The single test runs three phases in order, each building on the state
 * left by the one before: a first schedule run, a second run after one material is changed, and a
 * hand-built resumed DATASYNC task. syncTask picks the sync task of each run by creation order.
 * The finally block removes the tasks, the schedule, the rule and the seeded rows even when an
 * assertion fails.
 */
package kd.bos.archive.task;

import static kd.bos.archive.task.ArchiveTestSupport.ARC1;
import static kd.bos.archive.task.ArchiveTestSupport.BIZ;
import static kd.bos.archive.task.ArchiveTestSupport.WAIT_MS;
import static kd.bos.archive.task.ArchiveTestSupport.count;
import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.archive.entity.ArchiveConfigRefbdEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.progress.MainTaskProgress;
import kd.bos.archive.repository.ArchiveConfigRefbdRepository;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.ArchiveService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/**
 * Copying referenced base data: a schedule run of an ex_bill rule lists ex_material in the rule's basedata rows and its
 * DATASYNC task copies the materials to the archive database; a material changed later is copied again, without a duplicate.
 */
public class BaseDataSyncTest {

	@BeforeClass
	public static void boot() {
		ArchiveTestSupport.bootAndStart();
	}

	@Test
	public void copiesReferencedMaterialToArchiveDatabase() throws Exception {
		// A unique prefix per run keeps the seeded fnumber and fbillno values from clashing with
		// rows left by other runs.
		String prefix = "K" + ID.genLongId() + "-";
		long materialId = ID.genLongId();
		long otherId = ID.genLongId();
		long billId = ID.genLongId();
		// Only materialId is referenced by the bill, yet both ids are seeded and the ARC1 count of
		// 2 below expects both of them.
		List<Long> materials = Arrays.asList(materialId, otherId);
		for (long id : materials) {
			DB.execute(BIZ, "insert into t_ex_material (fid,fnumber,fname,fmodifytime) values (?,?,?,?)",
					new Object[] { id, prefix + id, "material v1", new Date() });
			// One zh_CN row per material, so each count over both ids is 2.
			DB.execute(BIZ, "insert into t_ex_material_l (fpkid,fid,flocaleid,fname) values (?,?,?,?)", new Object[] { ID.genStringId(), id, "zh_CN", "物料" });
		}
		// a recent bill: the rule (bills before 2021) archives nothing, the bill only references the material
		DB.execute(BIZ, "insert into t_ex_bill (fid,fbillno,fbilldate,fname,fmaterialid,fmodifytime) values (?,?,?,?,?,?)",
				new Object[] { billId, prefix + "B", Timestamp.valueOf("2023-06-01 00:00:00"), "bill", materialId, new Date() });
		// Created before the try, so the finally block can delete the rule's config rows by
		// ruleId.
		long ruleId = ArchiveTestSupport.rule("ex_bill", ArchiveTestSupport.archiveDatabase("arc1$aa"), ArchiveTestSupport.billFilter(prefix, "2021-01-01"));
		// the rule's rows: only a basedata no longer referenced, added automatically (custom "0")
		DB.execute(DBRoute.base, "delete from t_cbs_archi_config_e where fid = ?", new Object[] { ruleId });
		// After the schedule the assertions expect this ex_gone row to be gone and ex_material to
		// be the only row, still with custom "0".
		ArchiveConfigRefbdRepository.get().insertLackedNum(Collections.singletonList(new Object[] { ruleId, ID.genLongId(), 1, "ex_gone", "gone", "ex_gone", "0", "" }));
		// Stays 0 if schedule() throws, and the finally block then skips terminating the schedule
		// and deleting its tasks.
		long scheduleId = 0;
		try {
			scheduleId = ArchiveTestSupport.schedule(ruleId);
			// Read straight after schedule returns, before any wait for tasks, so the rows are
			// expected to be rewritten by then.
			List<ArchiveConfigRefbdEntity> rows = ArchiveConfigRefbdRepository.get().loadConfigRefbdList(ruleId);
			assertEquals(1, rows.size());
			assertEquals("ex_material", rows.get(0).getBdnumber());
			assertEquals("0", rows.get(0).getCustom());
			// Index 0 is this first run's sync task; syncTask waits for every task of the schedule
			// before picking it.
			assertEquals(ArchiveTaskStatusEnum.SUCCESS, syncTask(scheduleId, 0).getTaskstatus());
			assertEquals("material v1", archivedName(materialId));
			assertEquals(2, count(ARC1, "t_ex_material_l", "fid", materials));

			// next run: the changed material is copied again, the unchanged one is not (its archived copy keeps a mark)
			DB.execute(ARC1, "update t_ex_material set fname = ? where fid = ?", new Object[] { "kept", otherId });
			// The new fmodifytime lies after the first run, while otherId keeps its older time.
			DB.execute(BIZ, "update t_ex_material set fname = ?, fmodifytime = ? where fid = ?", new Object[] { "material v2", new Date(), materialId });
			// A second run of the same schedule; its sync task is the later one by creation time,
			// hence index 1 below.
			ArchiveService.scheduleArchiveTask(scheduleId);
			assertEquals(ArchiveTaskStatusEnum.SUCCESS, syncTask(scheduleId, 1).getTaskstatus());
			assertEquals("material v2", archivedName(materialId));
			assertEquals("kept", archivedName(otherId));
			// Still 2 rows in each table, so the recopied material replaced its archived row
			// instead of adding a second one.
			assertEquals(2, count(ARC1, "t_ex_material", "fid", materials));
			assertEquals(2, count(ARC1, "t_ex_material_l", "fid", materials));

			// a DATASYNC task resumed at PKINSERT selects after the time its first run stored (here later than every row)
			long resumedId = ID.genLongId();
			// The row is written with status "4" and switched to "0" only after its progress has
			// been stored below, and its own id is its root id.
			DB.execute(DBRoute.base, "insert into t_cbs_archi_task (fid,fentitynumber,ftasktype,ftasknode,ftaskstatus,fconfigid,fscheduleid,frootid,fcreatetime,fmodifytime) "
					+ "values (?,?,?,?,?,?,?,?,?,?)", new Object[] { resumedId, "ex_material", "datasync", "pkinsert", "4", ruleId, scheduleId, resumedId, new Date(), new Date() });
			MainTaskProgress progress = MainTaskProgress.of(resumedId, "ex_material", null);
			// 86,400,000 ms is one day ahead of now, so every seeded fmodifytime is older, the
			// resumed task selects no row and its total count is 0.
			progress.setMaxModifytime(new Date(System.currentTimeMillis() + 86400_000L));
			progress.store(true);
			DB.execute(DBRoute.base, "update t_cbs_archi_task set ftaskstatus = '0' where fid = ?", new Object[] { resumedId });
			ArchiveTaskEntity resumed = ArchiveTestSupport.waitTask(resumedId, WAIT_MS);
			assertEquals(ArchiveTaskStatusEnum.SUCCESS, resumed.getTaskstatus());
			assertEquals(0L, resumed.getTotalcount());
		} finally {
			// Each task's split tasks are deleted before the task row itself.
			if (scheduleId != 0) {
				ArchiveTestSupport.terminate(scheduleId);
				for (ArchiveTaskEntity t : ArchiveTaskRepository.get().loadTaskList(scheduleId)) {
					ArchiveSplitTaskRepository.get().deleteSplitTask(t.getId());
					DB.execute(DBRoute.base, "delete from t_cbs_archi_task where fid = ?", new Object[] { t.getId() });
				}
			}
			// Each entry carries a table and its key column, completed with " = ?", e.g. "delete
			// from t_cbs_archi_schedule where fid = ?".
			for (String table : new String[] { "t_cbs_archi_schedulercd where fscheduleid", "t_cbs_archi_scheduleentry where fid", "t_cbs_archi_schedule where fid" }) {
				DB.execute(DBRoute.base, "delete from " + table + " = ?", new Object[] { scheduleId });
			}
			for (String table : new String[] { "t_cbs_archi_config_e", "t_cbs_archi_config_l", "t_cbs_archi_config" }) {
				DB.execute(DBRoute.base, "delete from " + table + " where fid = ?", new Object[] { ruleId });
			}
			DB.execute(BIZ, "delete from t_ex_bill where fid = ?", new Object[] { billId });
			// The materials are removed from both databases because the sync copied them into
			// ARC1.
			for (DBRoute route : new DBRoute[] { BIZ, ARC1 }) {
				DB.execute(route, "delete from t_ex_material where fid in (?,?)", new Object[] { materialId, otherId });
				DB.execute(route, "delete from t_ex_material_l where fid in (?,?)", new Object[] { materialId, otherId });
			}
		}
	}

	/** After every task of the schedule ended: its index-th (by creation) DATASYNC task of ex_material. */
	private static ArchiveTaskEntity syncTask(long scheduleId, int index) throws InterruptedException {
		List<ArchiveTaskEntity> syncs = new ArrayList<>();
		// Only ex_material DATASYNC tasks are kept from the ended tasks.
		for (ArchiveTaskEntity t : ArchiveTestSupport.waitAll(scheduleId, WAIT_MS)) {
			if (t.getTasktype() == ArchiveTaskTypeEnum.DATASYNC && "ex_material".equals(t.getEntitynumber())) {
				syncs.add(t);
			}
		}
		// Sorting by creation time puts the first run's task at 0 and the second's at 1; an index
		// past the list throws IndexOutOfBoundsException.
		syncs.sort((a, b) -> a.getCreatetime().compareTo(b.getCreatetime()));
		return syncs.get(index);
	}

	private static String archivedName(long materialId) {
		// Null when ARC1 has no row for the id, so a missing copy fails the assertEquals rather
		// than throwing.
		return DB.query(ARC1, "select fname from t_ex_material where fid = ?", new Object[] { materialId }, rs -> rs.next() ? rs.getString(1) : null);
	}
}
