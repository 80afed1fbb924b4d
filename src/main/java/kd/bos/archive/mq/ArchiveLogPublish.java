/*
 * Singleton that writes one task log row per call through ArchiveLogRepository, inside its own
 * transaction named "archive-log".
 */
package kd.bos.archive.mq;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.repository.ArchiveLogRepository;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 归档任务日志发布：写入任务日志表（独立事务，调用方事务回滚也保留日志；日志也是任务心跳）。
 * 发布失败只记录，不影响任务本身。
 */
public class ArchiveLogPublish implements ArchiveLogable {

	private static final ArchiveLogPublish INSTANCE = new ArchiveLogPublish();

	public static ArchiveLogPublish get() {
		return INSTANCE;
	}

	private ArchiveLogPublish() {
	}

	public void publishLog(long id, String entityNumber, String message, String type) {
		try (TXHandle h = TX.requiresNew("archive-log")) {
			ArchiveLogRepository.get().insertLog(id, entityNumber, message, type);
		} catch (Throwable e) {
			log.error("publishLog failed, id=" + id + ", entity=" + entityNumber + ", type=" + type, e);
		}
	}
}
