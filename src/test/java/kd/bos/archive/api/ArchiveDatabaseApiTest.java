/*
 * Integration tests of the archive database API after a host boot. They cover adding databases on
 * a physical route, the suffix, route key and number each one receives, renaming, listing and
 * deleting, and the refusal of an unknown route.
 */
package kd.bos.archive.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.archive.api.dto.ArchiveDatabase;
import kd.bos.archive.api.factory.ArchiveApiFactory;
import kd.bos.archive.api.service.ArchiveDatabaseApi;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostStart;

public class ArchiveDatabaseApiTest {

	@BeforeClass
	public static void boot() {
		HostStart.boot();
		// arc2 starts without archive databases, so the suffixes are $aa and $ab
		DB.execute(DBRoute.base, "delete from t_cbs_archi_database_l where fid in (select fid from t_cbs_archi_database where fdatabase = ?)",
				new Object[] { "arc2" });
		// The language rows go first because their subquery finds them through the head rows' fid,
		// which this delete removes.
		DB.execute(DBRoute.base, "delete from t_cbs_archi_database where fdatabase = ?", new Object[] { "arc2" });
	}

	@Test
	public void addRenameListFindDelete() {
		ArchiveDatabaseApi api = ArchiveApiFactory.getArchiveDatabaseApi();
		ArchiveDatabase first = api.add("归档库一", "arc2");
		ArchiveDatabase second = api.add("归档库二", "arc2", "auto");
		// The route key is the database plus the suffix, and the number is that key in upper case
		// with $ turned into _.
		assertEquals("$aa", first.getLogicSuffix());
		assertEquals("arc2$aa", first.getArchiveRouteKey());
		assertEquals("ARC2_AA", first.getNumber());
		assertEquals("$ab", second.getLogicSuffix());
		assertEquals("arc2", second.getDatabase());

		api.updateName(first.getId(), "归档库壹");
		assertEquals("归档库壹", api.find(first.getId()).getName());
		List<Long> ids = api.findAll().stream().map(ArchiveDatabase::getId).collect(Collectors.toList());
		assertTrue(ids.contains(first.getId()) && ids.contains(second.getId()));

		api.delete(second.getId());
		ids = api.findAll().stream().map(ArchiveDatabase::getId).collect(Collectors.toList());
		assertTrue(ids.contains(first.getId()) && !ids.contains(second.getId()));
	}

	@Test
	public void anUnknownArchiveRouteIsRefused() {
		try {
			// fail() sits inside the try, but AssertionError is an Error, so the RuntimeException
			// catch does not swallow it when nothing is thrown.
			ArchiveApiFactory.getArchiveDatabaseApi().add("无此库", "nosuchdb");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("物理库不存在"));
		}
	}
}
