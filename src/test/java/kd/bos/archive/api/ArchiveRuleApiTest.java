/*
 * Integration tests of the archive rule API: bill-filter and custom-plugin rules, switching their
 * archive database, enable and disable, and their basedata rows. The class setup registers ex_bill
 * in the archivable bill set when it is absent, then adds two databases on route arc1 that every
 * test shares and the teardown deletes. Refusals are checked through refusal, by the text of the
 * RuntimeException message.
 */
package kd.bos.archive.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.archive.api.dto.ArchiveBasedata;
import kd.bos.archive.api.dto.ArchiveDatabase;
import kd.bos.archive.api.dto.ArchiveRule;
import kd.bos.archive.api.factory.ArchiveApiFactory;
import kd.bos.archive.api.service.ArchiveRuleApi;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveConfigFilterTypeEnum;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.framework.plugin.ArchivePlugin;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostStart;
import kd.bos.id.ID;

public class ArchiveRuleApiTest {

	/**
	 * A one-row bill filter of billno like A%; the update test swaps A% for B% to see the new
	 * condition stored.
	 */
	private static final String BILL_FILTER = "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"like\",\"value\":\"A%\"}]}";

	private static ArchiveDatabase db1;
	private static ArchiveDatabase db2;

	/**
	 * A plugin with the implicit public no-argument constructor that returns no pks; rules name it
	 * by its class name.
	 */
	public static class TestPlugin implements ArchivePlugin {
		@Override
		public List<Object> getArchivePks(String entityNumber, String archiveRoute) {
			return Collections.emptyList();
		}
	}

	/**
	 * Its only constructor is private, so it serves to check that a plugin class without a public
	 * constructor is refused.
	 */
	public static class PrivateCtorPlugin extends TestPlugin {
		private PrivateCtorPlugin() {
		}
	}

	@BeforeClass
	public static void boot() {
		HostStart.boot();
		// ex_bill may be archived (a row of the archivable bill set)
		Boolean registered = DB.query(DBRoute.base, "select 1 from t_cbs_archi_billset where fentitynumber = ?",
				new Object[] { "ex_bill" }, rs -> rs.next());
		// The head row and its language row share id; both are skipped when ex_bill is already
		// registered, so reruns add no duplicates.
		if (!registered) {
			long id = ID.genLongId();
			DB.execute(DBRoute.base, "insert into t_cbs_archi_billset (fid,fnumber,fname,fentitynumber,fenable,fstatus,fcreatetime,fmodifytime) values (?,?,?,?,?,?,?,?)",
					new Object[] { id, "ex_bill", "示例单据", "ex_bill", "1", "C", new Date(), new Date() });
			DB.execute(DBRoute.base, "insert into t_cbs_archi_billset_l (fpkid,fid,flocaleid,fname) values (?,?,?,?)",
					new Object[] { ID.genStringId(), id, "zh_CN", "示例单据" });
		}
		db1 = ArchiveApiFactory.getArchiveDatabaseApi().add("规则测试库一", "arc1");
		db2 = ArchiveApiFactory.getArchiveDatabaseApi().add("规则测试库二", "arc1");
	}

	@AfterClass
	public static void dropDatabases() {
		ArchiveApiFactory.getArchiveDatabaseApi().delete(db1.getId());
		ArchiveApiFactory.getArchiveDatabaseApi().delete(db2.getId());
	}

	/**
	 * Returns the message of the RuntimeException that call throws; if call returns normally, fail
	 * throws and ends the test, so the return null is never reached.
	 */
	private static String refusal(Runnable call) {
		try {
			call.run();
		} catch (RuntimeException e) {
			return e.getMessage();
		}
		fail("not refused");
		return null;
	}

	@Test
	public void billRuleLifecycle() {
		ArchiveRuleApi api = ArchiveApiFactory.getArchiveRuleApi();
		ArchiveRule rule = api.addByBill("ex_bill", db1, BILL_FILTER);
		long id = rule.getId();
		assertEquals("ex_bill", rule.getEntityNumber());
		assertEquals(ArchiveConfigFilterTypeEnum.BILL, rule.getFilterType());
		assertEquals(db1.getId(), rule.getGroupId());
		// A new rule starts disabled ("0"), and its group id is the id of the chosen archive
		// database.
		assertEquals("0", rule.getEnable());

		api.updateByBill(id, BILL_FILTER.replace("A%", "B%"));
		assertTrue(api.find(id).getCondition().contains("B%"));
		api.updateArchiveDatabase(id, db2);
		assertEquals(db2.getId(), api.find(id).getGroupId());
		// an archive database of another application's route is refused
		ArchiveDatabase other = ArchiveApiFactory.getArchiveDatabaseApi().add("其他应用库", "myarc");
		// myarc is a route other than the rule's, so the change is refused with a mismatch message
		// and the rule stays on db2.
		assertTrue(refusal(() -> api.updateArchiveDatabase(id, other)).contains("不匹配"));
		assertEquals(db2.getId(), api.find(id).getGroupId());
		ArchiveApiFactory.getArchiveDatabaseApi().delete(other.getId());

		api.enable(id);
		assertEquals("1", api.find(id).getEnable());
		// An enabled rule cannot be deleted; it has to be disabled first, as the next steps do.
		assertTrue(refusal(() -> api.delete(id)).contains("已启用"));
		api.disable(id);
		assertEquals("0", api.find(id).getEnable());
		api.delete(id);
		assertFalse(api.findAll().stream().anyMatch(r -> r.getId() == id));
	}

	@Test
	public void customRuleAndPluginChecks() {
		ArchiveRuleApi api = ArchiveApiFactory.getArchiveRuleApi();
		ArchiveRule rule = api.addByCustom("ex_bill", db1, TestPlugin.class.getName());
		assertEquals(ArchiveConfigFilterTypeEnum.CUSTOM, rule.getFilterType());
		assertTrue(rule.getCondition().contains(TestPlugin.class.getName()));
		api.updateByCustom(rule.getId(), db2, TestPlugin.class.getName());
		assertEquals(db2.getId(), api.find(rule.getId()).getGroupId());

		// A class whose only constructor is private is refused with a message naming public, and a
		// class that is not an ArchivePlugin with one naming ArchivePlugin.
		assertTrue(refusal(() -> api.updateByCustom(rule.getId(), PrivateCtorPlugin.class.getName())).contains("public"));
		assertTrue(refusal(() -> api.addByCustom("ex_bill", db1, String.class.getName())).contains("ArchivePlugin"));
		api.delete(rule.getId());
	}

	@Test
	public void basedataRows() {
		ArchiveRuleApi api = ArchiveApiFactory.getArchiveRuleApi();
		long id = api.addByBill("ex_bill", db1, BILL_FILTER).getId();
		// the bill's basedata on its own route is collected when the rule is made
		assertTrue(api.existsBasedata(id, "ex_material"));
		// Adding ex_material again is refused because making the rule already collected it.
		assertTrue(refusal(() -> api.addBasedata(id, new ArchiveBasedata("ex_material", ""))).contains("已存在"));

		api.updateBasedata(id, new ArchiveBasedata("ex_material", "modifytime"));
		// get(0) relies on ex_material being the rule's only basedata row, and so does the size
		// check after it is added again.
		assertEquals("modifytime", api.findAllBasedata(id).get(0).getTimeAttr());
		api.deleteBasedata(id, "ex_material");
		assertFalse(api.existsBasedata(id, "ex_material"));
		api.addBasedata(id, new ArchiveBasedata("ex_material", "modifytime"));
		assertEquals(1, api.findAllBasedata(id).size());
		api.delete(id);
	}

	@Test
	public void aUsedDatabaseAndARunningRuleAreKept() {
		ArchiveRuleApi api = ArchiveApiFactory.getArchiveRuleApi();
		ArchiveDatabase db = ArchiveApiFactory.getArchiveDatabaseApi().add("被引用库", "arc1");
		long id = api.addByBill("ex_bill", db, BILL_FILTER).getId();
		// A database used by a rule cannot be deleted; the rule has to go first, which is why db
		// is deleted only at the end.
		assertTrue(refusal(() -> ArchiveApiFactory.getArchiveDatabaseApi().delete(db.getId())).contains("引用"));

		// a scheduled task of the rule that has not ended keeps the rule enabled
		ArchiveConfigEntity config = new ArchiveConfigEntity();
		// The config id is set to the rule id, so the task inserted below belongs to this rule.
		config.setId(id);
		config.setEntitynumber("ex_bill");
		config.setMovingType(ArchiveConfigMovingTypeEnum.ARCHIVE);
		long scheduleId = ID.genLongId();
		long recordId = ID.genLongId();
		ArchiveTaskRepository tasks = ArchiveTaskRepository.get();
		tasks.insertTask(recordId, ID.longTo36Radix(recordId), scheduleId, Collections.singletonList(config));
		ArchiveTaskEntity task = tasks.loadTaskList(scheduleId).get(0);
		api.enable(id);
		assertTrue(refusal(() -> api.disable(id)).contains("调度任务正在运行"));
		tasks.setNextTaskstatus(task.getId(), ArchiveTaskStatusEnum.UNEXECUTED, ArchiveTaskStatusEnum.TERMINATED);
		// Once the task is TERMINATED, disable passes and delete removes the rule, which lets db
		// be deleted after it.
		api.disable(id);
		api.delete(id);
		ArchiveApiFactory.getArchiveDatabaseApi().delete(db.getId());
	}
}
