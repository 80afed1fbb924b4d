/*
 * Checks that the archive config loader reached through DBArchiveRuntime builds ex_bill's configs
 * from the stored archived-entity record and index-config row. The class-level boot resets both
 * rows before the single test reads them back. The test then checks the main, entry and language
 * table configs, the index config, and that the bulk loaders contain the same objects.
 */
package kd.bos.archive.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveConfigLoader;
import kd.bos.db.archive.DBArchiveRuntime;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ArchiveIndexConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;
import kd.bos.db.archive.config.MainArchiveConfig;
import kd.bos.host.HostStart;
import kd.bos.id.ID;

/**
 * The loader the host reaches through DBArchiveRuntime gives the archive configs of an archived entity.
 */
public class ArchiveConfigLoaderTest {

	@BeforeClass
	public static void boot() throws Exception {
		HostStart.boot();
		// Any earlier archived-entity record for ex_bill is removed first, so the configs loaded
		// below come only from the arc1$aa record saved next.
		DB.execute(DBRoute.base, "delete from t_cbs_archi_entity where fentitynumber = ?", new Object[] { "ex_bill" });
		ArchiveEntityRepository.get().saveArchiveEntity("ex_bill", "arc1$aa");
		// the index config row as the host's index form stores it: property names and columns comma separated
		DB.execute(DBRoute.base, "delete from t_cbs_archi_indexconfig where fentitynumber = ?", new Object[] { "ex_bill" });
		// One property, billno, and one column, fbillno, so loadIndex must later give exactly
		// ["fbillno"].
		DB.execute(DBRoute.base, "insert into t_cbs_archi_indexconfig (fid, fentitynumber, findicesproperties, findicesfields, fcreatetime) values (?,?,?,?,?)",
				new Object[] { ID.genLongId(), "ex_bill", "billno", "fbillno", new Date() });
	}

	@Test
	public void loaderGivesTheTablesOfTheArchivedEntity() {
		ArchiveConfigLoader loader = DBArchiveRuntime.getArchiveConfigLoader();
		Set<ArchiveConfig> configs = loader.load("ex_bill");
		Map<String, ArchiveConfig> byTable = new HashMap<>();
		// The configs are keyed by physical table so each can be fetched by name; the set
		// comparison then requires exactly these three tables.
		configs.forEach(c -> byTable.put(c.getTable(), c));
		assertEquals(new HashSet<>(Arrays.asList("t_ex_bill", "t_ex_bill_l", "t_ex_billentry")), byTable.keySet());

		ArchiveConfig main = byTable.get("t_ex_bill");
		assertTrue(main instanceof MainArchiveConfig);
		assertEquals("fid", main.getPrimaryKey());
		// The logic table is the physical table with the route's suffix: t_ex_bill saved under
		// arc1$aa becomes t_ex_bill$aa.
		assertEquals("t_ex_bill$aa", main.getLogicTable());
		// Equality with a freshly built config (entity, table, key, logic table, route) shows that
		// no other state takes part in comparing main configs.
		assertEquals(new MainArchiveConfig("ex_bill", "t_ex_bill", "fid", "t_ex_bill$aa", "arc1$aa"), main);

		ChildrenArchiveConfig entry = (ChildrenArchiveConfig) byTable.get("t_ex_billentry");
		assertEquals("fentryid", entry.getPrimaryKey());
		assertEquals("fid", entry.getJoinField());
		assertEquals("t_ex_billentry$aa", entry.getLogicTable());
		// The entry's parent must be equal to the main config itself, not only share its table
		// name.
		assertEquals(main, entry.getParent());

		ChildrenArchiveConfig lang = (ChildrenArchiveConfig) byTable.get("t_ex_bill_l");
		assertTrue(lang.isLangTableConfig());
		assertEquals("fid", lang.getJoinField());
		assertEquals("t_ex_bill", lang.getParent().getTable());
		assertEquals("t_ex_bill_l$aa", lang.getLogicTable());

		// loadAll must hold every config of ex_bill; an entity with no record gives an empty set
		// rather than null.
		assertTrue(loader.loadAll().containsAll(configs));
		assertEquals("t_ex_bill", loader.getEntityMainTable("ex_bill"));
		assertEquals(Collections.emptySet(), loader.load("ex_no_such_bill"));

		// This reads the row inserted in boot.
		ArchiveIndexConfig index = loader.loadIndex("ex_bill");
		assertNotNull(index);
		assertEquals(Collections.singletonList("fbillno"), index.getIndexFields());
		assertTrue(loader.loadIndexAll().contains(index));
	}
}
