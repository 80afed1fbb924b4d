/*
 * One node of a task chain; archive may throw any exception to its caller.
 */
package kd.bos.archive.task.service;

/**
 * 任务链上的一个节点。
 */
public interface IArchiveTask {

	void archive() throws Exception;
}
