/*
 * Each getter reads a JVM system property through get, which trims it and treats blank as absent,
 * then parses it or falls back to the default. Nothing is cached, so a changed property applies on
 * the next call. Getters that size threads or intervals clamp to at least 1. The account and
 * entity filters go through inList, where an absent list or "*" allows everything.
 */
package kd.bos.archive.service.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 归档服务配置：读取系统参数（每次读取，修改即时生效），未配置时取代码中的默认值。
 */
public final class ArchiveServiceConfig {

	/** 归档迁移线程数（调度线程池大小，也是同时执行任务数上限） */
	public static final String MOVING_THREADS = "archive.moving.threads";
	/** 归档迁移总开关 */
	public static final String MOVING_ENABLE = "archive.moving.enable";
	/** 调度间隔(ms) */
	public static final String MOVING_INTERVAL = "archive.moving.interval";
	/** 允许归档的账套(逗号分隔)，空为全部 */
	public static final String MOVING_ACCOUNTS = "archive.moving.accounts";
	/** 允许归档的实体(逗号分隔)，空为全部；可按账套配置 archive.moving.entities.&lt;accountId&gt; */
	public static final String MOVING_ENTITIES = "archive.moving.entities";
	/** 连续空跑次数上限，超过后等待心跳唤醒 */
	public static final String TASK_EMPTY_LOOP_TIMES = "archive.task.emptyloop.times";
	/** 中断任务恢复开关 */
	public static final String TASK_ABORT_RETRY_ENABLE = "archive.task.abortretry.enable";
	/** 任务执行超时(分钟)：日志超过该时间未更新视为中断 */
	public static final String TASK_RUNNING_TIMEOUT = "archive.task.running.timeout";
	/** 失败任务重试次数上限 */
	public static final String TASK_RETRY_LIMIT = "archive.task.retry.limit";
	/** 两次重试的最小间隔(ms) */
	public static final String TASK_RETRY_INTERVAL = "archive.task.retry.interval";
	/** 失败后延迟重试的基础时间(ms)，乘以(已重试次数+1) */
	public static final String TASK_RETRY_DELAY = "archive.task.retry.delay";
	/** 输出详细日志 */
	public static final String LOG_ENABLE = "archive.log.enable";
	/** 子任务并行执行 */
	public static final String PARALLEL_ENABLE = "archive.parallel.enable";
	/** 子任务并行线程数 */
	public static final String PARALLEL_THREADS = "archive.parallel.threads";

	/**
	 * Poll period of waitForArchiveMovingEnable.
	 */
	private static final long WAIT_ENABLE_POLL_MILLIS = 5000;

	private ArchiveServiceConfig() {
	}

	public static int getArchiveMovingThreads() {
		// A configured "0" or negative value still yields 1 thread.
		return Math.max(1, getInt(MOVING_THREADS, 4));
	}

	/**
	 * 等待归档迁移开关开启
	 */
	public static void waitForArchiveMovingEnable() {
		// The default is true, so an unset property never blocks. After an interrupt the flag is
		// restored and the method returns even while the switch is off.
		while (!getBoolean(MOVING_ENABLE, true)) {
			try {
				TimeUnit.MILLISECONDS.sleep(WAIT_ENABLE_POLL_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public static int getTaskEmptyLoopTimes() {
		return getInt(TASK_EMPTY_LOOP_TIMES, 3);
	}

	public static long getMovingInterval() {
		return Math.max(1L, getLong(MOVING_INTERVAL, 30000L));
	}

	public static boolean canMovingAccountId(String accountId) {
		return inList(get(MOVING_ACCOUNTS), accountId);
	}

	public static boolean canMovingEntityName(String accountId, String entityName) {
		// Account "100" reads archive.moving.entities.100 first; the global key is used only when
		// that one is unset or blank.
		String list = get(MOVING_ENTITIES + "." + accountId);
		if (list == null) {
			list = get(MOVING_ENTITIES);
		}
		return inList(list, entityName);
	}

	public static boolean isTaskAbortRetryEnable() {
		return getBoolean(TASK_ABORT_RETRY_ENABLE, true);
	}

	public static long getTaskRunningTimeOut() {
		// Minutes, unlike the millisecond retry settings.
		return getLong(TASK_RUNNING_TIMEOUT, 30L);
	}

	public static int getTaskRetryUpLimitTimes() {
		return getInt(TASK_RETRY_LIMIT, 3);
	}

	public static long getTaskRetryTimeInterval() {
		return getLong(TASK_RETRY_INTERVAL, 60000L);
	}

	public static long getTaskRetryDelayTime() {
		return getLong(TASK_RETRY_DELAY, 60000L);
	}

	public static boolean isEnableLog() {
		return getBoolean(LOG_ENABLE, false);
	}

	public static boolean isEnableParallel() {
		return getBoolean(PARALLEL_ENABLE, true);
	}

	public static int getParallelThreads() {
		return Math.max(1, getInt(PARALLEL_THREADS, 4));
	}

	private static String get(String key) {
		String v = System.getProperty(key);
		// Blank or unset gives null, so callers take the default.
		return v == null || v.trim().isEmpty() ? null : v.trim();
	}

	private static int getInt(String key, int def) {
		String v = get(key);
		// A non-numeric value makes parseInt throw NumberFormatException to the caller.
		return v == null ? def : Integer.parseInt(v);
	}

	private static long getLong(String key, long def) {
		String v = get(key);
		return v == null ? def : Long.parseLong(v);
	}

	private static boolean getBoolean(String key, boolean def) {
		String v = get(key);
		// Anything other than "true" in any case reads as false, so "yes" is false.
		return v == null ? def : Boolean.parseBoolean(v);
	}

	private static boolean inList(String list, String value) {
		if (list == null || "*".equals(list)) {
			return true;
		}
		// Splitting trims around commas, so "a , b" gives {a, b}; a null value is rejected unless
		// the list allows all.
		Set<String> set = new HashSet<>(Arrays.asList(list.split("\\s*,\\s*")));
		return value != null && set.contains(value);
	}
}
