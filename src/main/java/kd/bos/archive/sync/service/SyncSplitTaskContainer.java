/*
 * Runs one sync split task by linking two services that share the same split task entity and
 * writer configuration. runChain's boolean decides whether cleanup runs. dropSplitTables is
 * static, so it can also be called apart from start.
 */
package kd.bos.archive.sync.service;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.sync.service.split.SyncSplitCrossMoveService;
import kd.bos.archive.sync.service.split.SyncSplitPkInsertService;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.service.SplitTaskContainer;
import kd.bos.archive.task.service.SplitTaskServiceAbst;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;

/**
 * 同步执行一个同步拆分任务的节点链：PKINSERT（拆分pk中间表） -> CROSSMOVE（写目标库）。
 * 失败时拆分任务置为失败并抛出；成功后删除本拆分在源库上的pk中间表。
 */
public class SyncSplitTaskContainer implements ArchiveLogable {
	private final ArchiveSplitTaskEntity splitTaskEntity;
	private final WriterConfiguration configuration;

	public SyncSplitTaskContainer(ArchiveSplitTaskEntity splitTaskEntity, WriterConfiguration configuration) {
		this.splitTaskEntity = splitTaskEntity;
		this.configuration = configuration;
	}

	public void start() {
		// PkInsert must run before CrossMove; setNext fixes that order.
		SplitTaskServiceAbst head = new SyncSplitPkInsertService(splitTaskEntity, configuration);
		head.setNext(new SyncSplitCrossMoveService(splitTaskEntity, configuration));
		// Cleanup happens only when runChain reports success.
		if (SplitTaskContainer.runChain(head, splitTaskEntity, "SyncSplitTaskContainer")) {
			try {
				dropSplitTables(configuration, splitTaskEntity.getSeq());
			} catch (Exception e) {
				// 清理失败只记日志，TEMPCLEAN节点会再清一次
				ArchiveUtil.logError("ArchiveTaskHandler SyncSplitTaskContainer drop pkm error, splitTaskId:" + splitTaskEntity.getId(), e);
			}
		}
	}

	/**
	 * 删除一个拆分在源库上的pk中间表（每个键配置一张）。
	 */
	public static void dropSplitTables(WriterConfiguration configuration, int seq) throws Exception {
		// One pk table per sort-key config; a failing drop stops the loop, leaving later tables
		// for the caller's handling.
		for (ArchiveConfig config : configuration.getSortKey()) {
			// The table name is derived from the config table and this split's seq.
			TableManager.get().dropTable(configuration.getRoute(), ArchiveName.of(config.getTable()).getArchivePkmTable(seq));
		}
	}
}
