package kd.bos.archive.task.service.db.split.move.work;

/**
 * 一个子任务的迁移工作。
 */
public interface IWork {

	/**
	 * @return true 表示工作被暂停
	 */
	boolean doWork() throws Exception;
}
