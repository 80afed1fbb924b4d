// Stand-in for the host platform's start: loads the settings, lays the module's schema and the example entities, makes the node live, and keeps it running.
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import kd.bos.archive.service.ArchiveService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.zk.ZKFactory;

public final class HostStart {

	/** The settings file, relative to the working directory (the repository root). */
	public static final String SETTINGS_FILE = "stubs/archive.properties";
	/** The module's schema, a classpath resource; statements end with ';'. */
	public static final String SCHEMA_RESOURCE = "schema/archive.sql";
	/** The tables of the example entities, a classpath resource laid on route biz. */
	public static final String EXAMPLE_RESOURCE = "example/ex_biz.sql";

	private static final Log log = LogFactory.getLog(HostStart.class);
	private static final CountDownLatch stopped = new CountDownLatch(1);
	private static boolean booted;

	private HostStart() {
	}

	/**
	 * Loads the settings, lays the schema and the example entities' tables, puts the example bills in the archivable
	 * bill set and, when configUrl is set, makes this node live in ZooKeeper (as the host's monitor does); later calls
	 * do nothing.
	 */
	public static synchronized void boot() {
		if (booted) {
			return;
		}
		loadSettings(new File(SETTINGS_FILE));
		runScript(DBRoute.base, SCHEMA_RESOURCE);
		runScript(DBRoute.of("biz"), EXAMPLE_RESOURCE);
		billSet("ex_bill", "示例单据");
		billSet("ex_log", "示例日志");
		String configUrl = System.getProperty("configUrl");
		if (configUrl != null && !configUrl.trim().isEmpty()) {
			ZKFactory.getZKClient(configUrl);
		}
		booted = true;
	}

	/** Puts the entity in the archivable bill set unless it is there already, as the host's bill set form does. */
	public static void billSet(String entityNumber, String name) {
		if (!DB.query(DBRoute.base, "select 1 from t_cbs_archi_billset where fentitynumber = ?", new Object[] { entityNumber }, rs -> rs.next())) {
			DB.execute(DBRoute.base, "insert into t_cbs_archi_billset (fid,fnumber,fname,fentitynumber,fenable,fstatus,fcreatetime,fmodifytime) values (?,?,?,?,?,?,?,?)",
					new Object[] { ID.genLongId(), entityNumber, name, entityNumber, "1", "C", new Date(), new Date() });
		}
	}

	/** Boots, registers the archive databases, starts the archive service and the scheduler, and runs until stopped (Ctrl-C / SIGTERM, or stop()). */
	public static void main(String[] args) throws InterruptedException {
		boot();
		ArchiveService.initArchiveDB();
		ArchiveService.get().start();
		ScheduleServiceHelper.startScheduler();
		Runtime.getRuntime().addShutdownHook(new Thread(HostStart::stop, "host-stop"));
		log.info("Host started; stop it with Ctrl-C or SIGTERM.");
		stopped.await();
	}

	/** Stops what main() started and lets main() return; later calls do nothing. */
	public static synchronized void stop() {
		if (stopped.getCount() == 0) {
			return;
		}
		try {
			ScheduleServiceHelper.stopScheduler();
			ArchiveService.get().stop();
		} finally {
			stopped.countDown();
		}
	}

	/** Sets each key of the file as a system property unless it is set already. */
	static void loadSettings(File file) {
		if (!file.isFile()) {
			log.warn("Settings file " + file.getAbsolutePath() + " not found; only system properties are used.");
			return;
		}
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
			p.load(r);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read settings " + file.getAbsolutePath(), e);
		}
		for (String key : p.stringPropertyNames()) {
			if (System.getProperty(key) == null) {
				System.setProperty(key, p.getProperty(key).trim());
			}
		}
	}

	/** Runs the script resource statement by statement on the route (skipped when absent). */
	static void runScript(DBRoute route, String resource) {
		String sql;
		try (InputStream in = HostStart.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null) {
				log.warn("No " + resource + " on the class path; not laid.");
				return;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			sql = new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + resource, e);
		}
		for (String statement : splitStatements(sql)) {
			DB.execute(route, statement);
		}
	}

	/** Splits SQL text at ';' outside quotes; "--" comments are dropped. */
	static List<String> splitStatements(String sql) {
		List<String> list = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		boolean inQuote = false;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (!inQuote && c == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
				int eol = sql.indexOf('\n', i);
				i = eol < 0 ? sql.length() : eol;
				cur.append('\n');
				continue;
			}
			if (c == '\'') {
				inQuote = !inQuote;
			}
			if (c == ';' && !inQuote) {
				add(list, cur);
				continue;
			}
			cur.append(c);
		}
		add(list, cur);
		return list;
	}

	private static void add(List<String> list, StringBuilder cur) {
		String s = cur.toString().trim();
		if (!s.isEmpty()) {
			list.add(s);
		}
		cur.setLength(0);
	}
}
