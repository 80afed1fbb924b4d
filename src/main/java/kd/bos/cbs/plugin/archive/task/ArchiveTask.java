/*
 * Job entry of the schedule plan: it turns the ArchiveSchemaId parameter into the schedule id,
 * schedules that archive task and then submits a change notice for it.
 */
package kd.bos.cbs.plugin.archive.task;

import java.util.Map;

import kd.bos.archive.service.ArchiveService;
import kd.bos.context.RequestContext;

/**
 * 归档调度作业的任务类：由调度计划按 ScheduleApiInvokeUtils.createJob 登记的类名创建，
 * 参数 ArchiveSchemaId 为归档调度方案 id。
 */
public class ArchiveTask {

	public void execute(RequestContext rc, Map<String, Object> params) {
		Object scheduleId = params.get("ArchiveSchemaId");
		// A Long or its decimal string both parse; a missing parameter becomes "null" and throws
		// NumberFormatException.
		ArchiveService.scheduleArchiveTask(Long.parseLong(String.valueOf(scheduleId)));
		// 新任务：唤醒空闲等待的调度
		ArchiveService.get().submitChangeTask(String.valueOf(scheduleId));
	}
}
