/*
 * Runs one dispatched task from start to finish. It picks a configuration, links the service nodes
 * for that configuration and task type, runs the head of the chain, and then reads the stored task
 * status to choose between success handling, failure with retry, and the result notification. Any
 * exception is routed to fail. The lock is handed back to ArchiveService in every case, and start
 * never throws.
 */
package kd.bos.archive.task;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveConfigRepository;
import kd.bos.archive.repository.ArchiveCrossInfoRepository;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.sync.service.SyncDataProcessService;
import kd.bos.archive.sync.service.SyncPkInsertService;
import kd.bos.archive.sync.service.SyncStructureCheckService;
import kd.bos.archive.sync.service.SyncTempCleanService;
import kd.bos.archive.task.config.BaseConfiguration;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.resultnotify.DBArchiveResultNotifier;
import kd.bos.archive.task.service.CascadeBarrierService;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.archive.task.service.TaskStartService;
import kd.bos.archive.task.service.db.DataMigrateService;
import kd.bos.archive.task.service.db.PkInsertService;
import kd.bos.archive.task.service.db.TbStructureCheckService;
import kd.bos.archive.task.service.db.TempCleanService;
import kd.bos.archive.task.service.elasticsearch.EsDataMigrateService;
import kd.bos.archive.task.service.elasticsearch.EsPkInsertService;
import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;

/**
 * 执行一个已派发的归档任务：按路由与任务类型选配置、搭主节点链并执行；失败时任务置为失败、记录日志并按重试规则延迟重试；
 * 结束时总是交还实体锁（ArchiveService.onHandOver）。
 * <p>
 * DB路由的主链（每次都搭整条链，已完成的节点按存储的节点跳过）：
 * <ul>
 * <li>归档/反归档/补采：TASKSTART -> TBSTRUCTCHK -> PKINSERT -> DATAMIGRATE -> TEMPCLEAN</li>
 * <li>数据清理（无归档库）：TASKSTART -> PKINSERT -> DATAMIGRATE -> TEMPCLEAN</li>
 * <li>级联的归档/反归档分两段：TASKSTART -> TBSTRUCTCHK -> PKINSERT -> CASCADEBARRIER（置级联等待），
 * 等待结束后再派发：CASCADEBARRIER -> DATAMIGRATE -> TEMPCLEAN</li>
 * </ul>
 * ES路由（日志单据）：TASKSTART -> PKINSERT -> DATAMIGRATE（拆分链在EsDataMigrateService内）。
 * 同步规则（moving type SYNC）：见buildSyncChain。
 */
public class TaskContainer implements ArchiveLogable {
	private final ArchiveService service;
	private final ArchiveTaskEntity task;
	private final DLock lock;
	private final RequestContext rc;

	public TaskContainer(ArchiveService service, ArchiveTaskEntity task, DLock lock, RequestContext rc) {
		this.service = service;
		this.task = task;
		this.lock = lock;
		this.rc = rc;
	}

	/**
	 * 同步执行任务，不抛异常。
	 */
	public void start() {
		// Declared outside the try so that fail receives null when building the configuration
		// itself throws; onFailed accepts that null.
		BaseConfiguration configuration = null;
		try {
			configuration = createConfiguration();
			TaskServiceAbst head = buildChain(configuration);
			head.archive();
			// The nodes record status in the repository, so the status is reloaded from there
			// rather than read from the in-memory task.
			ArchiveTaskEntity cur = ArchiveTaskRepository.get().loadTask(task.getId());
			// Any other status falls through with no handling.
			if (cur.getTaskstatus() == ArchiveTaskStatusEnum.SUCCESS) {
				onSuccess(cur, configuration);
			} else if (cur.getTaskstatus() == ArchiveTaskStatusEnum.EXECUTING) {
				// 链跑完任务却仍在执行中：某节点未完成，按失败处理以便重试
				throw new IllegalStateException(MessageFormat.format("task {0} stopped at node {1} unfinished", task.getId(), cur.getTasknode()));
			} else if (cur.getTaskstatus() == ArchiveTaskStatusEnum.FAILED) {
				// 节点切换失败时TaskServiceAbst已置为失败
				onFailed(cur, configuration);
			}
		} catch (Throwable e) {
			fail(e, configuration);
		} finally {
			// Handing over in finally returns the entity lock even after fail, which itself
			// swallows any error it meets.
			service.onHandOver(task, lock, rc, true);
		}
	}

	/**
	 * 规则为同步（moving type SYNC）的任务走同步链；日志单据（LogBillEntityType）的归档/清理走ES；其余（含补采基础资料、反归档）走DB。
	 */
	private BaseConfiguration createConfiguration() {
		ArchiveTaskTypeEnum type = task.getTasktype();
		// Unarchive tasks never load the rule here, so they can never take the sync path.
		if (type != ArchiveTaskTypeEnum.UNARCHIVE) {
			ArchiveConfigEntity config = ArchiveConfigRepository.get().loadConfig(task.getConfigid());
			// A null rule skips sync and falls through to the ES/DB choice.
			if (config != null && config.getMovingType() == ArchiveConfigMovingTypeEnum.SYNC) {
				return createSyncConfiguration();
			}
		}
		// Boolean.TRUE.equals treats a null result from isLogEntity as "not a log entity".
		if ((type == ArchiveTaskTypeEnum.ARCHIVE || type == ArchiveTaskTypeEnum.DATACLEAN)
				&& Boolean.TRUE.equals(ArchiveService.isLogEntity(task.getEntitynumber()))) {
			return new ESConfiguration(task);
		}
		return new DBConfiguration(task);
	}

	/**
	 * 同步规则（moving type SYNC）：全量同步到规则归档库路由（区域）所配置的外部目标库。
	 */
	protected BaseConfiguration createSyncConfiguration() {
		return new WriterConfiguration(task);
	}

	/**
	 * TASKSTART -> TBSTRUCTCHK（目标库建表/补列） -> PKINSERT -> SYNCMOVE（拆分链PKINSERT -> CROSSMOVE） -> TEMPCLEAN
	 */
	protected TaskServiceAbst buildSyncChain(BaseConfiguration configuration) {
		WriterConfiguration w = (WriterConfiguration) configuration;
		return link(new TaskStartService(task), new SyncStructureCheckService(task, w), new SyncPkInsertService(task, w),
				new SyncDataProcessService(task, w), new SyncTempCleanService(task, w));
	}

	private TaskServiceAbst buildChain(BaseConfiguration configuration) {
		// ES is checked first. A DBConfiguration goes to the branches below, and anything else is
		// treated as sync.
		if (configuration instanceof ESConfiguration) {
			return link(new TaskStartService(task), new EsPkInsertService(task, (ESConfiguration) configuration),
					new EsDataMigrateService(task, configuration));
		}
		if (!(configuration instanceof DBConfiguration)) {
			return buildSyncChain(configuration);
		}
		DBConfiguration db = (DBConfiguration) configuration;
		ArchiveTaskTypeEnum type = task.getTasktype();
		// Data clean has no archive database, so it skips the structure check.
		if (type == ArchiveTaskTypeEnum.DATACLEAN) {
			return link(new TaskStartService(task, db), new PkInsertService(task, db), new DataMigrateService(task, db),
					new TempCleanService(task, db));
		}
		if (isCascade(db)) {
			// The stored node, not the in-memory task, decides which stage of a cascade is linked.
			ArchiveTaskEntity cur = ArchiveTaskRepository.get().loadTask(task.getId());
			ArchiveTaskNodeEnum node = cur.getTasknode();
			// Until PKINSERT is done, the first stage runs and stops at the barrier. Any later
			// node, such as CASCADEBARRIER or DATAMIGRATE, starts the second stage from the
			// barrier.
			if (node == ArchiveTaskNodeEnum.TASKSTART || node == ArchiveTaskNodeEnum.TBSTRUCTCHK || node == ArchiveTaskNodeEnum.PKINSERT) {
				return link(new TaskStartService(task, db), new TbStructureCheckService(task, db), new PkInsertService(task, db),
						new CascadeBarrierService(task));
			}
			return link(new CascadeBarrierService(task), new DataMigrateService(task, db), new TempCleanService(task, db));
		}
		return link(new TaskStartService(task, db), new TbStructureCheckService(task, db), new PkInsertService(task, db),
				new DataMigrateService(task, db), new TempCleanService(task, db));
	}

	/**
	 * 级联：子任务，或有子级联配置的根实体的归档/反归档任务。
	 */
	private boolean isCascade(DBConfiguration db) {
		ArchiveTaskTypeEnum type = task.getTasktype();
		if (type != ArchiveTaskTypeEnum.ARCHIVE && type != ArchiveTaskTypeEnum.UNARCHIVE) {
			return false;
		}
		// && binds tighter than ||: any child task (parent id not 0) is cascade, and so is a root
		// with a cascade config and at least one child config.
		return task.getParentid() != 0
				|| db.getCascadeConfigEntity() != null && db.getChildCascadeConfigs() != null && !db.getChildCascadeConfigs().isEmpty();
	}

	/**
	 * Each node points to the one after it, the last node's next is left unset, and the first node
	 * is returned. At least one node is required.
	 */
	private static TaskServiceAbst link(TaskServiceAbst... nodes) {
		for (int i = 0; i < nodes.length - 1; i++) {
			nodes[i].setNext(nodes[i + 1]);
		}
		return nodes[0];
	}

	/**
	 * For DB tasks with a logic archive route, records the cross info before notifying. ES and
	 * sync tasks only notify.
	 */
	private void onSuccess(ArchiveTaskEntity cur, BaseConfiguration configuration) {
		long count = cur.getTotalcount();
		String archiveRoute = configuration.getConfigEntity() == null ? null : configuration.getConfigEntity().getLogicArchiveRoute();
		if (configuration instanceof DBConfiguration && archiveRoute != null) {
			if (cur.getTasktype() == ArchiveTaskTypeEnum.ARCHIVE) {
				ArchiveCrossInfoRepository.get().saveCrossInfo(cur.getId(), cur.getEntitynumber(), archiveRoute, count);
				// The entity is recorded as archived to that route only when rows were actually
				// moved.
				if (count > 0) {
					ArchiveEntityRepository.get().saveArchiveEntity(cur.getEntitynumber(), archiveRoute);
				}
			} else if (cur.getTasktype() == ArchiveTaskTypeEnum.UNARCHIVE) {
				// 反归档的pk写入不计数，移回的行数取各拆分任务的条数；记为负数，归档库的统计随之减少
				count = 0;
				// For example, splits with pagesize 500 and 300 give 800. The cross info stores
				// -800, and the notification carries 800.
				for (ArchiveSplitTaskEntity split : ArchiveSplitTaskRepository.get().loadSplitTaskList(cur.getId())) {
					count += split.getPagesize();
				}
				ArchiveCrossInfoRepository.get().saveCrossInfo(cur.getId(), cur.getEntitynumber(), archiveRoute, -count);
			}
		}
		notifyResult(cur, archiveRoute, count);
	}

	/**
	 * Logs the error and publishes it, moves the task from EXECUTING to FAILED, then reloads the
	 * task and applies the retry rules only if it really is FAILED.
	 */
	private void fail(Throwable e, BaseConfiguration configuration) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		String error = MessageFormat.format("ArchiveTaskHandler TaskContainer error, taskId:{0}, entitynumber:{1}, errorinfo:{2}",
				task.getId(), task.getEntitynumber(), sw.toString());
		try {
			ArchiveUtil.logError(error, e);
			// The transition happens only when the stored status is EXECUTING, so the reload that
			// follows decides whether retry handling runs.
			ArchiveTaskRepository.get().setNextTaskstatus(task.getId(), ArchiveTaskStatusEnum.EXECUTING, ArchiveTaskStatusEnum.FAILED);
			ArchiveLogPublish.get().publishLog(task.getId(), task.getEntitynumber(), error, "MOVINGHANDLER");
			ArchiveTaskEntity cur = ArchiveTaskRepository.get().loadTask(task.getId());
			if (cur != null && cur.getTaskstatus() == ArchiveTaskStatusEnum.FAILED) {
				onFailed(cur, configuration);
			}
		} catch (Throwable ex) {
			log.error("ArchiveTaskHandler TaskContainer fail handling error, taskId:" + task.getId(), ex);
		}
	}

	/**
	 * 失败任务在重试次数上限内延迟重试（到期时ArchiveService再按全部重试规则检查）；用尽次数后发出失败结果通知。
	 */
	private void onFailed(ArchiveTaskEntity cur, BaseConfiguration configuration) {
		// For example, with a limit of 3, retrytimes 2 schedules a retry and retrytimes 3 sends
		// the final failure notice.
		if (cur.getRetrytimes() < ArchiveServiceConfig.getTaskRetryUpLimitTimes()) {
			service.delayScheduleRetryTask(cur, rc);
		} else {
			String archiveRoute = configuration == null || configuration.getConfigEntity() == null ? null
					: configuration.getConfigEntity().getLogicArchiveRoute();
			notifyResult(cur, archiveRoute, cur.getTotalcount());
		}
	}

	/**
	 * Resolves the root entity, then fires the result notice. Notification errors are logged and
	 * not rethrown.
	 */
	private void notifyResult(ArchiveTaskEntity cur, String archiveRoute, long count) {
		try {
			String rootEntity = cur.getEntitynumber();
			// A root id of 0, or one equal to the task's own id, means the task is its own root.
			// If the root task cannot be loaded, the task's own entity is used.
			if (cur.getRootid() != 0 && cur.getRootid() != cur.getId()) {
				ArchiveTaskEntity root = ArchiveTaskRepository.get().loadTask(cur.getRootid());
				if (root != null) {
					rootEntity = root.getEntitynumber();
				}
			}
			DBArchiveResultNotifier.fireArchiveResultNotify(cur.getTaskstatus().toString(), cur.getEntitynumber(), rootEntity,
					cur.getId(), cur.getSchedulercdid(), archiveRoute, count);
		} catch (Throwable e) {
			log.error("ArchiveTaskHandler TaskContainer notifyResult error, taskId:" + cur.getId(), e);
		}
	}
}
