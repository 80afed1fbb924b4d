/*
 * Registers ex_bill and ex_billchild as a two-level cascade tree, seeds three bills with two child
 * bills each, runs one ex_bill rule and checks both the task tree and where every row ends up in
 * BIZ and ARC1. Bills and children are kept in old and recent lists so each group can be counted
 * on its own side. The cascade nodes are written before the schedule and removed in finally
 * together with every row whose number starts with the prefix.
 */
package kd.bos.archive.task;

import static kd.bos.archive.task.ArchiveTestSupport.ARC1;
import static kd.bos.archive.task.ArchiveTestSupport.BIZ;
import static kd.bos.archive.task.ArchiveTestSupport.count;
import static kd.bos.archive.task.ArchiveTestSupport.logicTable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/**
 * Cascade archiving: ex_bill is a cascade root with the child bill ex_billchild (join field srcbill). One schedule of an
 * ex_bill rule archives the matching bills and exactly the child bills pointing to them.
 */
public class CascadeArchiveTest {

	@BeforeClass
	public static void boot() {
		ArchiveTestSupport.bootAndStart();
	}

	/** 2 of 3 bills match; 2 child bills hang on each: the 4 children of the matching bills go with them, the other 2 stay. */
	@Test
	public void archivesRootWithItsChildBills() throws Exception {
		// Every seeded bill and child number starts with this prefix, which the like-deletes in
		// finally rely on.
		String prefix = "JCA" + ID.genLongId() + "-";
		long rootNode = ID.genLongId();
		long childNode = ID.genLongId();
		long scheduleId = 0;
		// Two bills dated 2019 fall before the rule's 2021-01-01 cut-off; the one dated 2023 below
		// does not.
		List<Long> oldBills = ArchiveTestSupport.insertBills(prefix, 2, "2019-06-01 00:00:00");
		// prefix + "R" still starts with prefix, so the finally cleanup covers these bills too.
		List<Long> recentBills = ArchiveTestSupport.insertBills(prefix + "R", 1, "2023-06-01 00:00:00");
		List<Long> oldChildren = new ArrayList<>();
		List<Long> recentChildren = new ArrayList<>();
		try {
			// Existing nodes for both numbers are removed first so only the two inserted below
			// define the tree.
			DB.execute(DBRoute.base, "delete from t_cbs_archi_cascade where fnumber in (?,?)", new Object[] { "ex_bill", "ex_billchild" });
			insertCascade(rootNode, "ex_bill", 0L, "ex_bill", 1);
			// The child node points to rootNode as parent, at level 2 under the long number
			// ex_bill.ex_billchild.
			insertCascade(childNode, "ex_billchild", rootNode, "ex_bill.ex_billchild", 2);
			List<Long> bills = new ArrayList<>(oldBills);
			bills.addAll(recentBills);
			for (Long bill : bills) {
				for (int c = 0; c < 2; c++) {
					long child = ID.genLongId();
					(oldBills.contains(bill) ? oldChildren : recentChildren).add(child);
					// fsrcbillid ties each child to its bill.
					DB.execute(BIZ, "insert into t_ex_billchild (fid,fbillno,fsrcbillid,fqty,fremark,fmodifytime) values (?,?,?,?,?,?)",
							new Object[] { child, prefix + "C" + child, bill, c + 1, "child", new Date() });
				}
			}
			long ruleId = ArchiveTestSupport.rule("ex_bill", ArchiveTestSupport.archiveDatabase("arc1$aa"), ArchiveTestSupport.billFilter(prefix, "2021-01-01"));
			scheduleId = ArchiveTestSupport.schedule(ruleId);

			// every task ends successful; one task per bill entity (the child's link to ex_bill is no base data to sync)
			ArchiveTaskEntity root = null;
			ArchiveTaskEntity child = null;
			List<ArchiveTaskEntity> tasks = ArchiveTestSupport.waitAll(scheduleId, ArchiveTestSupport.WAIT_MS);
			for (ArchiveTaskEntity t : tasks) {
				// The message names entity and node, so a failing task can be told apart.
				assertEquals(t.getEntitynumber() + " " + t.getTasknode(), ArchiveTaskStatusEnum.SUCCESS, t.getTaskstatus());
				if ("ex_bill".equals(t.getEntitynumber())) {
					// Asserting null before assigning fails if a second task for the same entity
					// appears.
					assertNull(root);
					root = t;
				} else if ("ex_billchild".equals(t.getEntitynumber())) {
					assertNull(child);
					child = t;
				}
			}
			assertEquals(ArchiveTaskTypeEnum.ARCHIVE, root.getTasktype());
			assertEquals(ArchiveTaskTypeEnum.ARCHIVE, child.getTasktype());
			// The child task hangs under the root task, which is both its parent and its root.
			assertEquals(root.getId(), child.getParentid());
			assertEquals(root.getId(), child.getRootid());
			// 2 old bills and their 4 children, matching the split above.
			assertEquals(2L, root.getTotalcount());
			assertEquals(4L, child.getTotalcount());

			// The ARC1 counts read the table names logicTable gives for arc1$aa; the BIZ counts
			// use the source tables.
			String arcBill = logicTable("ex_bill", "arc1$aa", "t_ex_bill");
			String arcChild = logicTable("ex_billchild", "arc1$aa", "t_ex_billchild");
			assertEquals(2, count(ARC1, arcBill, "fid", oldBills));
			assertEquals(4, count(ARC1, arcChild, "fid", oldChildren));
			// The sum must be 0: no old bill and no old child is left in BIZ.
			assertEquals(0, count(BIZ, "t_ex_bill", "fid", oldBills) + count(BIZ, "t_ex_billchild", "fid", oldChildren));
			assertEquals(1, count(BIZ, "t_ex_bill", "fid", recentBills));
			assertEquals(2, count(BIZ, "t_ex_billchild", "fid", recentChildren));
			assertEquals(0, count(ARC1, arcBill, "fid", recentBills) + count(ARC1, arcChild, "fid", recentChildren));
		} finally {
			// Runs even when no schedule was created, since the cascade nodes are inserted inside
			// the try.
			DB.execute(DBRoute.base, "delete from t_cbs_archi_cascade where fid in (?,?)", new Object[] { rootNode, childNode });
			if (scheduleId != 0) {
				ArchiveTestSupport.terminate(scheduleId);
			}
			// Children first; t_ex_bill comes last in the loop because the subselect of each
			// delete reads it.
			DB.execute(BIZ, "delete from t_ex_billchild where fbillno like ?", new Object[] { prefix + "%" });
			for (String table : new String[] { "t_ex_billentry", "t_ex_bill_l", "t_ex_bill" }) {
				DB.execute(BIZ, "delete from " + table + " where fid in (select fid from t_ex_bill where fbillno like ?)", new Object[] { prefix + "%" });
			}
		}
	}

	/**
	 * Only level 1 gets fisleaf "0", every other level "1"; fname repeats the number.
	 */
	private static void insertCascade(long id, String number, long parentId, String longNumber, int level) {
		DB.execute(DBRoute.base, "insert into t_cbs_archi_cascade (fid,fnumber,fname,fparentid,flongnumber,flevel,fisleaf,fcreatetime,fmodifytime) values (?,?,?,?,?,?,?,?,?)",
				new Object[] { id, number, number, parentId, longNumber, level, level == 1 ? "0" : "1", new Date(), new Date() });
	}
}
