/*
 * Exercises ex_log archiving between two Elasticsearch clusters through the started service, and
 * also calls the filter check and the day matcher directly. The settings are swapped in before
 * boot and put back after the class. Each service test seeds per-day indices with addDocs, builds
 * a rule with rule or addRule, lets run schedule it and wait for the ex_log task, and reads
 * indices back with docs. Each test uses its own days, so the indices of one test do not overlap
 * those of another.
 */
package kd.bos.archive.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.searchbox.core.Bulk;
import io.searchbox.core.Index;
import io.searchbox.core.Search;
import kd.bos.archive.api.dto.ArchiveDatabase;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.task.service.elasticsearch.LogEntityQFilterMatch;
import kd.bos.archive.task.service.elasticsearch.LogEntityQFilterUtil;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.es.EsClient;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * The ES chain of a log entity (ex_log), run by the started service: dated indices of the source cluster that the
 * rule covers are copied into the archive cluster and deleted; a DATACLEAN rule only deletes; a filter log rules
 * do not take fails the task.
 */
public class EsArchiveTest {

	/**
	 * Pairs of system property name and value; the cluster names match the EsClient.of calls in
	 * boot.
	 */
	private static final String[][] SETTINGS = { { "archive.task.retry.limit", "0" }, { "archive.task.abortretry.enable", "false" }, { "es.cluster.source", "estest_log" },
			{ "es.cluster.archive", "estest_archive" } };
	private static List<String> saved;
	private static ArchiveDatabase arc1aa;
	private static EsClient source;
	private static EsClient archive;

	@BeforeClass
	public static void boot() {
		// Set before bootAndStart, so they are in place when it runs; saved is handed back to
		// restoreProperties after the class.
		saved = ArchiveTestSupport.setProperties(SETTINGS);
		ArchiveTestSupport.bootAndStart();
		// ex_log tasks left from earlier runs with a status other than '2' or '4' are set to '4'
		// before any test schedules.
		DB.execute(DBRoute.base, "update t_cbs_archi_task set ftaskstatus = '4' where fentitynumber = ? and ftaskstatus not in ('2','4')",
				new Object[] { "ex_log" });
		arc1aa = ArchiveTestSupport.archiveDatabase("arc1$aa");
		source = EsClient.of("estest_log");
		archive = EsClient.of("estest_archive");
	}

	@AfterClass
	public static void restore() {
		ArchiveTestSupport.restoreProperties(SETTINGS, saved);
	}

	@Test
	public void archiveMovesCoveredIndices() throws Exception {
		addDocs("20240101", 2);
		addDocs("20240102", 3);
		addDocs("20240103", 4);
		// ge 2024-01-01 and le 2024-01-02 00:00:00 cover the days 0101 and 0102 but not 0103.
		ArchiveTaskEntity task = run(rule("ge", "2024-01-01", "le", "2024-01-02 00:00:00", false));
		assertEquals(ArchiveTaskStatusEnum.SUCCESS, task.getTaskstatus());

		// docs gives null for a missing index, so both source indices must be deleted.
		assertNull(docs(source, "20240101"));
		assertNull(docs(source, "20240102"));
		// docs sorts the contents, so the expected list order is fixed.
		assertEquals("[log 20240101 0, log 20240101 1]", docs(archive, "20240101").toString());
		assertEquals("[log 20240102 0, log 20240102 1, log 20240102 2]", docs(archive, "20240102").toString());
		assertEquals(4, docs(source, "20240103").size());
		// The uncovered day stays in the source with its 4 documents and is never created in the
		// archive.
		assertFalse(archive.indicesExists(index("20240103")));
	}

	@Test
	public void dataCleanDeletesWithoutCopy() throws Exception {
		addDocs("20230101", 1);
		addDocs("20230102", 2);
		addDocs("20230103", 1);
		// ge 2023-01-01 and lt 2023-01-03 cover 0101 and 0102; clean makes this a DATACLEAN rule.
		ArchiveTaskEntity task = run(rule("ge", "2023-01-01", "lt", "2023-01-03", true));
		assertEquals(ArchiveTaskStatusEnum.SUCCESS, task.getTaskstatus());

		assertFalse(source.indicesExists(index("20230101")) || source.indicesExists(index("20230102")));
		// Neither covered day may exist in the archive, so nothing was copied before deleting.
		assertFalse(archive.indicesExists(index("20230101")) || archive.indicesExists(index("20230102")));
		assertEquals(1, docs(source, "20230103").size());
	}

	@Test
	public void filterLogRulesRefuseFailsTask() throws Exception {
		addDocs("20220101", 1);
		// A condition on content rather than createtime is refused by the log filter rules.
		long ruleId = addRule("{\"filterRow\":[{\"fieldName\":\"content\",\"compareType\":\"like\",\"value\":\"log%\"}]}", false);
		ArchiveTaskEntity task = run(ruleId);
		assertEquals(ArchiveTaskStatusEnum.FAILED, task.getTaskstatus());
		// The failure must be logged for this task with a message containing "qfilter config
		// error".
		String log = DB.query(DBRoute.base, "select fmessage from t_cbs_archi_log where ftaskid = ? and fmessage like ?",
				new Object[] { task.getId(), "%qfilter config error%" }, rs -> rs.next() ? rs.getString(1) : null);
		assertNotNull(log);
		// The source index keeps its one document after the failed task.
		assertEquals(1, docs(source, "20220101").size());
		// a failed task would hold the entity for the other tests' tasks
		ArchiveTestSupport.terminateTask(task.getId());
	}

	/** Only createtime-against-date comparisons joined by AND; indices are matched by whole days. */
	@Test
	public void logFilterRules() {
		// Two createtime conditions joined by OR are refused.
		assertFalse(LogEntityQFilterUtil.verify(new QFilter("createtime", ">=", "2024-01-01").or(new QFilter("createtime", "<", "2023-01-01"))));
		// A value that is not a date is refused.
		assertFalse(LogEntityQFilterUtil.verify(new QFilter("createtime", ">=", "yesterday")));
		QFilter range = new QFilter("createtime", ">", "2024-01-01 12:00:00").and(new QFilter("createtime", "<", "2024-01-03"));
		assertTrue(LogEntityQFilterUtil.verify(range));
		LogEntityQFilterMatch match = new LogEntityQFilterMatch(range);
		// 0101 is covered only after 12:00 and 0103 starts at the excluded bound 2024-01-03, so
		// only 0102 lies wholly in the range.
		assertFalse(match.isMatch("20240101"));
		assertTrue(match.isMatch("20240102"));
		assertFalse(match.isMatch("20240103"));
	}

	private static String index(String day) {
		// Account id + "_t_ex_log_" + day, lower-cased; account "AB" and day 20240101 give
		// ab_t_ex_log_20240101.
		return (RequestContext.get().getAccountId() + "_t_ex_log_" + day).toLowerCase();
	}

	private static void addDocs(String day, int n) {
		List<Index> docs = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			JsonObject doc = new JsonObject();
			// "20240102" becomes "2024-01-02 10:00:00", a time inside that day.
			doc.addProperty("createtime", day.substring(0, 4) + "-" + day.substring(4, 6) + "-" + day.substring(6) + " 10:00:00");
			doc.addProperty("content", "log " + day + " " + i);
			docs.add(new Index.Builder(doc.toString()).id(String.valueOf(ID.genLongId())).build());
		}
		// Every document goes to the day's index in one bulk request, which must succeed.
		assertTrue(source.execute(new Bulk.Builder().defaultIndex(index(day)).defaultType("_doc").addAction(docs).build()).isSucceeded());
	}

	/** The sorted contents of the day's index, null when it does not exist. */
	private static List<String> docs(EsClient client, String day) {
		if (!client.indicesExists(index(day))) {
			return null;
		}
		// Size 1000 lifts the default of 10 hits, so every seeded document is returned.
		JsonObject rst = client.execute(new Search.Builder("{\"size\":1000}").addIndex(index(day)).build()).getJsonObject();
		List<String> list = new ArrayList<>();
		for (JsonElement hit : rst.getAsJsonObject("hits").getAsJsonArray("hits")) {
			// Only the content field of each _source is kept for comparison.
			list.add(hit.getAsJsonObject().getAsJsonObject("_source").get("content").getAsString());
		}
		Collections.sort(list);
		return list;
	}

	private static long rule(String cp1, String v1, String cp2, String v2, boolean clean) {
		JsonArray rows = new JsonArray();
		// Both rows compare createtime and are joined with logic "and", the only form the log
		// filter rules accept.
		for (String[] r : new String[][] { { cp1, v1 }, { cp2, v2 } }) {
			JsonObject row = new JsonObject();
			row.addProperty("fieldName", "createtime");
			row.addProperty("compareType", r[0]);
			row.addProperty("value", r[1]);
			row.addProperty("logic", "and");
			rows.add(row);
		}
		JsonObject filter = new JsonObject();
		filter.add("filterRow", rows);
		return addRule(filter.toString(), clean);
	}

	/** An enabled ex_log rule into arc1$aa; clean: moving type CLEAR (a DATACLEAN task). */
	private static long addRule(String filter, boolean clean) {
		long id = ArchiveTestSupport.rule("ex_log", arc1aa, filter);
		if (clean) {
			DB.execute(DBRoute.base, "update t_cbs_archi_config set fmovingtype = '1' where fid = ?", new Object[] { id });
		}
		return id;
	}

	/** Schedules the rule once and waits until its task has ended. */
	private static ArchiveTaskEntity run(long ruleId) throws InterruptedException {
		// Waits up to 120,000 ms, two minutes, for the ex_log task of the new schedule.
		return ArchiveTestSupport.waitEntityTask(ArchiveTestSupport.schedule(ruleId), "ex_log", 120_000L);
	}
}
