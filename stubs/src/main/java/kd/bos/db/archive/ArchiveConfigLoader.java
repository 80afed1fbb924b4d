// Stand-in for the host platform's archive config loader: what the DB layer asks the archive module for (configs, index configs, main tables).
package kd.bos.db.archive;

import java.util.Set;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ArchiveIndexConfig;

public interface ArchiveConfigLoader {

	Set<ArchiveConfig> loadAll();

	Set<ArchiveConfig> load(String entityName);

	Set<ArchiveIndexConfig> loadIndexAll();

	/** May be null. */
	ArchiveIndexConfig loadIndex(String entityName);

	String getEntityMainTable(String entityName);

	/** Runs the runnable once, asynchronously, under the given context. */
	void runWithDBAccessible(Runnable runnable, RequestContextInfo requestContextInfo);
}
