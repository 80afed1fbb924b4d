/*
 * Builds and runs the node chain for one split task of a DB route, and drops that split's pk and
 * transfer tables once the split has ended in SUCCESS. start builds the chain from the parent
 * task's type, runs it through runChain and only then cleans up. runChain and dropSplitTables are
 * static so that other classes can reuse them, for example TempCleanService. Temp-table cleanup is
 * serialised by a semaphore taken from the configuration, so every split that shares the
 * configuration waits on the same permit.
 */
package kd.bos.archive.task.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.concurrent.Semaphore;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.BaseConfiguration;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.service.db.split.SplitPkInsertService;
import kd.bos.archive.task.service.db.split.move.SplitCrossMoveService;
import kd.bos.archive.task.service.db.split.move.SplitDataCleanService;
import kd.bos.archive.task.service.db.split.move.SplitDataMoveService;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;

/**
 * 同步执行一个拆分任务的节点链（DB路由）：
 * <ul>
 * <li>归档/反归档：PKINSERT -> DATAMOVE -> CROSSMOVE -> DATACLEAN（先复制到目标，成功后才删除源数据）</li>
 * <li>数据清理：PKINSERT -> DATACLEAN</li>
 * <li>补采：PKINSERT -> DATACLEAN（删目标库旧数据） -> DATAMOVE -> CROSSMOVE</li>
 * </ul>
 * 链执行失败时拆分任务置为失败并抛出；成功后删除本拆分的pk中间表和迁移表。
 */
public class SplitTaskContainer implements ArchiveLogable {
	private final ArchiveSplitTaskEntity splitTaskEntity;
	private final DBConfiguration configuration;

	public SplitTaskContainer(ArchiveSplitTaskEntity splitTaskEntity, BaseConfiguration configuration) {
		this.splitTaskEntity = splitTaskEntity;
		// The cast means the configuration must be a DBConfiguration; any other BaseConfiguration
		// throws ClassCastException when the container is constructed.
		this.configuration = (DBConfiguration) configuration;
	}

	public void start() {
		// Cleanup runs only when runChain returns true; a chain that returns normally but leaves
		// some status other than SUCCESS keeps its tables.
		if (runChain(buildChain(), splitTaskEntity, "SplitTaskContainer")) {
			cleanTempTables();
		}
	}

	/**
	 * Runs the node chain of a split task from head. On failure the split task is set FAILED, the error
	 * (naming containerName) is logged and published, and the failure is thrown again. Returns whether
	 * the split task ended SUCCESS.
	 */
	public static boolean runChain(SplitTaskServiceAbst head, ArchiveSplitTaskEntity splitTaskEntity, String containerName) {
		try {
			head.archive();
		} catch (Throwable e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String error = MessageFormat.format("ArchiveTaskHandler " + containerName + " error, splitTaskId:{0}, entitynumber:{1}, seq:{2}, errorinfo:{3}",
					splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(), splitTaskEntity.getSeq(), sw.toString());
			ArchiveUtil.logError(error, e);
			ArchiveSplitTaskRepository.get().setNextSplitTaskstatus(splitTaskEntity.getId(), ArchiveTaskStatusEnum.EXECUTING,
					ArchiveTaskStatusEnum.FAILED);
			ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(), error, "SPLITCONTAINER");
			throw ExceptionUtil.asRuntimeException(e);
		}
		// The status is read back from the repository and not taken from the entity in memory; a
		// row that no longer exists counts as not successful.
		ArchiveSplitTaskEntity cur = ArchiveSplitTaskRepository.get().loadSplitTask(splitTaskEntity.getId());
		return cur != null && cur.getTaskstatus() == ArchiveTaskStatusEnum.SUCCESS;
	}

	private SplitTaskServiceAbst buildChain() {
		// Only the parent task's type picks the shape. DATACLEAN gets two nodes. DATASYNC puts
		// CLEAN before MOVE, so old target rows go first. Every other type ends with CLEAN after
		// CROSSMOVE, so source rows are deleted only after the copy has run.
		ArchiveTaskTypeEnum type = configuration.getTaskEntity().getTasktype();
		SplitTaskServiceAbst pkInsert = new SplitPkInsertService(splitTaskEntity, configuration);
		if (type == ArchiveTaskTypeEnum.DATACLEAN) {
			pkInsert.setNext(new SplitDataCleanService(splitTaskEntity, configuration));
			return pkInsert;
		}
		SplitTaskServiceAbst move = new SplitDataMoveService(splitTaskEntity, configuration);
		SplitTaskServiceAbst cross = new SplitCrossMoveService(splitTaskEntity, configuration);
		move.setNext(cross);
		if (type == ArchiveTaskTypeEnum.DATASYNC) {
			SplitTaskServiceAbst clean = new SplitDataCleanService(splitTaskEntity, configuration);
			pkInsert.setNext(clean);
			clean.setNext(move);
		} else {
			pkInsert.setNext(move);
			cross.setNext(new SplitDataCleanService(splitTaskEntity, configuration));
		}
		return pkInsert;
	}

	/**
	 * 删除本拆分在源路由上的pk中间表与迁移表；同一配置同一时刻只有一个拆分在做清理。清理失败只记日志，TEMPCLEAN节点会再清一次。
	 */
	private void cleanTempTables() {
		Semaphore semaphore = configuration.getSplitTempCleanSemaphore();
		try {
			// Blocks until no other split of this configuration holds the permit; if interrupted,
			// it restores the interrupt flag and returns without dropping anything.
			semaphore.acquire();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		}
		try {
			dropSplitTables(configuration, splitTaskEntity.getSeq());
		} catch (Exception e) {
			ArchiveUtil.logError("ArchiveTaskHandler SplitTaskContainer cleanTempTables error, splitTaskId:" + splitTaskEntity.getId(), e);
		} finally {
			// Released in finally, so a failing drop does not block later splits.
			semaphore.release();
		}
	}

	/**
	 * For each configured table, drops both its pk table and its transfer table for the given
	 * sequence on the source route; for example seq 3 with two configs makes four drops. The first
	 * drop that throws ends the loop and leaves the rest.
	 */
	public static void dropSplitTables(DBConfiguration configuration, int seq) throws Exception {
		for (ArchiveConfig config : configuration.getConfigs()) {
			ArchiveName name = ArchiveName.of(config.getTable());
			TableManager.get().dropTable(configuration.getFromRoute(), name.getArchivePkmTable(seq));
			TableManager.get().dropTable(configuration.getFromRoute(), name.getArchiveTranTable(seq));
		}
	}
}
