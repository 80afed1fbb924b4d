/*
 * Runs a background scheduler that, for each account, takes archive-moving tasks from the task
 * repository and runs them on a fixed-size thread pool. A distributed lock per account and entity
 * makes sure only one holder starts a given entity's task at a time. A daemon Timer calls
 * dispatchTask for each account. dispatchOneTask tries runnable barrier tasks first, then a
 * one-time reset of failed tasks per account, then unexecuted tasks, and otherwise reclaims
 * abandoned ones through doTaskAbort. Tasks report back through onHandOver, which clears the
 * in-memory entity sets, lowers runningTaskCount, wakes the dispatcher and releases the lock,
 * while per-instance cache counters of empty or failed rounds let the timer sleep until
 * fireHeartBeat clears them.
 */
package kd.bos.archive.service;

import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveManager;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.changetask.ArchiveChangeTaskInfo;
import kd.bos.archive.changetask.ArchiveChangeTaskNotifier;
import kd.bos.archive.config.AccountEnable;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.entity.ArchiveConfigRefbdEntity;
import kd.bos.archive.entity.ArchiveLogEntity;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveConfigRefbdRepository;
import kd.bos.archive.repository.ArchiveConfigRepository;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.archive.repository.ArchiveLogRepository;
import kd.bos.archive.repository.ArchiveScheduleRecordRepository;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.repository.ArchiveSubTaskRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.task.TaskContainer;
import kd.bos.archive.task.TaskContainerRunner;
import kd.bos.archive.util.Accounts;
import kd.bos.bundle.BosRes;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveInfo;
import kd.bos.db.archive.MCArchive;
import kd.bos.db.archive.RouteInfo;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.ksql.util.StringUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.QFilter;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

public class ArchiveService implements ArchiveLogable, ArchiveConstant {

	/**
	 * 1200L * 100 evaluates to 120000, the wait passed to DLock.tryLock both when dispatching a
	 * task and when adding an archive database.
	 */
	private final static long LOCK_TIMEOUT = 1200L * 100;

	/**
	 * Shared distributed cache holding the per-instance empty-round and error-round counters that
	 * start and dispatchTask read and raise.
	 */
	private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

	private static final String ARCHIVE_TASK_EMPTY_CACHE_KEY = "archive_task_empty";

	private static final String ARCHIVE_TASK_ERROR_CACHE_KEY = "archive_task_error";

	/**
	 * Per account, true when the last timer round threw for it; it decides whether the timer reads
	 * that account's error counter or its empty counter.
	 */
	private static Map<String, Boolean> errorAccountMap = new ConcurrentHashMap<>(3);

	/**
	 * Eager singleton, so the thread pool below is sized from ArchiveServiceConfig once, when the
	 * class loads.
	 */
	private static ArchiveService instance = new ArchiveService();

	public static ArchiveService get() {
		return instance;
	}

	/**
	 * Set by stop; once true, start returns at once and the dispatch loop in dispatchTask exits on
	 * its next check.
	 */
	private volatile boolean terminal = false;
	private Timer timer;
	/**
	 * Core and maximum sizes are equal, so the pool never grows; the queue is unbounded, and
	 * dispatchTask stops submitting once runningTaskCount reaches getMaximumPoolSize.
	 */
	private ThreadPoolExecutor es = new ThreadPoolExecutor(ArchiveServiceConfig.getArchiveMovingThreads(), ArchiveServiceConfig.getArchiveMovingThreads(), 60, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	/**
	 * Keys "accountId#entitynumber" of entities whose move was submitted on this instance; added
	 * under its own monitor just before submission and removed in onHandOver, it prevents a second
	 * local move of the same entity.
	 */
	private final Set<String> movingEntitySet = new ConcurrentHashSet();

	/**
	 * Accounts whose failed tasks this instance has already reset; dispatchOneTask does the reset
	 * only for accounts not yet in here.
	 */
	private final Set<String> serviceStartRetrySet = new ConcurrentHashSet();

	// wait for other task which started at service startup
	private final Set<String> unFinishedEntitySet = new ConcurrentHashSet();

	/**
	 * Monitor the dispatcher waits on while the pool is full; fireTaskFinished notifies it after
	 * each finished task and on stop.
	 */
	private final Object waitForTaskFinish = new Object();

	/**
	 * Monitor the timer thread waits on when every account looks idle; fireHeartBeat and stop
	 * notify it.
	 */
	private final Object waitForTaskNew = new Object();

	/**
	 * Count of tasks submitted and not yet handed back with isFinish true; compared with the pool
	 * size to throttle dispatch.
	 */
	private final AtomicInteger runningTaskCount = new AtomicInteger();

	/**
	 * ZooKeeper config URL from the configUrl system property, used by getAllInstanceNodes to list
	 * live cluster nodes.
	 */
	private static final String ZK_URL = System.getProperty("configUrl");

	/**
	 * Single-thread scheduler for the delayed failed-task retries set up by
	 * delayScheduleRetryTask.
	 */
	private static ScheduledExecutorService ses = Executors.newScheduledThreadPool(1);

	/**
	 * Loaded reflectively in the static block below and used by isLogEntity; if the class cannot
	 * be found, the wrapped exception makes loading this class fail.
	 */
	private static Class<?> logBillEntityType;

	static {
		try {
			logBillEntityType = Class.forName("kd.bos.entity.LogBillEntityType");
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	// 获取归档锁（一个账套只有一个节点能获取锁）
	public static String getArchiveTaskLockKey(String accountId, String entityName) {
		// Lock key per account and entity, shared by dispatching, abort recovery and failed-task
		// reset so they never touch one entity's tasks at once; account "a1" and entity "e" give
		// "/archive/task_dispatch/a1/e".
		return "/archive/task_dispatch/" + accountId + "/" + entityName;
	}

	// 获取重启补偿锁（防止同一个集群不同节点都给重试）
	public static String getArchiveServiceStartLockKey(String accountId) {
		return "/archive/service_start/" + accountId;
	}

	/**
	 * Schedules the dispatch round on a daemon timer, first after 30000 ms and then every
	 * getMovingInterval; each round blocks until moving is enabled, may sleep while all accounts
	 * are idle, then dispatches every account in turn.
	 */
	public void start() {
		if (terminal) {
			return;
		}
		ArchiveUtil.logInfo("start archive moving task service...");
		terminal = false;
		timer = new Timer("ARCHIVE-MOVE-TASK", true);
		timer.schedule(ThreadLifeCycleManager.wrapTimerTask(() -> {
			// 等待归档迁移开关开启
			ArchiveServiceConfig.waitForArchiveMovingEnable();

			// 先判断所有账套是否都为空
			boolean allAccountTaskEmpty = true;
			// An account counts as idle only when its counter exceeds getTaskEmptyLoopTimes; the
			// first account at or below the limit ends the scan and the long wait is skipped. With
			// a limit of 3, a counter of 3 is active and 4 is idle.
			for (RequestContext rc : Accounts.getAccountRequestContext()) {
				Boolean errorBoolean = errorAccountMap.get(rc.getAccountId());
				int taskEmptyLoopTimes = 0;
				// Accounts that failed last round are judged by the error counter, the rest by the
				// empty counter; a missing value or the string "null" counts as zero.
				if (null != errorBoolean && errorBoolean) {
					String cacheErrorKey = getTaskErrorCachkey(rc.getTenantId(), rc.getAccountId());
					String cacheErrorValue = cache.get(cacheErrorKey);
					if (null == cacheErrorValue || "null".equals(cacheErrorValue)) {
						taskEmptyLoopTimes = 0;
					} else {
						taskEmptyLoopTimes = Integer.parseInt(cacheErrorValue);
					}
				} else {
					String cacheKey = getTaskEmptyCachkey(rc.getTenantId(), rc.getAccountId());
					String cacheValue = cache.get(cacheKey);
					if (null == cacheValue || "null".equals(cacheValue)) {
						taskEmptyLoopTimes = 0;
					} else {
						taskEmptyLoopTimes = Integer.parseInt(cacheValue);
					}
				}

				if (taskEmptyLoopTimes <= ArchiveServiceConfig.getTaskEmptyLoopTimes()) {
					allAccountTaskEmpty = false;
					break;
				}
			}

			if (allAccountTaskEmpty) {
				synchronized (waitForTaskNew) {
					try {
						// 1000L * 3600 * 10 + 1000 * 60 = 36,060,000 ms, ten hours and one minute;
						// fireHeartBeat or stop ends it early, and an interrupt is swallowed so
						// the round goes on.
						waitForTaskNew.wait(1000L * 3600 * 10 + 1000 * 60);
					} catch (InterruptedException e) {
					}
				}
			}
			for (RequestContext rc : Accounts.getAccountRequestContext()) {
				String cacheErrorKey = getTaskErrorCachkey(rc.getTenantId(), rc.getAccountId());
				String cacheKey = getTaskEmptyCachkey(rc.getTenantId(), rc.getAccountId());
				try {
					String userId = rc.getUserId();
					// A context without a user gets "0" before copyAndSet makes it current for
					// this thread, so the enable check and repository calls below act for this
					// account.
					if (userId == null) {
						rc.setUserId("0");
					}
					RequestContext.copyAndSet(rc);

					// After a successful dispatch the account leaves error mode and its error
					// counter is dropped; a disabled account has its empty counter raised with a
					// two-hour expiry, so it soon counts as idle.
					if (AccountEnable.isAccountEnable()) {
						dispatchTask(rc);
						errorAccountMap.put(rc.getAccountId(), false);
						cache.remove(cacheErrorKey);
					} else {
						cache.inc(cacheKey, 2, TimeUnit.HOURS);
					}
				} catch (Exception e) {
					// A failure moves the account to error mode: the error counter rises, the
					// empty counter is dropped, and the loop carries on with the next account.
					log.error("archive moving task run error,tenantId=" + rc.getTenantId() + ",accountId=" + rc.getAccountId() + ":\t\n" + e.getMessage(), e);
					cache.inc(cacheErrorKey, 2, TimeUnit.HOURS);
					cache.remove(cacheKey);
					errorAccountMap.put(rc.getAccountId(), true);
				}
			}
		}), 30000, ArchiveServiceConfig.getMovingInterval());
	}

	/**
	 * Cancels the timer, marks the service terminal, wakes both waiting points and shuts the pool
	 * down; ThreadPoolExecutor.shutdown still runs tasks already submitted.
	 */
	public void stop() {
		if (terminal) {
			return;
		}
		ArchiveUtil.logInfo("stop archive moving task service...");
		timer.cancel();
		terminal = true;
		// Releases a dispatcher blocked on a full pool, which then sees terminal and leaves its
		// loop.
		fireTaskFinished();
		// 空闲等待中的调度线程也要唤醒，否则取消的定时器线程还要等到长等待结束
		synchronized (waitForTaskNew) {
			waitForTaskNew.notifyAll();
		}
		es.shutdown();
	}

	/**
	 * Releases the entity lock on every call; only when isFinish is true does it also drop the
	 * entity keys, lower runningTaskCount and wake the dispatcher. doDispatchOneTask calls it with
	 * false after locking a task it then declines to start.
	 */
	public void onHandOver(ArchiveTaskEntity taskEntity, DLock lock, RequestContext rc, boolean isFinish) {
		ArchiveUtil.logInfo(
				MessageFormat.format("ArchiveTaskHandler onHandOver over, taskId:{0}, entitynumber:{1}, runningTaskCount:{2}, movingEntitySet:{3}, isFinish:{4}", taskEntity.getId(),
						rc.getAccountId() + "#" + taskEntity.getEntitynumber(), runningTaskCount, movingEntitySet.toString(), isFinish));
		try {
			if (isFinish) {
				synchronized (movingEntitySet) {
					movingEntitySet.remove(rc.getAccountId() + "#" + taskEntity.getEntitynumber());
				}

				synchronized (unFinishedEntitySet) {
					// Dropping the key lets doDispatchOneTask skip its pre-lock unfinished-task
					// query for this entity next time.
					unFinishedEntitySet.remove(rc.getAccountId() + "#" + taskEntity.getEntitynumber());
				}

				runningTaskCount.decrementAndGet();
				fireTaskFinished();

				ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler  onHandOver finish, taskId:{0}, entitynumber:{1}, runningTaskCount:{2}, movingEntitySet:{3}",
						taskEntity.getId(), rc.getAccountId() + "#" + taskEntity.getEntitynumber(), runningTaskCount, movingEntitySet.toString()));
			}
		} finally {
			// In finally so the entity lock is released even when the bookkeeping or logging above
			// throws.
			lock.unlock();
		}
	}

	/**
	 * Wakes every dispatcher waiting in dispatchTask for a free pool slot.
	 */
	private void fireTaskFinished() {
		synchronized (waitForTaskFinish) {
			this.waitForTaskFinish.notifyAll();
		}
	}

	/**
	 * Clearing both counters makes the timer treat the account as active again; notify wakes one
	 * thread waiting on waitForTaskNew.
	 */
	public void fireHeartBeat(ArchiveChangeTaskInfo ai) {
		String cacheKey = getTaskEmptyCachkey(ai.getTenantId(), ai.getAccountId());
		cache.remove(cacheKey);

		String cacheErrorKey = getTaskErrorCachkey(ai.getTenantId(), ai.getAccountId());
		cache.remove(cacheErrorKey);

		synchronized (waitForTaskNew) {
			this.waitForTaskNew.notify();
		}
	}

	public void submitChangeTask(String recordName) {
		ArchiveChangeTaskNotifier.fireChangeTask(recordName);
	}

	/**
	 * Key "tenant#account#archive_task_empty#instanceId"; the instance id gives each node its own
	 * counter, so tenant t, account a, instance i give "t#a#archive_task_empty#i".
	 */
	public static String getTaskEmptyCachkey(String tenantId, String accountId) {
		return new StringBuilder().append(tenantId).append("#").append(accountId).append("#").append(ARCHIVE_TASK_EMPTY_CACHE_KEY).append("#").append(Instance.getInstanceId()).toString();
	}

	/**
	 * Same layout with archive_task_error; raised once for each timer round in which the account
	 * threw.
	 */
	public static String getTaskErrorCachkey(String tenantId, String accountId) {
		return new StringBuilder().append(tenantId).append("#").append(accountId).append("#").append(ARCHIVE_TASK_ERROR_CACHE_KEY).append("#").append(Instance.getInstanceId()).toString();
	}

	/**
	 * Keeps dispatching while not terminal and the account may move; it leaves when the empty
	 * counter passes the limit or when no task could start, which raises the counter with a
	 * two-hour expiry. After each start it waits for a finish if the pool is full, else sleeps at
	 * random.
	 */
	private void dispatchTask(RequestContext rc) {
		int maxTaskCount = es.getMaximumPoolSize();
		String cacheKey = getTaskEmptyCachkey(rc.getTenantId(), rc.getAccountId());
		// 本地开关关闭，不允许归档
		while (!terminal && ArchiveServiceConfig.canMovingAccountId(rc.getAccountId())) {
			String cacheValue = cache.get(cacheKey);
			int taskEmptyLoopTimes = 0;
			if (null == cacheValue || "null".equals(cacheValue)) {
				taskEmptyLoopTimes = 0;
			} else {
				taskEmptyLoopTimes = Integer.parseInt(cacheValue);
			}
			if (taskEmptyLoopTimes > ArchiveServiceConfig.getTaskEmptyLoopTimes()) {
				break;
			}
			if (!dispatchOneTask(rc)) {
				cache.inc(cacheKey, 2, TimeUnit.HOURS);
				break;
			}
			if (runningTaskCount.get() >= maxTaskCount) {
				synchronized (waitForTaskFinish) {
					// Rechecked under the monitor so a task that finished between the outer test
					// and taking the monitor is seen, instead of the loop waiting for a
					// notification that has already passed.
					if (runningTaskCount.get() >= maxTaskCount) {
						try {
							// Untimed wait; only fireTaskFinished, on a task finish or on stop,
							// ends it, and an interrupt leaves the loop.
							waitForTaskFinish.wait();
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			} else {
				try {
					// 随机延时
					SecureRandom random = new SecureRandom();
					// nextInt(10000) gives a pause of 0 to 9999 ms between dispatch attempts.
					Thread.sleep(random.nextInt(10000));
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		// When the loop ended because the account may no longer move, the empty counter is raised
		// so the timer can count the account as idle.
		if (!ArchiveServiceConfig.canMovingAccountId(rc.getAccountId())) {
			cache.inc(cacheKey, 2, TimeUnit.HOURS);
		}
	}

	/**
	 * Runs outside any transaction and returns true as soon as one task is submitted to the pool;
	 * false means nothing could start, which dispatchTask counts as an empty round.
	 */
	private boolean dispatchOneTask(RequestContext rc) {
		try (TXHandle h = TX.notSupported("archive.dispatchOneTask")) {

			// 1.优先查询未执行的障碍任务
			List<ArchiveTaskEntity> barrierTaskList = ArchiveTaskRepository.get().loadBarrierTaskList();
			if (!barrierTaskList.isEmpty()) {
				// Only barrier tasks whose barriers are all clear, by isBarrierRun, are offered
				// for dispatch.
				List<ArchiveTaskEntity> runnableBarrierTasks = barrierTaskList.stream().filter(this::isBarrierRun).collect(Collectors.toList());
				if (doDispatchOneTask(runnableBarrierTasks, rc)) {
					return true;
				}
			}

			// 2.每个账套先重试一次失败的任务
			if (!serviceStartRetrySet.contains(rc.getAccountId())) {
				String serviceStartLockKey = getArchiveServiceStartLockKey(rc.getAccountId());
				DLock lock = DLock.create(serviceStartLockKey);
				// The set is checked again after tryLock because another thread of this instance
				// may have finished the reset meanwhile; a node that loses the lock skips the
				// reset this round.
				if (lock.tryLock() && !serviceStartRetrySet.contains(rc.getAccountId())) {
					try {
						List<ArchiveTaskEntity> failedArchiveTasks = ArchiveTaskRepository.get().loadFailedTaskList();
						for (ArchiveTaskEntity failedArchiveTask : failedArchiveTasks) {
							setFailedTaskToUnexecuted(failedArchiveTask, "dispatchOneTask");
						}
						// Marked only after every failed task was handled; an exception leaves the
						// account unmarked, so a later round tries the reset again.
						serviceStartRetrySet.add(rc.getAccountId());
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						lock.unlock();
					}
				}
			}

			// 3.其余未执行的任务
			List<ArchiveTaskEntity> unexecutedTaskList = ArchiveTaskRepository.get().loadUnexecutedTaskList(null, null);
			if (!unexecutedTaskList.isEmpty()) {
				if (doDispatchOneTask(unexecutedTaskList, rc)) {
					return true;
				}
				// When unexecuted tasks exist but none could start, abandoned tasks are still
				// checked, as when the list is empty.
				doTaskAbort(rc);
			} else {
				// 4.查看异常任务
				doTaskAbort(rc);
			}
		}

		return false;
	}

	/**
	 * Finds tasks whose run instance is gone and whose last log is too old, then under the entity
	 * lock reloads and rechecks each one before resetting its split tasks, sub tasks and itself to
	 * unexecuted and logging the node that did the retry.
	 */
	private void doTaskAbort(RequestContext rc) {
		if (!ArchiveServiceConfig.isTaskAbortRetryEnable()) {
			return;
		}

		// 核心逻辑：1）表数据为执行中/已暂停；2）服务器的ip地址+服务节点不存在；3）日志时间+任务执行超时的时间 小于 当前时间
		List<ArchiveTaskEntity> runningTaskEntities = ArchiveTaskRepository.get().loadRunningTaskList();
		for (ArchiveTaskEntity taskEntity : runningTaskEntities) {
			if (isTaskAbort(taskEntity, rc)) {
				// 保障移动状态不为成功/失败
				String lockKey = getArchiveTaskLockKey(rc.getAccountId(), taskEntity.getEntitynumber());
				DLock lock = DLock.create(lockKey);
				if (lock.tryLock()) {
					try {
						ArchiveTaskEntity curTaskEntity = ArchiveTaskRepository.get().loadTask(taskEntity.getId());
						// Reloaded under the lock because the task may have moved on between the
						// list query and the lock; only EXECUTING or PAUSE tasks that are still
						// abandoned are reset.
						if ((curTaskEntity.getTaskstatus() == ArchiveTaskStatusEnum.EXECUTING
								|| curTaskEntity.getTaskstatus() == ArchiveTaskStatusEnum.PAUSE)
								&& isTaskAbort(curTaskEntity, rc)) {
							// A new transaction so the three status resets and the log insert
							// commit as one unit, apart from the outer notSupported scope.
							try (TXHandle tx = TX.requiresNew()) {
								List<ArchiveSplitTaskEntity> splitTaskEntityList = ArchiveSplitTaskRepository.get().loadSplitTaskList(taskEntity.getId());
								List<Long> idList = splitTaskEntityList.stream().map(ArchiveSplitTaskEntity::getId) //
										.collect(Collectors.toList());
								// The main task's id joins its split task ids so sub tasks under
								// both are reset.
								idList.add(taskEntity.getId());
								ArchiveSplitTaskRepository.get().setSplitTaskUnexecuted(taskEntity.getId());
								ArchiveSubTaskRepository.get().setSubTaskUnexecuted(idList);
								ArchiveTaskRepository.get().setTaskUnexecuted(taskEntity.getId());

								String runhost = NetAddressUtils.getLocalIpAddress();
								String runinstance = Instance.getInstanceId();
								String runNode = "instance=" + runinstance + "@" + runhost;

								ArchiveLogRepository.get().insertLog(taskEntity.getId(), taskEntity.getEntitynumber(), //
										BosRes.get("bos-archive", "ArchiveService_5", "后台任务重试操作,重试节点:{0}", new Object[] { runNode }), "MOVINGHANDLER");
							}
						}
					} finally {
						lock.unlock();
					}
				}
			}
		}
	}

	/**
	 * Abandoned means not moving on this instance, having a run instance missing from the live
	 * ZooKeeper nodes, and a latest log older than getTaskRunningTimeOut minutes. With a timeout
	 * of 30 and a log 45 minutes old, 45 > 30 gives true; with no log it is false.
	 */
	private boolean isTaskAbort(ArchiveTaskEntity taskEntity, RequestContext rc) {
		String entityKey = rc.getAccountId() + "#" + taskEntity.getEntitynumber();
		if (movingEntitySet.contains(entityKey)) {
			return false;
		}

		List<String> instanceNodes = getAllInstanceNodes();
		ArchiveLogEntity logEntity = ArchiveLogRepository.get().loadLatestLog(taskEntity.getEntitynumber());
		if (!StringUtils.isEmpty(taskEntity.getRuninstance())) {
			if (!instanceNodes.contains(taskEntity.getRuninstance())) {
				// 使用日志表时间字段判断最后一次执行
				if (null != logEntity && (System.currentTimeMillis() - logEntity.getCreatetime().getTime()) / (60 * 1000) > ArchiveServiceConfig.getTaskRunningTimeOut()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Lists the children of the cluster's runtime/monitor/nodes path and keeps the text before the
	 * first "(", so "node1(x)" becomes "node1"; these names are compared with task run instances.
	 */
	private List<String> getAllInstanceNodes() {
		try {
			String path = ZKFactory.getZkRootPath(ZK_URL) + Instance.getClusterName() + "/runtime/monitor/nodes";
			CuratorFramework client = ZKFactory.getZKClient(ZK_URL);
			List<String> nodeList = client.getChildren().forPath(path);
			List<String> allNodes = new ArrayList<>();
			nodeList.forEach(item -> allNodes.add(item.split("\\(")[0]));
			return allNodes;
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}

	}

	/**
	 * Walks candidates in list order and starts at most one. It skips entities that may not move,
	 * that cannot run, or that wait on unfinished tasks, then takes the entity lock, reloads the
	 * task and repeats the checks. Every refusal after locking goes through onHandOver(false) to
	 * free the lock.
	 */
	private boolean doDispatchOneTask(List<ArchiveTaskEntity> unexecutedTasks, RequestContext rc) {
		for (ArchiveTaskEntity taskEntity : unexecutedTasks) {

			// 只处理允许处理的实体
			if (!ArchiveServiceConfig.canMovingEntityName(rc.getAccountId(), taskEntity.getEntitynumber())) {
				continue;
			}
			String entityKey = rc.getAccountId() + "#" + taskEntity.getEntitynumber();
			if (!isCanRunMove(taskEntity, entityKey)) {
				continue;
			}

			// 需要等待该实体已经存在的未完成任务完成
			synchronized (unFinishedEntitySet) {
				if (unFinishedEntitySet.remove(entityKey)) {
					List<ArchiveTaskEntity> unFinishedTaskList = ArchiveTaskRepository.get().loadUnFinishedTaskList(taskEntity.getEntitynumber());
					if (unFinishedTaskList.size() > 0) {
						unFinishedEntitySet.add(entityKey);
						continue;
					}
				}
			}

			// 实体级别分布式锁
			String lockKey = getArchiveTaskLockKey(rc.getAccountId(), taskEntity.getEntitynumber());
			DLock lock = DLock.create(lockKey);

			// The entity is skipped when its lock cannot be had within LOCK_TIMEOUT; once taken,
			// the lock is released through onHandOver or handed with the task to TaskContainer.
			if (!lock.tryLock(LOCK_TIMEOUT)) {
				continue;
			}

			ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler doDispatchOneTask lock into,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
			// A null result, a task no longer unexecuted here, falls through to the onHandOver at
			// the end of the loop body.
			ArchiveTaskEntity curTaskEntity = ArchiveTaskRepository.get().loadUnexecutedTask(taskEntity.getId());
			if (curTaskEntity != null && isCanRunMove(curTaskEntity, entityKey)) {

				// Repeated under the lock; the entity is recorded in unFinishedEntitySet so later
				// rounds skip it before locking.
				List<ArchiveTaskEntity> unFinishedTaskList = ArchiveTaskRepository.get().loadUnFinishedTaskList(curTaskEntity.getEntitynumber());
				if (unFinishedTaskList.size() > 0) {
					synchronized (unFinishedEntitySet) {
						unFinishedEntitySet.add(entityKey);
					}
					// 移动前不支持多次执行 取消移动
					onHandOver(taskEntity, lock, rc, false);
					continue;
				}

				// 移动执行分布式检查
				// 只有第一个中断的任务可以继续执行
				List<ArchiveTaskEntity> abortList = ArchiveTaskRepository.get().loadAbortTaskList(taskEntity.getEntitynumber());
				// Among this entity's aborted tasks not at TASKSTART, only the first in list order
				// may continue; with abort ids [7, 9] and current task 9, the task is handed back.
				abortList = abortList.stream().filter(item -> item.getTasknode() != ArchiveTaskNodeEnum.TASKSTART).collect(Collectors.toList());
				if (abortList.size() > 0 && abortList.get(0).getId() != curTaskEntity.getId()) {

					onHandOver(taskEntity, lock, rc, false);
					continue;
				}

				// 移动前不支持多次执行 取消移动
				String runhost = NetAddressUtils.getLocalIpAddress();
				// A task bound to another host is left to that host; an empty host lets any node
				// run it.
				if (!StringUtil.isEmpty(taskEntity.getHost()) && !runhost.equals(taskEntity.getHost())) {
					onHandOver(taskEntity, lock, rc, false);
					continue;
				}

				// Checking and adding under the monitor makes the local claim atomic among this
				// instance's threads.
				synchronized (movingEntitySet) {
					// 移动前不支持多次执行 取消移动
					if (movingEntitySet.contains(entityKey)) {
						// 通知 释放分布式锁
						onHandOver(taskEntity, lock, rc, false);
						continue;
					}
					movingEntitySet.add(entityKey);
				}
				String runinstance = Instance.getInstanceId();
				String runNode = "instance=" + runinstance + "@" + runhost;
				int c = 0;
				// c stays 0 when the status is neither UNEXECUTED nor CASCADE, and a zero row
				// count from the update also aborts the start; both undo the local claim and
				// release the lock.
				if (taskEntity.getTaskstatus() == ArchiveTaskStatusEnum.UNEXECUTED) {
					c = ArchiveTaskRepository.get().updateExecuting(taskEntity.getId(), runNode, runhost, runinstance);
				} else if (taskEntity.getTaskstatus() == ArchiveTaskStatusEnum.CASCADE) {
					c = ArchiveTaskRepository.get().updateCascadeExecuting(taskEntity.getId(), runNode, runhost, runinstance);
				}
				if (c <= 0) {
					onHandOver(taskEntity, lock, rc, false);
					synchronized (movingEntitySet) {
						movingEntitySet.remove(entityKey);
					}
					continue;
				}
				// The container gets the reloaded task and the lock and runs under rc through
				// wrapRunnable; the count is raised after submission and dispatchTask compares it
				// with the pool size.
				es.submit(wrapRunnable(new TaskContainerRunner(new TaskContainer(this, curTaskEntity, lock, rc), curTaskEntity), rc));
				runningTaskCount.incrementAndGet();
				ArchiveLogPublish.get().publishLog(taskEntity.getId(), taskEntity.getEntitynumber(), //
						BosRes.get("bos-archive", "ArchiveService_2", "执行节点:{0}, runningTaskCount:{1}, movingEntitySet:{2}", new Object[] { runNode, runningTaskCount, movingEntitySet.toString() }), "MOVINGHANDLER");
				ArchiveUtil
						.logInfo(MessageFormat.format("ArchiveTaskHandler archive task executing submit on handler, taskId:{0}, entitynumber:{1}, runningTaskCount:{2}, movingEntitySet:{3}",
								taskEntity.getId(), taskEntity.getEntitynumber(), runningTaskCount, movingEntitySet.toString()));
				// 任务已提交到线程池执行，无需等待
				return true;
			}
			// Reached when the reload returned null or the reloaded task can no longer run; the
			// lock is still released.
			onHandOver(taskEntity, lock, rc, false);
		}
		return false;
	}

	/**
	 * A paused task reports the pause to ArchiveManager with the entity alias and is refused; an
	 * entity already moving here is refused; a CASCADE task with zero barrier count defers to
	 * isBarrierRun; otherwise only UNEXECUTED tasks run.
	 */
	private boolean isCanRunMove(ArchiveTaskEntity taskEntity, String entityKey) {
		if (taskEntity.getTaskstatus() == ArchiveTaskStatusEnum.PAUSE) {
			IDataEntityType rootDT = ORMConfiguration.innerGetDataEntityType(taskEntity.getEntitynumber(), null);
			ArchiveManager.get().notifyTaskPaused(true, rootDT.getAlias());
			return false;
		}

		// 移动中
		if (movingEntitySet.contains(entityKey)) {
			return false;
		}

		if (taskEntity.getTaskstatus() == ArchiveTaskStatusEnum.CASCADE && taskEntity.getBarriercount() == 0) {
			if (taskEntity.getBarriercount() > 0) {
				return false;
			}
			return isBarrierRun(taskEntity);
		} else if (taskEntity.getTaskstatus() != ArchiveTaskStatusEnum.UNEXECUTED) {
			return false;
		}
		return true;
	}

	/**
	 * False when this task or any barrier task under the same root still has a positive barrier
	 * count; for a root task (parentid 0) every other barrier task must also be at TASKEND, so a
	 * sibling still at TASKSTART gives false.
	 */
	private boolean isBarrierRun(ArchiveTaskEntity curTaskEntity) {
		if (curTaskEntity.getBarriercount() > 0) {
			return false;
		}
		List<ArchiveTaskEntity> barrierTaskList = ArchiveTaskRepository.get().loadBarrierTask(curTaskEntity.getRootid());
		if (!barrierTaskList.isEmpty()) {
			for (ArchiveTaskEntity archiveTaskEntity : barrierTaskList) {
				if (archiveTaskEntity.getBarriercount() > 0) {
					return false;
				}
				if (curTaskEntity.getParentid() == 0 && archiveTaskEntity.getId() != curTaskEntity.getId() && archiveTaskEntity.getTasknode() != ArchiveTaskNodeEnum.TASKEND) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns null, not an empty list, when no archive route is found, so callers must check for
	 * null.
	 */
	public static List<String> loadHasArchiveEntity(String entityNumber) {
		List<String> allList = new ArrayList<>();
		List<String> entityList = ArchiveEntityRepository.get().loadArchiveRouteList(entityNumber);
		if (null != entityList) {
			allList.addAll(entityList);
		}
		if (allList.size() > 0) {
			return allList;
		}
		return null;
	}

	public static String loadArchivePlanName(String archiveRouteKey) {
		// Name of the first archive database record with the given route, or null when none
		// matches; try-with-resources closes the DataSet on both paths.
		try (DataSet dataSet = ORM.create().queryDataSet("ArchiveServiceLoadPlanName", "bos_cbs_archi_database", "name", new QFilter("archiveroute", "=", archiveRouteKey).toArray())) {
			Iterator<Row> iterator = dataSet.iterator();
			if (iterator.hasNext()) {
				// 只取第一个
				return iterator.next().getString("name");
			}
			return null;
		}
	}

	/**
	 * True when the entity's type class is LogBillEntityType or a subclass of it.
	 */
	public static Boolean isLogEntity(String entityNumber) {
		IDataEntityType itemDT = ORM.create().getDataEntityType(entityNumber);
		Class<?> cls = itemDT.getClass();
		if (logBillEntityType.isAssignableFrom(cls)) {
			return true;
		}
		return false;
	}

	// 查询某个计划最新的一条归档任务，如果是未完成，则不生成新的归档任务，只重试失败的任务
	public static void scheduleArchiveTask(long scheduleId) {
		// One generated id serves as the schedule record id and, in radix 36, as the batch number
		// shared by the tasks inserted below.
		long recordId = ID.genLongId();
		String batchnum = ID.longTo36Radix(recordId);
		String recordDesc = BosRes.get("bos-archive", "ArchiveService_3", "存在未完成的调度归档任务");
		int size = 0;
		// When the plan's last schedule ended, new tasks are inserted from its configs; otherwise
		// failed tasks of this schedule are reset, and the record is written with size 0.
		if (ArchiveTaskRepository.get().checkLastScheduleEnd(scheduleId)) {
			ArchiveUtil.logInfo("insertTask scheduleId: " + scheduleId);
			List<ArchiveConfigEntity> scheduleConfigList = ArchiveConfigRepository.get().loadScheduleConfigList(scheduleId);
			size = ArchiveTaskRepository.get().insertTask(recordId, batchnum, scheduleId, scheduleConfigList);

			// Uses the same record id and batch number, so the base-data sync tasks land in this
			// schedule's batch.
			syncConfigRefbd(recordId, batchnum, scheduleConfigList);

			recordDesc = BosRes.get("bos-archive", "ArchiveService_4", "本次调度生成{0}个归档任务", new Object[] { size });
		} else {
			// 补偿机制 发现失败的任务 全部重试
			List<ArchiveTaskEntity> failedArchiveTasks = ArchiveTaskRepository.get().loadFailedTaskListByScheduleId(scheduleId);
			for (ArchiveTaskEntity failedArchiveTask : failedArchiveTasks) {
				setFailedTaskToUnexecuted(failedArchiveTask, "scheduleArchiveTask");
			}
		}
		ArchiveScheduleRecordRepository.get().insertScheduleRecord(recordId, scheduleId, batchnum, size, recordDesc);
	}

	/**
	 * Reads and checks isCanRetry before and after taking the entity lock; on success it fires a
	 * change task for the entity, resets split, sub and main task status and raises retrytimes by
	 * one. The lock key uses the current RequestContext's account, so callers must run under the
	 * task's account.
	 */
	public static void setFailedTaskToUnexecuted(ArchiveTaskEntity task, String cause) {
		String entityNumber = task.getEntitynumber();
		long primaryKeyValue = task.getId();
		// 第一次读: 加锁前检查
		task = ArchiveTaskRepository.get().loadTask(primaryKeyValue);
		log.info("task:{}, entity:{}, start to update status to unexecuted", primaryKeyValue, task.getEntitynumber());

		if (!isCanRetry(task)) {
			log.info("task:{}, entity:{}，不满足重试条件，退出重试", primaryKeyValue, task.getEntitynumber());
			return;
		}

		String lockKey = getArchiveTaskLockKey(RequestContext.get().getAccountId(), entityNumber);
		DLock lock = DLock.create(lockKey);

		if (lock.tryLock()) {
			try {
				// 第二次读: 加锁后再次检查，其他节点可能已经完成了重试
				task = ArchiveTaskRepository.get().loadTask(primaryKeyValue);
				if (!isCanRetry(task)) {
					log.info("task:{}, entity:{}，不满足重试条件，退出重试", primaryKeyValue, task.getEntitynumber());
					return;
				}

				get().submitChangeTask(entityNumber);

				// 将拆分任务、子任务和主任务的状态都回退到未执行状态
				ArchiveSplitTaskRepository.get().setSplitTaskUnexecuted(primaryKeyValue);

				List<ArchiveSplitTaskEntity> splitTaskEntityList = ArchiveSplitTaskRepository.get().loadSplitTaskList(primaryKeyValue);
				List<Long> idList = splitTaskEntityList.stream().map(ArchiveSplitTaskEntity::getId) //
						.collect(Collectors.toList());
				idList.add(primaryKeyValue);
				ArchiveSubTaskRepository.get().setSubTaskUnexecuted(idList);
				ArchiveTaskRepository.get().setTaskUnexecuted(primaryKeyValue);

				// The raised count is what isCanRetry compares with getTaskRetryUpLimitTimes and
				// what delayScheduleRetryTask multiplies its delay by.
				ArchiveTaskRepository.get().updateTaskRetryInfo(task.getRetrytimes() + 1, primaryKeyValue);
				log.info("task:{}, entity:{}, update failed status to unexecuted status success", primaryKeyValue, task.getEntitynumber());
			} finally {
				lock.unlock();
			}
		} else {
			log.info(lockKey + " 分布式锁被占用，retry已经在被执行中");
		}
	}

	/**
	 * Only FAILED tasks below the retry limit and at least getTaskRetryTimeInterval ms past their
	 * last retry qualify; with no last retry time the gap check is skipped. An interval of 60000
	 * with a retry 30000 ms ago gives false.
	 */
	public static boolean isCanRetry(ArchiveTaskEntity task) {
		if (task.getTaskstatus() != ArchiveTaskStatusEnum.FAILED) {
			log.info("任务id:{}, scheduleid:{}, entitynumber:{}, retrytimes:{},状态是{}，不进行重试：", task.getId(), task.getScheduleid(), task.getEntitynumber(), task.getRetrytimes(), task.getTaskstatus());
			return false;
		}

		if (task.getRetrytimes() >= ArchiveServiceConfig.getTaskRetryUpLimitTimes()) {
			log.info("任务id:{}, scheduleid:{}, entitynumber:{}, retrytimes:{},重试次数达到上限，将不再执行：", task.getId(), task.getScheduleid(), task.getEntitynumber(), task.getRetrytimes());
			return false;
		}

		// 保证连续两次重试时 会有时间间隔
		Date lastRetryTime = task.getLastretrytime();
		if (lastRetryTime != null) {
			long gapMillis = System.currentTimeMillis() - lastRetryTime.getTime();
			if (gapMillis < ArchiveServiceConfig.getTaskRetryTimeInterval()) {
				log.info("任务id:{}, scheduleid:{}, entitynumber:{}, lastretrytime:{},没有达到gap，本次不执行：", task.getId(), task.getScheduleid(), task.getEntitynumber(),
						task.getLastretrytime().toString());
				return false;
			}
		}

		return true;
	}

	public void delayScheduleRetryTask(ArchiveTaskEntity task, RequestContext rc) {
		// 延迟时间随重试次数递增
		long delayTime = ArchiveServiceConfig.getTaskRetryDelayTime() * (task.getRetrytimes() + 1);
		log.info("task:{}, entity:{}, 失败后重试，等待:{}毫秒后执行", task.getId(), task.getEntitynumber(), delayTime);
		// Wrapped with rc so setFailedTaskToUnexecuted, on the scheduler thread, builds its lock
		// key from the task's account.
		Runnable runnable = wrapRunnable(() -> {
			setFailedTaskToUnexecuted(task, "retry after exception");
		}, rc);
		ses.schedule(runnable, delayTime, TimeUnit.MILLISECONDS);
	}

	/**
	 * For each config other than CLEAR or SYNC whose freshly loaded route is not "cur_database",
	 * collects the base data its entity types reference, deletes surplus stored rows, appends
	 * missing ones, and inserts a data sync task for the resulting set in this batch.
	 */
	private static void syncConfigRefbd(long recordId, String batchnum, List<ArchiveConfigEntity> scheduleConfigList) {
		for (ArchiveConfigEntity config : scheduleConfigList) {
			if (ArchiveConfigMovingTypeEnum.CLEAR == config.getMovingType() || ArchiveConfigMovingTypeEnum.SYNC == config.getMovingType()) {
				continue;
			}
			// 主动查询归档路由，确保保证数据是最新的
			ArchiveConfigEntity curConfigEntity = ArchiveConfigRepository.get().loadConfig(config.getId());
			if (curConfigEntity.getArchiveRoute() != null && curConfigEntity.getArchiveRoute().equals("cur_database")) {
				continue;
			}

			String number = config.getEntitynumber();
			List<IDataEntityType> dataEntityTypes = new ArrayList<>();
			// 判断实体，是否为级联实体单据 => 找出该级联单据包含的所有实体对象
			if (ArchiveUtil.isCascadeRootBill(number)) {
				// 找出所有的reffrence字段实体
				ArchiveUtil.collectDataEntityType(number, dataEntityTypes);
			} else {
				IDataEntityType dt = ORM.create().getDataEntityType(number);
				dataEntityTypes.add(dt);
			}

			Set<String> baseSet = new HashSet<>();
			// 找出实体中所有的引用基础资料和分录的的引用基础资料
			dataEntityTypes.forEach(dt -> {
				String dbRouteKey = dt.getDBRouteKey();
				DBRoute entityDB = DBRoute.of(dbRouteKey);
				ArchiveUtil.collectBaseDataName(dt, baseSet, entityDB);
			});

			List<ArchiveConfigRefbdEntity> configRefbdEntityList = ArchiveConfigRefbdRepository.get().loadConfigRefbdList(config.getId());
			// map<bdnumer, entryid> 用来对比 最新找出的basedata各自是是否在ArchiveConfigRefbdEntity中存在
			Map<String, Long> bdNumberToEntryId = configRefbdEntityList.stream().collect(Collectors.toMap(ArchiveConfigRefbdEntity::getBdnumber, //
					ArchiveConfigRefbdEntity::getEntryid, //
					(key1, key2) -> key2));
			// map<bdnumer, custom> 用来对比 最新找出的basedata各自是是否在ArchiveConfigRefbdEntity中存在
			Map<String, String> entityCustomMap = configRefbdEntityList.stream().collect(Collectors.toMap(ArchiveConfigRefbdEntity::getBdnumber, //
					ArchiveConfigRefbdEntity::getCustom, //
					(key1, key2) -> key2));
			// 找出缺少的basedata
			List<String> lackedNumbers = findLacked(baseSet, bdNumberToEntryId);
			// 找出多余的basedata
			List<Long> surplusEntryIds = findSurplus(baseSet, bdNumberToEntryId, entityCustomMap);

			if (surplusEntryIds.size() > 0) {
				ArchiveConfigRefbdRepository.get().delSurplusNum(surplusEntryIds);
			}
			// New rows carry on after the highest stored seq, so stored seqs 1, 2 and 5 give new
			// rows 6 and 7; with no rows they start at 1.
			int max = 0;
			if (configRefbdEntityList.size() > 0) {
				ArchiveConfigRefbdEntity maxSeq = configRefbdEntityList.stream().max(Comparator.comparingInt(ArchiveConfigRefbdEntity::getSeq)).get();
				max = maxSeq.getSeq();
			}
			if (lackedNumbers.size() > 0) {
				List<Object[]> paramsList = new ArrayList<>(lackedNumbers.size());
				for (String entityNumber : lackedNumbers) {
					String bdname = ArchiveUtil.getDisplayName(entityNumber);
					// One parameter array per missing base data, passed in one batch to
					// insertLackedNum; ++max gives each row the next seq.
					paramsList.add(new Object[] { config.getId(), ID.genLongId(), ++max, entityNumber, bdname, entityNumber, "0", "" });
				}
				ArchiveConfigRefbdRepository.get().insertLackedNum(paramsList);
			}
			// Reloaded after the delete and insert so the sync task covers the rows now stored,
			// including custom rows that findSurplus kept.
			configRefbdEntityList = ArchiveConfigRefbdRepository.get().loadConfigRefbdList(config.getId());
			Set<String> newBaseSet = configRefbdEntityList.stream().map(ArchiveConfigRefbdEntity::getBdnumber).collect(Collectors.toSet());
			ArchiveTaskRepository.get().insertBdDatasyncTask(recordId, batchnum, config.getId(), newBaseSet);

		}
	}

	/**
	 * Base data numbers found in the entity with no stored entry id.
	 */
	private static List<String> findLacked(Set<String> baseSet, Map<String, Long> bdNumberToEntryId) {
		List<String> lackedNumbers = new ArrayList<>();
		for (String bdNumber : baseSet) {
			if (null == bdNumberToEntryId.get(bdNumber)) {
				lackedNumbers.add(bdNumber);
			}
		}
		return lackedNumbers;
	}

	/**
	 * A stored row whose number no longer appears in the entity is surplus only when its custom
	 * value is "0"; with stored {A:"0", B:"1"} and nothing found, only A's entry id is returned.
	 */
	private static List<Long> findSurplus(Set<String> baseSet, Map<String, Long> bdNumberToEntryId, Map<String, String> entityCustomMap) {
		List<Long> surplusNum = new ArrayList<>(bdNumberToEntryId.size());
		bdNumberToEntryId.forEach((k, v) -> {
			boolean isSurplus = true;
			for (String inner : baseSet) {
				if (inner.equals(k)) {
					isSurplus = false;
					break;
				}
			}
			if (isSurplus && "0".equals(entityCustomMap.get(k))) {
				surplusNum.add(v);
			}
		});

		return surplusNum;
	}

	/**
	 * Runs r under rc with an OperationContext whose app id is "archive", inside the thread
	 * life-cycle wrapper.
	 */
	private Runnable wrapRunnable(Runnable r, RequestContext rc) {
		OperationContext oc = new OperationContext();
		oc.setAppId("archive");
		return ThreadLifeCycleManager.wrapRunnable(new RequestContextRunnable(r, rc, oc));
	}

	/**
	 * For every route, registers each archive database whose key differs from the route key,
	 * ignoring case, and has no bos_cbs_archi_database record yet.
	 */
	public static void initArchiveDB() {
		List<RouteInfo> routeInfos = MCArchive.get();
		routeInfos.forEach(routeInfo -> {
			String routeKey = routeInfo.getRouteKey();
			List<ArchiveInfo> archiveInfos = routeInfo.getArchiveInfo();
			// 排除与路由同名的库
			archiveInfos = archiveInfos.stream().filter(archiveInfo -> !routeKey.equalsIgnoreCase(archiveInfo.getKey())).collect(Collectors.toList());
			archiveInfos.forEach(archiveInfo -> {
				String databaseKey = archiveInfo.getKey();
				if (!existsArchiveDB(databaseKey)) {
					addArchiveDatabase(archiveInfo.getName(), archiveInfo.getKey());
				}
			});
		});
	}

	/**
	 * Rechecks existence after locking, then inserts the database row and its zh_CN name row; key
	 * "db1" gives number "DB1_AA" and route "db1$aa", and the new id also serves as master id.
	 * Every failure is rethrown wrapped.
	 */
	private static void addArchiveDatabase(String name, String databaseKey) {
		try (
				DLock dLock = DLock.create("ArchiveService#addArchiveDatabase")) {
			// This throws when the lock is not obtained in time, and adds nothing when another node
			// has already added the database.
			if (!dLock.tryLock(LOCK_TIMEOUT)) {
				throw kd.bos.archive.exception.ExceptionUtil.wrap(ResManager.loadKDString("获取分布式锁失败。", "ArchiveService_6", "bos-archive"));
			}
			if (existsArchiveDB(databaseKey)) {
				return;
			}
			long id = ID.genLongId();
			String number = (databaseKey + "_AA").toUpperCase();
			String archiveRoute = databaseKey + "$aa";
			// Creates the "auto" group when it is missing, so the insert always has a group id.
			Object groupId = getGroupId();
			// 插入数据
			String sql = "insert into t_cbs_archi_database (fid,fnumber,fname,fstatus,fenable,fmasterid,fgroupid,flogicsuffix,fdatabase,farchiveroute,fdatabase_type,fcreatetime,fmodifytime) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
			DB.execute(DBRoute.base, sql, new Object[] { id, number, name, "C", "1", id, groupId, "$aa", databaseKey, archiveRoute, "db", new Date(), new Date() });
			String sqlL = "insert into t_cbs_archi_database_l (fpkid,fid,flocaleid,fname) values (?,?,?,?)";
			DB.execute(DBRoute.base, sqlL, new Object[] { ID.genStringId(), id, "zh_CN", name });
		} catch (Exception e) {
			throw kd.bos.archive.exception.ExceptionUtil.wrap(e);
		}
	}

	/**
	 * Returns the id of the group rule numbered "auto", creating it as a level-1 leaf with parent
	 * 0 and a zh_CN name row when it is missing.
	 */
	private static Object getGroupId() {
		QFilter qFilter = new QFilter("number", "=", "auto");
		DynamicObject queryObj = ORM.create().queryOne("bos_cbs_archi_group_rule", qFilter.toArray());
		if (queryObj == null) {
			String sql = "insert into t_cbs_archi_group_rule (fid,fnumber,fname,fstatus,fenable,fmasterid,flongnumber,flevel,fisleaf,fparentid,fcreatetime,fmodifytime) values (?,?,?,?,?,?,?,?,?,?,?,?)";
			long id = ID.genLongId();
			String number = "auto";
			String groupName = "auto";
			DB.execute(DBRoute.base, sql, new Object[] { id, number, groupName, "C", "1", id, number, 1, "1", 0, new Date(), new Date() });
			String sqlL = "insert into t_cbs_archi_group_rule_l (fpkid,fid,flocaleid,fname) values (?,?,?,?)";
			DB.execute(DBRoute.base, sqlL, new Object[] { ID.genStringId(), id, "zh_CN", groupName });
			return id;
		}
		return queryObj.getPkValue();
	}

	/**
	 * True when some bos_cbs_archi_database record has its database field equal to the key.
	 */
	private static boolean existsArchiveDB(String databaseKey) {
		QFilter databaseFilter = new QFilter("database", "=", databaseKey);
		return ORM.create().exists("bos_cbs_archi_database", databaseFilter.toArray());
	}

}
